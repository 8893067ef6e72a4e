/*
 * Builds a study app's home screen. It reads the stored user, the selected package and book, study
 * time, and class and word records from the local database, then shows them as four circular
 * progress rings, a total bar, a greeting and a time text. init() does all of this loading and
 * view binding and is rerun whenever the data may have changed, so bookid, packageid and userid
 * are only set after it has run. On a first entry the screen starts a study-record sync service
 * and reruns init when that service's broadcast arrives; otherwise it loads a local avatar and,
 * after a book change, posts the current book to the server. Touches on the rings open other
 * screens with the ids init found, header clicks open further screens, and the back key needs two
 * presses within a delay to end the process.
 */
package com.calmera.main.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.function.CourseListActvity;
import com.calmera.function.WordsActvity;
import com.calmera.login.CalmeraLoginActivity;
import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWordClass;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	private HoloCircularProgressBar mlcpListen;
	private HoloCircularProgressBar mlcpSpeak;
	private HoloCircularProgressBar mlcpRead;
	private HoloCircularProgressBar mlcpWords;
	private RelativeLayout rlFirst;
	private RelativeLayout rlUser;
	private CircleImageView ciHead;
	private ProgressBar progressBar;
	private TextView tvName;
	private TextView tvBook;
	private TextView tvTotalTime;
	private ImageView buycode;
	private ImageButton changeBook;
	private ImageButton changeBookGrey;
	private ProgressDialog progressDialog;
	/**
	 * Launch extras read in onCreate: type "first" selects the sync path, and changebook "change"
	 * triggers the current-book upload.
	 */
	private String type;
	private String changebook;
	/**
	 * Filled by init from the local database and passed as extras to the screens the rings open;
	 * packageid also goes to book choice. They are null until init has run or when no matching row
	 * exists.
	 */
	private String bookid;
	private String packageid;
	private String userid;
	private CalmeraUserInfo user;
	/**
	 * Non-null only when the first-entry path registered it, which onDestroy relies on.
	 */
	private SycStatusReciver myRecivier = null;
	String classurl;
	int progress;

	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * 退出等待时间
	 */
	private static final long EXIT_DELAY_TIME = 2000;

	/**
	 * 提示退出
	 */
	private static final int MSG_EXIT_WAIT = 2;

	/**
	 * 退出
	 */
	private static final int MSG_EXIT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cofactivity_home);

		// Extras are optional; without them both type and changebook stay null and the plain path
		// below runs.
		if (getIntent() != null && getIntent().getExtras() != null) {
			type = getIntent().getExtras().getString("type");
			changebook = getIntent().getExtras().getString("changebook");
		}
		imageLoader = ImageLoader.getInstance();

		// On a first entry, init() runs once right away and again when the sync service broadcasts
		// "com.calmera.main.detai.home". The receiver is registered only in this branch, which is
		// why onDestroy checks it for null.
		if (type != null && type.equals("first")) {
			// init runs before the service starts, so the screen shows the current local data
			// while the sync dialog is up.
			init();
			Intent intent = ValidateUtils.getStudyRecord(this,
					Constants.STUDY_RECORD_HAVENT);
			startService(intent);
			// 注册广播接受者

			myRecivier = new SycStatusReciver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calmera.main.detai.home");
			registerReceiver(myRecivier, filter);

			// The dialog stays up until the sync broadcast arrives and the receiver dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("正在同步学习记录...");
			progressDialog.show();
		} else {
			// init must come first here because it sets the bookid, packageid and userid that the
			// upload below sends.
			init();
			Bitmap bitmap = null;
			File imagefile = new File(Environment.getExternalStorageDirectory(),
					"faceImage.jpg");
			FileInputStream fis = null;

			try {
				// Reads the avatar saved on external storage; a missing file only logs the
				// exception and leaves bitmap null.
				fis = new FileInputStream(
						Environment.getExternalStorageDirectory()
								+ "/faceImage.jpg");
				bitmap = BitmapFactory.decodeStream(fis);

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}
			// This is set after init(), so it replaces the loading placeholder. If the user-icon
			// load finishes later, its onLoadingComplete replaces this image in turn; a failed load
			// leaves it.
			if (bitmap != null) {
				Drawable defaultDrawable = new BitmapDrawable(bitmap);
				ciHead.setImageDrawable(defaultDrawable);
			}
			if (changebook != null && changebook.equals("change")) {
				// The reply does not change the screen: a Success status is ignored, and any other
				// status only reads its Message. Parse errors and transport failures each show a
				// toast.
				HttpUtils http = new HttpUtils();
				String url = Constants.CALMERA_URL;
				url = url + Constants.JS_STRAT + Constants.JS_SYC_CURRENTBOOK;
				RequestParams params = new RequestParams();
				params.addBodyParameter("bookid", bookid);
				params.addBodyParameter("ticket",
						ValidateUtils.getTicket(HomeActivity.this));
				params.addBodyParameter("userid", userid);
				params.addBodyParameter("packageid", packageid);
				http.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								System.out.println(responseInfo.contentType);
								System.out.println(responseInfo.result);
								System.out.println(responseInfo.result.toString());
								try {
									String res = responseInfo.result.toString();
									// Anything before the first "{" is dropped before parsing. A
									// response without one is parsed whole and fails as JSON.
									int index = res.indexOf("{");
									res = res.substring(Math.max(index, 0));
									JSONObject result = new JSONObject(res);

									if (((String) result.get("Status"))
											.equals("Success")) {

									} else {

										result.getString("Message");
									}
								} catch (JSONException e) {
									Toast.makeText(HomeActivity.this,
											"同步book失败2", Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Toast.makeText(HomeActivity.this,
										"同步book失败3" + error.toString() + msg,
										Toast.LENGTH_LONG).show();

							}
						});

			}

		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when the first-entry path registered the receiver, since unregistering
		// a receiver that was never registered throws.
		if (myRecivier != null) {
			unregisterReceiver(myRecivier);
		}
		super.onDestroy();
	}

	/**
	 * Each ring acts as a button. ACTION_DOWN swaps in its pressed background, ACTION_UP restores
	 * the selector and opens the matching screen, and ACTION_MOVE is only logged but still
	 * consumed. Any other action, and any view not listed, returns false, so the event is not
	 * consumed. The listen, speak and read rings open the same course list, and only the type
	 * constant tells that screen which one was chosen.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean flag = true;
		int id = v.getId();
		switch (id) {
		case R.id.hcp_listen:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mlcpListen.setBackgroundResource(R.drawable.home_listenclick);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mlcpListen.setBackgroundResource(R.drawable.lsiten_selector);
				Intent intent = new Intent(HomeActivity.this,
						CourseListActvity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", Constants.CALMERA_TYPE_LISTEN);
				mBundle.putString("bookid", bookid);
				mBundle.putString("packageid", packageid);
				intent.putExtras(mBundle);
				startActivity(intent);
				Log.i("log", "action_up");
			}
			// 移动
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Log.i("log", "action_move");
			} else {
				flag = false;
			}
			break;
		case R.id.hcp_speak:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mlcpSpeak.setBackgroundResource(R.drawable.home_speakclick);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mlcpSpeak.setBackgroundResource(R.drawable.speak_selector);
				Intent intent = new Intent(HomeActivity.this,
						CourseListActvity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", Constants.CALMERA_TYPE_SPEAK);
				mBundle.putString("bookid", bookid);
				mBundle.putString("packageid", packageid);
				intent.putExtras(mBundle);
				startActivity(intent);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Log.i("log", "action_move");
			} else {
				flag = false;
			}
			break;
		case R.id.hcp_read:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mlcpRead.setBackgroundResource(R.drawable.home_readclick);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mlcpRead.setBackgroundResource(R.drawable.read_selector);
				Intent intent = new Intent(HomeActivity.this,
						CourseListActvity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", Constants.CALMERA_TYPE_READ);
				mBundle.putString("bookid", bookid);
				mBundle.putString("packageid", packageid);
				intent.putExtras(mBundle);
				startActivity(intent);
				Log.i("log", "action_up");
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Log.i("log", "action_move");
			} else {
				flag = false;
			}
			break;
		// The words ring opens a different screen and passes the ids as single extras, with no
		// type.
		case R.id.hcp_words:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mlcpWords.setBackgroundResource(R.drawable.home_wordsclick);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mlcpWords.setBackgroundResource(R.drawable.words_selector);
				Intent intent = new Intent(HomeActivity.this,
						WordsActvity.class);
				intent.putExtra("packageid", packageid);
				intent.putExtra("bookid", bookid);
				startActivity(intent);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Log.i("log", "action_move");
			} else {
				flag = false;
			}
			break;

		default:
			flag = false;
			break;
		}
		return flag;
	}

	/**
	 * Fired by the sync service's broadcast: it closes the sync dialog and reloads the screen from
	 * the local database so synced records show up.
	 */
	public class SycStatusReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			progressDialog.dismiss();
			init();
		}
	}

	/**
	 * Rebinds every view and listener, then reads the database in one pass: user name, summed
	 * study time, selected package and book, class progress per type and learned word counts. It
	 * can run again; texts and visibility are reset each time. A DbException skips the remaining
	 * database steps with a logged trace, but the avatar load at the end still runs.
	 */
	public void init() {
		ciHead = (CircleImageView) findViewById(R.id.ci_head);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sample_2)
				.showImageForEmptyUri(R.drawable.sample_2).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		mlcpListen = (HoloCircularProgressBar) findViewById(R.id.hcp_listen);
		mlcpSpeak = (HoloCircularProgressBar) findViewById(R.id.hcp_speak);
		mlcpRead = (HoloCircularProgressBar) findViewById(R.id.hcp_read);
		mlcpWords = (HoloCircularProgressBar) findViewById(R.id.hcp_words);
		rlFirst = (RelativeLayout) findViewById(R.id.rl_first);
		rlUser = (RelativeLayout) findViewById(R.id.relativeLayout2);
		rlUser.setOnClickListener(this);
		// All four rings get the same grey track colour and their own progress colour; with thumb
		// and marker off they show only a filled arc.
		mlcpListen.setBackgroundResource(R.drawable.lsiten_selector);
		mlcpListen.setThumbEnabled(false);
		mlcpListen.setActivated(true);
		mlcpListen.setFocusable(false);
		mlcpListen.setWillNotCacheDrawing(true);
		mlcpListen.setHovered(false);
		mlcpListen.setMarkerEnabled(false);
		mlcpListen.setProgressBackgroundColor(Color.rgb(206, 206, 206));
		mlcpListen.setProgressColor(Color.rgb(20, 187, 131));
		mlcpListen.setOnTouchListener(this);

		mlcpSpeak.setBackgroundResource(R.drawable.speak_selector);
		mlcpSpeak.setThumbEnabled(false);
		mlcpSpeak.setMarkerEnabled(false);
		mlcpSpeak.setProgressBackgroundColor(Color.rgb(206, 206, 206));
		mlcpSpeak.setProgressColor(Color.rgb(255, 137, 55));
		mlcpSpeak.setOnTouchListener(this);

		mlcpRead.setBackgroundResource(R.drawable.read_selector);
		mlcpRead.setThumbEnabled(false);
		mlcpRead.setMarkerEnabled(false);
		mlcpRead.setProgressBackgroundColor(Color.rgb(206, 206, 206));
		mlcpRead.setProgressColor(Color.rgb(76, 196, 233));
		mlcpRead.setOnTouchListener(this);

		mlcpWords.setBackgroundResource(R.drawable.words_selector);
		mlcpWords.setThumbEnabled(false);
		mlcpWords.setMarkerEnabled(false);
		mlcpWords.setProgressBackgroundColor(Color.rgb(206, 206, 206));
		mlcpWords.setProgressColor(Color.rgb(211, 92, 192));
		mlcpWords.setOnTouchListener(this);

		changeBook = (ImageButton) findViewById(R.id.ib_changebook);
		changeBook.setOnClickListener(this);
		changeBookGrey = (ImageButton) findViewById(R.id.ib_changebook2);
		buycode = (ImageView) findViewById(R.id.im_buycode);
		buycode.setOnClickListener(this);
		findViewById(R.id.im_changeuser).setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.pb_total);

		tvName = (TextView) findViewById(R.id.tv_name);
		tvBook = (TextView) findViewById(R.id.tv_bookname);

		userid = ValidateUtils.getUserid(this);
		DbUtils dbUtils = DbUtils.create(this);
		try {
			user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			// With no nickname, the phone number is shown with its substring at indices 4 to 6
			// replaced by four stars; for example, 13812345678 has "234" there and shows as
			// 1381****5678. String.replace swaps every occurrence of that substring, not only the
			// one at index 4.
			if (user != null && (user.getNikiname() == null || user.getNikiname().equals(""))) {
				String phoneString = user.getPhone();
				String str = phoneString.substring(4, 7);
				tvName.setText(phoneString.replace(
						phoneString.substring(4, 7), "****"));
			} else if (user != null) {
				// A nickname that itself passes the mobile-number check is masked the same way and
				// prefixed with a greeting; any other non-null nickname is shown as is.
				String phoneString = user.getNikiname();
				if (phoneString != null
						&& ValidateUtils.isMobileNO(user.getNikiname())) {
					tvName.setText("Hi、"
							+ phoneString.replace(
									phoneString.substring(4, 7), "****"));
				} else if (phoneString != null) {
					tvName.setText("Hi、" + user.getNikiname());
				}

			}

			tvTotalTime = (TextView) findViewById(R.id.tv_totaltime);

			// Sums end minus start over every learn-time row of this user; going by the suffixes
			// below, the result is treated as seconds.
			Long totaltime = new Long(0);
			List<CalmeraLearnTime> entitylist = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class)
					.where("userid", "=", userid));

			if (entitylist != null) {
				for (int k = 0; k < entitylist.size(); k++) {
					totaltime += (entitylist.get(k).getEndTime() - entitylist
							.get(k).getStartTime());
				}
			}
			// For example, 45 gives 45秒, 125 gives 2分5秒, and 3725 gives 1小时2分 (3725/3600 = 1,
			// 125/60 = 2); seconds are dropped once an hour is reached.
			if (totaltime < 60) {
				tvTotalTime.setText(totaltime + "秒");
			} else if (totaltime < 60 * 60) {
				tvTotalTime.setText(totaltime / 60 + "分" + totaltime % 60 + "秒");

			} else {
				tvTotalTime.setText(totaltime / 3600 + "小时"
						+ (totaltime % 3600) / 60 + "分");

			}

			// The selected package is looked up first because the book query filters on its
			// packageid; if none is selected, packageid keeps whatever it held before.
			CalmeraPackage mypackage = dbUtils
					.findFirst(Selector
							.from(CalmeraPackage.class)
							.where("state", "=",
									Constants.PACKAGE_STATE_SELECT)
							.and("userid", "=", userid));
			if (mypackage != null) {
				packageid = mypackage.getPackageid();
			}
			CalmeraBook3 book = dbUtils.findFirst(Selector
					.from(CalmeraBook3.class)
					.where("state", "=", Constants.BOOK_STATE_SELECT)
					.and("packageid", "=", packageid)
					.and("userid", "=", userid));
			// The book is shown only when a selected book exists and the user has a non-empty
			// package list or sample list. Otherwise the study circles, bar and time are hidden,
			// and the first-use panel and grey change button are shown; a later init that finds the
			// book (after the first sync) undoes that.
			if (book != null
					&& (!user.getPackagelistString().equals("") || !user
							.getSamleListString().equals(""))) {
				String press = book.getPress();
				if (press != null && !press.equals("")) {
				}
				tvBook.setText(book.getBookname());
				bookid = book.getBookid();
				// 重新绑定 监听 和单词 点击后进入的activity
				packageid = book.getPackageid();
				mlcpListen.setVisibility(View.VISIBLE);
				mlcpSpeak.setVisibility(View.VISIBLE);
				mlcpRead.setVisibility(View.VISIBLE);
				mlcpWords.setVisibility(View.VISIBLE);
				changeBook.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				tvTotalTime.setVisibility(View.VISIBLE);
				changeBookGrey.setVisibility(View.GONE);
				rlFirst.setVisibility(View.GONE);
			} else {
				tvBook.setText("");
				mlcpListen.setVisibility(View.GONE);
				mlcpSpeak.setVisibility(View.GONE);
				mlcpRead.setVisibility(View.GONE);
				mlcpWords.setVisibility(View.GONE);
				changeBook.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				tvTotalTime.setVisibility(View.GONE);
				changeBookGrey.setVisibility(View.VISIBLE);
				rlFirst.setVisibility(View.VISIBLE);

			}

			// Counts classes per type and how many are in the learned state; rows with an empty
			// type are skipped, and types other than read, listen and speak are counted nowhere.
			int readFinish = 0;
			int speakFinish = 0;
			int listenFinish = 0;
			int speakTotal = 0;
			int readTotal = 0;
			int listenTotal = 0;
			List<CalmeraClassManager> managerList = dbUtils
					.findAll(Selector
							.from(CalmeraClassManager.class)
							.where("bookid", "=", bookid)
							.and("userid", "=", userid));
			if (managerList != null && managerList.size() != 0) {
				for (int i = 0; i < managerList.size(); i++) {
					CalmeraClassManager manager = managerList.get(i);
					String type = manager.getType();
					if (type == null || type.equals("")) {
						continue;
					}
					if (manager.getType().equals(Constants.CALMERA_TYPE_READ)) {
						readTotal++;
						if (manager.getState() == Constants.CALMERA_CLASS_STATE_LEARENED) {
							readFinish++;
						}
					}
					if (manager.getType()
							.equals(Constants.CALMERA_TYPE_LISTEN)) {
						listenTotal++;
						if (manager.getState() == Constants.CALMERA_CLASS_STATE_LEARENED) {
							listenFinish++;
						}
					}

					if (manager.getType().equals(Constants.CALMERA_TYPE_SPEAK)) {
						speakTotal++;
						if (manager.getState() == Constants.CALMERA_CLASS_STATE_LEARENED) {
							speakFinish++;
						}
					}
				}

			}
			// Progress is an integer percentage scaled back to 0..1: 2 of 3 learned gives 200/3 =
			// 66, then 0.66. A type with no classes leaves its ring at whatever progress an
			// earlier init set.
			if (listenTotal != 0) {
				float test = listenFinish / listenTotal;
				mlcpListen.setProgress(listenFinish * 100 / listenTotal / 100f);
			}
			if (readTotal != 0) {
				mlcpRead.setProgress(readFinish * 100 / readTotal / 100f);
			}
			if (speakTotal != 0) {
				mlcpSpeak.setProgress(speakFinish * 100 / speakTotal / 100f);
			}

			// The word total comes from each word class's size. Learned words are counted per
			// class by a joined query over this user's word and word-manager rows whose rightTimes
			// is not '0'.
			List<CalmeraWordClass> classListentity = dbUtils.findAll(Selector
					.from(CalmeraWordClass.class).where("bookid", "=", bookid)
					.and("userid", "=", userid));
			int totalword = 0;
			int totallearn = 0;
			if (classListentity != null) {
				for (int i = 0; i < classListentity.size(); i++) {
					totalword += classListentity.get(i).getSize();

					// 每刷新一个课程 便骑一次查询
					String sqlInfo = "SELECT * FROM "
							+ "com_bribera_domain_CalmeraWord"
							+ " as w left join "
							+ "com_bribera_domain_CalmeraWordManager"
							+ " as m on w.wordname = m.wordname"
							+ " where " + " m.userid = " + userid
							+ " and m.rightTimes != '0'"
							+ " and w.classid = "
							+ classListentity.get(i).getClassid();
					totallearn += ValidateUtils.getWordListBySql(dbUtils,
							sqlInfo).size();
				}

			}
			// Uses the same integer-percentage scaling as the class rings.
			if (totalword != 0) {
				mlcpWords.setProgress(totallearn * 100 / totalword / 100f);
			}
			// The overall bar weighs classes at 75 and words at 25, each rounded down separately:
			// 3 of 6 classes and 10 of 40 words give 3*75/6 = 37 plus 10*25/40 = 6, so 43. With no
			// classes the bar is 0. With classes but no words, the last branch is reached with
			// totalword 0, so its condition holds and the bar shows the class percentage alone.
			if ((listenTotal + speakTotal + readTotal != 0 && totalword != 0)) {
				progressBar.setProgress((listenFinish + readFinish + speakFinish) * 75
						/ (listenTotal + speakTotal + readTotal)
						+ totallearn * 25 / totalword);
			} else if (listenTotal + speakTotal + readTotal == 0) {
				progressBar.setProgress(0);

			} else if (!(totalword != 0 && totallearn == 0)) {
				progressBar
						.setProgress((listenFinish + readFinish + speakFinish)
								* 100
								/ (listenTotal + speakTotal + readTotal));
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

		// This runs even after a DbException; with no stored user the URI is null, and the options
		// then show the sample placeholder.
		imageLoader.displayImage(user != null ? user.getUsericon() : null, ciHead, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						ciHead.setImageBitmap(loadedImage);
					}
				});
	}

	/**
	 * Fades an image in only the first time its URI completes in the process. The URI list is
	 * static and synchronized, so it is shared by all instances and threads, and nothing here
	 * clears it.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Header clicks: the user area opens profile completion, the buy-code image opens package
	 * choice in change mode, the change-book button opens book choice with the current packageid
	 * and an empty type, and change-user opens login in change mode.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativeLayout2:
			Intent intent = new Intent(HomeActivity.this,
					UserinfoCompleteActivity.class);
			startActivity(intent);
			break;
		case R.id.im_buycode:
			Intent intent2 = new Intent(HomeActivity.this,
					ChoosePackageActivity.class);
			intent2.putExtra("type", "change");
			startActivity(intent2);
			break;
		case R.id.ib_changebook:
			Intent intent3 = new Intent(HomeActivity.this,
					ChooseBookActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("type", "");
			mBundle.putString("packageid", packageid);
			intent3.putExtras(mBundle);
			startActivity(intent3);
			break;
		case R.id.im_changeuser:
			Intent intent4 = new Intent(HomeActivity.this,
					CalmeraLoginActivity.class);
			intent4.putExtra("type", "change");
			startActivity(intent4);
			break;
		default:
			break;
		}

	}

	/**
	 * Back is consumed and turned into MSG_EXIT; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mHandle.sendEmptyMessage(MSG_EXIT);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Two-press exit. The first MSG_EXIT shows a toast and queues MSG_EXIT_WAIT after
	 * EXIT_DELAY_TIME, 2000 ms. MSG_EXIT_WAIT does nothing when delivered; it serves as a timer,
	 * and while it is still pending a second MSG_EXIT kills the process. A press after the 2000 ms
	 * finds no pending message and starts over with the toast.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_EXIT:
				if (mHandle.hasMessages(MSG_EXIT_WAIT)) {
					android.os.Process.killProcess(android.os.Process.myPid());
				} else {
					Toast.makeText(HomeActivity.this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
					mHandle.sendEmptyMessageDelayed(MSG_EXIT_WAIT, EXIT_DELAY_TIME);
				}
				break;
			default:
				break;
			}
		}
	};
}
