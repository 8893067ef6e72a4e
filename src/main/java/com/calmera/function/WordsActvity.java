/*
 * Builds the word-study home screen for one book, then routes the user to downloading, listing,
 * learning, searching or reviewing its words. onCreate reads bookid and packageid from the intent
 * and calls init. init fills the counters, progress ring and study time from the local xUtils
 * database and sets which buttons show, then onCreate starts the record-sync service. onClick
 * reads the continue button's label to pick its path: download the book's zip, unpack it, or parse
 * 1.JSON through analyticalWordJson into word-class, word and per-user manager rows. The download
 * callbacks share that button and the progress bar with the screen.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraStudy;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordClass;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.BaseActivity;
import com.bribera.util.Constants;
import com.bribera.util.MyProgressBar;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.simplealertdialog.SimpleAlertDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName: WordsActvity
 * @Description: 单词首页主界面
 * 
 */
public class WordsActvity extends BaseActivity implements View.OnClickListener {
	/**
	 * 本地数据库相关
	 */
	private String packageid; // 课程包id
	/**
	 * Read from the launching intent together with packageid. The two form the local folder
	 * LOCAL_START + packageid + "/" + bookid, which holds the downloaded zip and the unpacked
	 * 1.JSON, and both are passed on to the list, learn, search and new-word screens.
	 */
	private String bookid; // 教材id

	/**
	 * 控件相关
	 */
	private TextView bookname; // 书名
	private HoloCircularProgressBar totalProgressBar; // 总进度圆环
	private TextView alreadyLearnWords; // 已学单词
	private TextView allWords; // 全部单词
	private TextView learntime; // 时间
	private TextView bookwords; // 生词数
	/**
	 * Its text is read back in onClick: the exact text "0词" makes the new-word button show a
	 * dialog instead of opening the new-word screen.
	 */
	private TextView newWords; // 课程包下全部生词数
	private TextView totalNum; // 共掌握词数
	private Button btnGotoList; // 进入学习界面
	private ImageButton newWordBtn; // 生词本按钮
	private Button goOnLearn; // 继续学习按钮
	/**
	 * A second button kept invisible; it takes the continue button's place from a touch until
	 * onResume swaps them back.
	 */
	private Button btngoOnLearn2;

	/**
	 * 云相关
	 */
	private String userid; // 用户id

	/**
	 * 云相关
	 */
	private String url; // 要下载的文件地址
	/**
	 * url is only filled in the download branch of onClick; the progress bar is shown while that
	 * download runs and hidden when it succeeds or fails.
	 */
	private MyProgressBar wordprogressbar;

	/**
	 * 控件相关
	 */
	private TextView actionbartext;
	/**
	 * 返回按钮
	 */
	private ImageButton imbReturn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_words);
		ActionBar actionBar = getActionBar();
		// Both ids must be read before init, because init builds file paths and database queries
		// from them.
		bookid = getIntent().getStringExtra("bookid");
		packageid = getIntent().getStringExtra("packageid");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		actionbartext = (TextView) getActionBar().getCustomView().findViewById(
				R.id.ancionbartext);
		ImageButton imgSearch = (ImageButton) getActionBar().getCustomView()
				.findViewById(R.id.new_words_btn2);
		imgSearch.setOnClickListener(this);
		imgSearch.setVisibility(View.VISIBLE);
		actionbartext.setText("单词");
		init();

		// Runs after init because init is where userid is loaded from the stored user record.
		Intent i = ValidateUtils.sycWordBookRecord(
				this,
				userid,
				ValidateUtils.getTicket(this),
				Constants.STUDY_RECORD_HAVENT);// 同步学习记录
		startService(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A press on the continue button swapped in btngoOnLearn2, which takes no taps; back on
		// this screen the real button returns.
		if (btngoOnLearn2.getVisibility() == View.VISIBLE) {
			btngoOnLearn2.setVisibility(View.INVISIBLE);
			goOnLearn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化控件
	 */
	public void init() {
		totalProgressBar = (HoloCircularProgressBar) findViewById(R.id.hcp_words_total);
		totalProgressBar.setBackgroundResource(R.drawable.total_words_bg);
		totalProgressBar.setThumbEnabled(false);
		totalProgressBar.setMarkerEnabled(false);
		totalProgressBar.setProgressBackgroundColor(Color.rgb(206, 206, 206));
		totalProgressBar.setProgressColor(Color.rgb(211, 93, 189));
		imbReturn = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		btnGotoList = (Button) findViewById(R.id.btn_gotolist);
		btnGotoList.setOnClickListener(this);
		bookname = (TextView) findViewById(R.id.tv_bookname);
		alreadyLearnWords = (TextView) findViewById(R.id.tv_already_learn);
		allWords = (TextView) findViewById(R.id.tv_total_words);
		learntime = (TextView) findViewById(R.id.tv_wordstime);
		bookwords = (TextView) findViewById(R.id.tv_new_words);
		newWords = (TextView) findViewById(R.id.tv_new_words);
		newWordBtn = (ImageButton) findViewById(R.id.new_words_btn);
		goOnLearn = (Button) findViewById(R.id.btn_gonolearn);
		btngoOnLearn2 = (Button) findViewById(R.id.btn_gonolearn2);
		totalNum = (TextView) findViewById(R.id.tv_total_num);
		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// button is hidden on ACTION_DOWN.
		goOnLearn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& goOnLearn.getText().toString().equals("进入背词列表")) {
					goOnLearn.setVisibility(View.INVISIBLE);
					btngoOnLearn2.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		// An unpacked 1.JSON in the book folder means the download and unzip are done, so the
		// button offers the word list instead of a download.
		if (ValidateUtils.isExist(Constants.LOCAL_START + packageid
				+ "/" + bookid + "/1.JSON")) {
			goOnLearn.setText("进入背词列表");
		}
		goOnLearn.setOnClickListener(this);
		wordprogressbar = (MyProgressBar) findViewById(R.id.word_progressbar);
		newWordBtn.setOnClickListener(this);

		DbUtils db = DbUtils.create(this);
		try {
			// 获取用户id
			CalmeraUserInfo myuserinfo = db.findFirst(CalmeraUserInfo.class);
			if (myuserinfo != null) {
				userid = myuserinfo.getUserid();
			}

			CalmeraBook3 bookentity = db.findFirst(Selector
					.from(CalmeraBook3.class).where("bookid", "=", bookid)
					.and("packageid", "=", packageid));
			bookname.setText(bookentity.getBookname());
			List<CalmeraWordClass> classListentity = db.findAll(Selector
					.from(CalmeraWordClass.class).where("bookid", "=", bookid)
					.and("userid", "=", userid));
			// 然后遍历取得单词总数和熟词数
			int total = 0;
			int totallearn = 0;
			// total adds up the declared size of each word class for this book and user;
			// totallearn counts, class by class, the words whose manager row for this user has a
			// non-zero rightTimes.
			if (classListentity != null) {
				for (int i = 0; i < classListentity.size(); i++) {
					total = total + classListentity.get(i).getSize();
					// The userid and rightTimes conditions sit in the WHERE clause, so words with
					// no matching manager row drop out of the count.
					String sqlInfo = "SELECT * FROM "
							+ "com_bribera_domain_CalmeraWord"
							+ " as w left join "
							+ "com_bribera_domain_CalmeraWordManager"
							+ " as m on w.wordname = m.wordname where  m.userid = ?"
							+ " and m.rightTimes != '0' and w.classid = ?";
					List<DbModel> wordsList = db.findDbModelAll(new SqlInfo(
							sqlInfo, userid, classListentity.get(i)
									.getClassid()));
					if (wordsList != null) {
						totallearn = totallearn + wordsList.size();
					}
				}

			}
			// 统计已学单词,依据单词学习状态
			alreadyLearnWords.setText("掌握" + totallearn + "词");
			// These two counts cover only this book's word classes, while the next query counts
			// mastered words across every book for the user.
			allWords.setText("共" + total + "词");
			List<CalmeraWordManager> manageEntity = db.findAll(Selector
					.from(CalmeraWordManager.class)
					.where("rightTimes", "!=", 0).and("userid", "=", userid));
			if (manageEntity != null) {
				totalNum.setText("共掌握" + manageEntity.size() + "词");
			}
			// Words with the flag "1" are in the user's new-word book; an empty result leaves the
			// label at "0词", the text onClick checks for.
			List<CalmeraWordManager> mywordEntiry = db.findAll(Selector.from(
					CalmeraWordManager.class).where("isAddToNewWordsBood", "=",
					"1").and("userid", "=", userid));
			if (mywordEntiry != null) {
				newWords.setText(mywordEntiry.size() + "词");
			} else {
				newWords.setText("0词");
			}
			// 判断下载状态
			// 如果数据库中没有单词分类并且书籍的状态不是已下载，则隐藏学习按钮
			List<CalmeraWordClass> calmeraWordClasseentity = db.findAll(Selector
					.from(CalmeraWordClass.class).where("bookid", "=", bookid)
					.and("userid", "=", userid));
			// The study button is hidden when the book is not marked downloaded and no class list
			// came back, or, below, when no study record exists for this user and book.
			if (bookentity.getWordstate() != Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD) {
				if (calmeraWordClasseentity == null) {
					btnGotoList.setVisibility(View.INVISIBLE);
				}
			}
			CalmeraStudy myCalmeraStudy = db.findFirst(Selector.from(
					CalmeraStudy.class).where("userid", "=", userid).and(
					"bookid", "=", bookid));
			if (myCalmeraStudy == null) {
				btnGotoList.setVisibility(View.INVISIBLE);
			}
			if (total != 0) {
				// The integer division truncates to a whole percent before the ring's 0–1 scale:
				// 37 mastered of 120 gives 3700 / 120 = 30, then 0.30. The total check keeps a
				// book with no classes from dividing by zero.
				totalProgressBar.setProgress(totallearn * 100 / total / 100.0F);
			}
			// 统计单词学习时间
			List<CalmeraLearnTime> entitylist = db.findAll(CalmeraLearnTime.class);
			// Sums end minus start over every record typed "word", whatever its user or book; the
			// thresholds below treat the sum as seconds.
			Long mytime = new Long(0);
			if (entitylist != null) {
				for (CalmeraLearnTime lt : entitylist) {
					if (lt != null && lt.getType() != null
							&& lt.getType().equals("word")) {
						mytime = mytime + (lt.getEndTime() - lt.getStartTime());
					}
				}
			}
			// Below 60 the sum shows as seconds, below 3600 as minutes and seconds, and otherwise
			// as hours and minutes. For example, 3725 gives 3725 / 3600 = 1 hour and 3725 % 3600 /
			// 60 = 2 minutes.
			long mmin = 0, msecond = 0, mhour = 0;
			if (mytime < 60) {
				learntime.setText(mytime + "秒");
			} else if (mytime < 3600) {
				mmin = mytime / 60;
				msecond = mytime % 60;
				learntime.setText(mmin + "分" + msecond + "秒");
			} else {
				mhour = mytime / 3600;
				mmin = mytime % 3600 / 60;
				learntime.setText(mhour + "小时" + mmin + "分");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取SD卡中文本文件
	 */
	public String readFileSdcardFile(String fileName) throws IOException {
		// Sizes one buffer from available() and fills it with a single read, then decodes it as
		// UTF-8. Any exception is printed and the empty string is returned, which
		// analyticalWordJson then fails to parse.
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Dispatches on the tapped view's id. The continue button's branch moves a book from download
	 * to unpacking, parsing and the word list, and every other branch opens a screen or a dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:// 返回按钮
			// Sends bookid back; CLEAR_TOP removes the activities stacked above an existing
			// MainActivity.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("bookid", bookid);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.new_words_btn:// 生词本
			String nwString = newWords.getText().toString().trim();
			if (nwString.equals("0词")) {
				new SimpleAlertDialogFragment.Builder()
						.setTitle("提示")
						.setMessage("生词本还没有单词，请先添加")
						.setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create()
						.show(getFragmentManager(), "dialog");
			} else {
				Intent intent1 = new Intent(this, WordsInfoActvity.class);
				intent1.putExtra("packageid", packageid);
				intent1.putExtra("bookid", bookid);
				intent1.putExtra("wordtype", "newword");
				startActivity(intent1);
			}
			break;
		case R.id.btn_gonolearn:// 继续学习按钮
			// The label picks the path. "进入背词列表" means the unpacked JSON exists. Otherwise a local
			// zip is unpacked, and with no zip the book is downloaded only when the label reads
			// "点击下载".
			if (goOnLearn.getText().toString().equals("进入背词列表")) {
				// 如果存在相关单词分类，就跳转到列表界面
				DbUtils dbWordClass = DbUtils.create(this);
				try {
					List<CalmeraWordClass> calmeraWordClasseentity = dbWordClass
							.findAll(Selector.from(CalmeraWordClass.class)
									.where("bookid", "=", bookid).and("userid",
											"=", userid));
					// With no class rows yet for this book and user, 1.JSON is parsed into the
					// database before the list opens. If the file is missing, nothing happens.
					if (calmeraWordClasseentity == null
							|| calmeraWordClasseentity.size() == 0) {
						// 查看生词文件是否存在
						if (ValidateUtils.isExist(Constants.LOCAL_START + packageid
								+ "/" + bookid + "/1.JSON")) {
							// The label changes before the parse runs on the main thread, which
							// blocks until the rows are saved and the list screen starts.
							goOnLearn.setText("正在准备资源。。请稍后");
							analyticalWordJson();
							// 开启单词列表界面
							Intent intent7 = new Intent(this,
									WordsListActvity.class);
							intent7.putExtra("packageid", packageid);
							intent7.putExtra("bookid", bookid);
							startActivity(intent7);
						}
					} else {
						// 开启单词列表界面
						Intent intent6 = new Intent(this,
								WordsListActvity.class);
						intent6.putExtra("packageid", packageid);
						intent6.putExtra("bookid", bookid);
						startActivity(intent6);
					}
				} catch (DbException e1) {
					e1.printStackTrace();
				}
			} else {// 否则加载下载资源
				// 查看是否存在zip文件
				if (ValidateUtils.isExist(Constants.LOCAL_START
						+ packageid + "/" + bookid + "/" + bookid + ".zip")) {
					File zipFile2 = new File(Constants.LOCAL_START
							+ packageid + "/" + bookid + "/" + bookid + ".zip");
					try {
						String srcfile = Constants.LOCAL_START
								+ packageid + "/" + bookid;
						// 解压到指定目录
						ValidateUtils.unzipFiles3(zipFile2, srcfile);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 查看json文件是否存在
					if (ValidateUtils.isExist(Constants.LOCAL_START
							+ packageid + "/" + bookid + "/1.JSON")) {
						goOnLearn.setText("正在准备资源。。请稍后");
						analyticalWordJson();
						// 开启单词列表界面
						Intent intent1 = new Intent(this,
								WordsListActvity.class);
						intent1.putExtra("packageid", packageid);
						intent1.putExtra("bookid", bookid);
						startActivity(intent1);
					}
				} else {
					if (goOnLearn.getText().toString().trim().equals("点击下载")) {
						DbUtils db1 = DbUtils.create(this);

						try {
							CalmeraBook3 bookentity = db1
									.findFirst(Selector.from(CalmeraBook3.class)
											.where("bookid", "=", bookid)
											.and("packageid", "=", packageid));
							// The stored word path is joined to CALMERA_URL. If the book lookup
							// throws, url keeps its earlier value.
							url = bookentity.getWordurl();
							url = Constants.CALMERA_URL + "/" + url;
							System.out.println(url);
						} catch (DbException e2) {
							e2.printStackTrace();
						}

						HttpUtils http = new HttpUtils();
						// Apache HttpClient reads http.socket.timeout in milliseconds, so a
						// stalled read gives up after five minutes.
						http.getHttpClient().getParams()
								.setParameter("http.socket.timeout", 300000); // 设置超时
						// The button is hidden and made unclickable before the request starts,
						// which keeps a second tap from starting a parallel download of the same
						// file.
						goOnLearn.setVisibility(View.INVISIBLE);
						goOnLearn.setClickable(false);
						wordprogressbar.setVisibility(View.VISIBLE);
						http.download(
								url,
								Constants.LOCAL_START + packageid
										+ "/" + bookid + "/" + bookid + ".zip",
								true, // 如果目标文件存在，接着未完成的部分继续下载
								true, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名
								new RequestCallBack<File>() {
									@Override
									public void onStart() {
										goOnLearn
												.setVisibility(View.INVISIBLE);
										goOnLearn.setClickable(false);
										wordprogressbar
												.setVisibility(View.VISIBLE);
										super.onStart();
									}

									@Override
									public void onLoading(long total,
											long current, boolean isUploading) {
										if (total <= 0) {// no length known: no share to show
											return;
										}
										// The percent uses long arithmetic: 512000 of 2048000
										// bytes gives 51200000 / 2048000 = 25. The same value
										// drives both the bar and its text.
										System.out.println((int) (1L * 100
												* current / total));
										wordprogressbar
												.setProgress((int) (1L * 100
														* current / total));
										wordprogressbar
												.setText((int) (1L * 100
														* current / total) + "");
									}

									@Override
									public void onSuccess(
											ResponseInfo<File> responseInfo) {
										// 修改书籍下载状态
										DbUtils db1 = DbUtils
												.create(WordsActvity.this);
										try {
											// The book is marked downloaded before unzipping, so
											// later runs of init stop hiding the study button for
											// this book, even if unpacking fails.
											CalmeraBook3 bookentity = db1
													.findFirst(Selector
															.from(CalmeraBook3.class)
															.where("bookid",
																	"=", bookid)
															.and("packageid",
																	"=",
																	packageid));
											if (bookentity != null) {
												bookentity
														.setWordstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD);
												db1.update(bookentity);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}
										// 再将文件解压
										File zipFile2 = new File(
												Constants.LOCAL_START
														+ packageid + "/"
														+ bookid + "/" + bookid
														+ ".zip");
										try {
											String srcfile = Constants.LOCAL_START
													+ packageid
													+ "/"
													+ bookid;
											// 解压到指定目录
											ValidateUtils.unzipFiles3(zipFile2,
													srcfile);
										} catch (Exception e2) {
											e2.printStackTrace();
										}
										// The restored label sends the next tap into the first
										// branch, where the unpacked 1.JSON is parsed and the list
										// opens.
										goOnLearn.setVisibility(View.VISIBLE);
										goOnLearn.setText("进入背词列表");
										goOnLearn.setClickable(true);
										wordprogressbar
												.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										// Any failure gives the button back, so the user can try again.
										goOnLearn
												.setVisibility(View.VISIBLE);
										goOnLearn.setClickable(true);
										wordprogressbar
												.setVisibility(View.INVISIBLE);
										// A toast is added only when the failure message equals
										// this text exactly; every other failure just prints the
										// message.
										if ("maybe the file has downloaded completely".equals(msg)) {
											Toast.makeText(WordsActvity.this,
													"文件已下载", Toast.LENGTH_SHORT).show();
										}
										System.out.println(msg);

									}
								});
					}
				}
			}
			break;
		case R.id.btn_gotolist:
			// 如果没有正在学习的课程，提示用户
			DbUtils db1 = DbUtils.create(this);
			try {
				// This check looks at all study records, with no filter by user or book, unlike
				// the per-user and per-book check in init.
				List<CalmeraStudy> recordentity = db1.findAll(Selector
						.from(CalmeraStudy.class));
				if (recordentity == null || recordentity.size() == 0) {
					new SimpleAlertDialogFragment.Builder()
							.setTitle("提示")
							.setMessage("当前没有正在学习课程，请选择进入背单词列表选择课程")
							.setPositiveButton(android.R.string.ok)
							.setRequestCode(1).create()
							.show(getFragmentManager(), "dialog");
					return;
				}
				// 开启单词具体学习界面
				Intent intent1 = new Intent(WordsActvity.this,
						WordsLearnAcitivity.class);
				intent1.putExtra("packageid", packageid);
				intent1.putExtra("bookid", bookid);
				startActivity(intent1);
			} catch (DbException e) {
				e.printStackTrace();
			}

			break;
		case R.id.new_words_btn2:// 查询
			Intent intentsearch = new Intent(this, WordsFindActvity.class);
			intentsearch.putExtra("packageid", packageid);
			intentsearch.putExtra("bookid", bookid);
			startActivity(intentsearch);
			break;
		default:
			break;
		}

	}

	/**
	 * 解析单元。json文件将其保存至数据库
	 */
	public void analyticalWordJson() {
		// The parsed file must hold Type, Bookid and a Wordclass array, and each class must hold
		// classid, title and a word array. Each word needs all the fields read below, since
		// getString throws on a missing key.
		String jsonString = "";
		try {
			jsonString = readFileSdcardFile(Constants.LOCAL_START
					+ packageid + "/" + bookid + "/1.JSON");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		DbUtils worDbUtils = DbUtils.create(this);
		JSONObject wordjJsonObject;
		try {
			// An empty or malformed string throws here and is caught at the end, so nothing is
			// saved.
			wordjJsonObject = new JSONObject(jsonString);
			String classtypeString = wordjJsonObject.getString("Type");
			String bookidString = wordjJsonObject.getString("Bookid");
			JSONArray bookArray = wordjJsonObject.getJSONArray("Wordclass");
			for (int i = 0; i < bookArray.length(); i++) {
				JSONObject bookObject = bookArray.getJSONObject(i);
				String classidString = bookObject.getString("classid");
				String classnameString = bookObject.getString("title");
				CalmeraWordClass myWordClass = new CalmeraWordClass();
				myWordClass.setType(classtypeString);
				myWordClass.setPacakageid(packageid);
				myWordClass.setBookid(bookidString);
				myWordClass.setClassid(classidString);
				myWordClass.setClassName(classnameString);
				myWordClass.setUserid(userid);
				myWordClass.setState(Constants.WORD_CLASS_NOT_SELECT);
				JSONArray wordArray = bookObject.getJSONArray("word");
				myWordClass.setSize(wordArray.length());
				// Class rows are keyed by classid and userid: a new row is saved, otherwise the
				// row is updated from the freshly built object with the state reset to not
				// selected.
				CalmeraWordClass worclass = worDbUtils
						.findFirst(Selector.from(CalmeraWordClass.class)
								.where("classid", "=", classidString).and(
										"userid", "=", userid));
				if (worclass == null) {
					worDbUtils.saveBindingId(myWordClass);
				} else {
					worDbUtils.update(myWordClass);
				}
				for (int k = 0; k < wordArray.length(); k++) {
					JSONObject wordObject = wordArray.getJSONObject(k);
					// Words are looked up by name alone, not per user or class, so a word in two
					// classes is saved once and keeps the classid of the first class that stored
					// it.
					CalmeraWord myword = worDbUtils
							.findFirst(Selector.from(CalmeraWord.class).where(
									"wordname", "=",
									wordObject.getString("word_name")));
					if (myword == null) {
						myword = new CalmeraWord();
						myword.setWordname(wordObject.getString("word_name"));
						myword.setWordpl(wordObject.getString("word_pl"));
						myword.setWordpast(wordObject.getString("word_past"));
						myword.setWorddone(wordObject.getString("word_done"));
						myword.setWording(wordObject.getString("word_ing"));
						myword.setWordthird(wordObject.getString("word_third"));
						myword.setWorder(wordObject.getString("word_er"));
						myword.setWordest(wordObject.getString("word_est"));
						myword.setSentence(wordObject.getString("sentence"));
						myword.setVoice(wordObject.getString("voice"));
						// The stored audio path is rebuilt under /calmera/ with this package and
						// book rather than taken from the voice field.
						myword.setLocalvoice("/calmera/"
								+ packageid + "/" + bookid + "/"
								+ wordObject.getString("local_voice"));
						myword.setPham(wordObject.getString("ph_am"));
						myword.setPhen(wordObject.getString("ph_en"));
						myword.setMeaning(wordObject.getString("meaning"));
						myword.setClassid(classidString);
						worDbUtils.saveBindingId(myword);
					}
					// 保存单词管理和用户id相关信息
					CalmeraWordManager manager = worDbUtils.findFirst(Selector
							.from(CalmeraWordManager.class).where("wordname",
									"=", wordObject.getString("word_name"))
							.and("userid", "=", userid));
					// Each user gets one manager row per word name, created with zero right,
					// prompt and wrong counts and the new-word flag "0". Existing rows keep their
					// progress when the file is parsed again.
					if (manager == null) {
						manager = new CalmeraWordManager();
						manager.setUserid(userid);
						manager.setWordname(wordObject.getString("word_name"));
						manager.setRightTimes(0);
						manager.setPromptTimes(0);
						manager.setWorongTimes(0);
						manager.setIsAddToNewWordsBood("0");
						worDbUtils.saveBindingId(manager);
					}
				}

			}
		} catch (Exception e) {
			// Saves already made before an exception stay in the database, so a file that breaks
			// partway leaves the classes and words before that point stored.
			e.printStackTrace();
		}
	}
}
