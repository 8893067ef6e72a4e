/*
 * Shows one lesson as a scrolling list of English sentences with optional Chinese translations,
 * loaded from a local JSON file whose path is built from the intent extras type and classid. On
 * creation it also moves the lesson's learning state forward in the local xUtils database and,
 * only when that state changes, starts a service intent to sync it. Touching a word in a row's
 * TextPage calls selectTextEvent, which looks the word up in the local dictionary and word-book
 * tables, fills the word card, and writes the row and character range to highlight into the
 * adapter's fields. The card can query a remote dictionary over HTTP, play a pronunciation and
 * toggle the word's word-book flag. onResume and onPause bracket each visit to record reading
 * time, and an optional stopwatch ticks on a Handler.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraReadText;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.AudioWife;
import com.bribera.util.Constants;
import com.bribera.util.TextPage;
import com.bribera.util.TextPageSelectTextCallBack;
import com.bribera.util.ValidateUtils;
import com.bribera.util.VerticalSeekBar;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.simplealertdialog.SimpleAlertDialog;
import com.simplealertdialog.SimpleAlertDialogFragment;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view registered in onCreate, as the listener for
 * SimpleAlertDialog buttons, and as the TextPage selection callback handed to each list row.
 */
public class ReadAcitivity extends Activity implements View.OnClickListener,
		SimpleAlertDialog.OnClickListener, TextPageSelectTextCallBack {

	private VerticalSeekBar verticalSeekBar;

	private ListView lvRead;

	// 音标界面
	private View rl;
	// 第一个TextView显示选择的句子
	private TextView tvWord;
	// 第二个TextView显示选择的句子的音标、中文翻译等
	private TextView tvExchange;

	private RelativeLayout rlExchange;
	// 生词删除、发音、加入生词本、移除生词本
	private ImageButton ib_delete;
	/**
	 * ibAdd and ibMinus are toggled as a pair, one VISIBLE and the other INVISIBLE, so whichever
	 * is showing reflects the selected word's word-book flag.
	 */
	private ImageView ibMusic, ibAdd, ibMinus;

	// 阅读界面背景navigation bar
	private RelativeLayout rlColor;
	// 阅读，翻译和测验切换用的按钮
	private ImageButton imHan, imHanck;

	// 查询翻译，查询时出现的旋转图
	private ImageView wordChangeImageView;
	/**
	 * Every code path shows this together with progressBarLayout and hides wordChangeImageView,
	 * and hides it again when the panel closes.
	 */
	private ImageView wordchangeck;
	/**
	 * A new dialog is built for each remote lookup and dismissed on every outcome of the request
	 * callback.
	 */
	private ProgressDialog progressDialog;
	// 全文阅读所用时间的相关按钮
	private ImageButton timePause, timePlay, test;
	// 计时的handler
	private Handler stepTimeHandler;
	private TextView title;
	private List<CalmeraReadText> textList; // 保存所有的句子和翻译
	private TextView mytime;// 时间显示
	private TextView tv_title;
	/**
	 * Its han, size, selecttext, start, end and index2 fields are written directly from this
	 * activity, and each write is followed by a notify call so getView redraws with the new
	 * values.
	 */
	private ReadAcitivity.ItemAdapter readAdapter;

	private String type, packageid, bookid, classid; // 用来传到testactivity
														// 第一个参数是文章的类型。
														// 后面的是主类、分类、书本号
														// 文章id、

	private String stringjson1; // 用来接收固定用于读的json。要求读不可以改变用哪个
	// 音标卡开关状态
	private boolean plusState = false;
	private RelativeLayout progressBarLayout;
	/**
	 * Read once in onCreate and passed to every sync intent and word-book query that is built from
	 * these fields.
	 */
	private String userid;
	private String ticket;
	// 底部的RelativeLayout
	private RelativeLayout rlBottom;

	/**
	 * Hidden and shown together with rlBottom when the reading area is tapped.
	 */
	private ActionBar actionBar;
	// 进入界面的时间
	private Long currentTime;
	/** 计时用的Runnable */
	private Runnable mTicker;

	/** 计时开始时间 */
	long startTime = 0;

	/**
	 * Order matters here: the views are bound, the lesson JSON is read, the class state is
	 * updated, the sentences are parsed, and only then is the adapter created from textList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userid = ValidateUtils.getUserid(this);
		ticket=ValidateUtils.getTicket(this);
		setContentView(R.layout.cofactivity_read);

		textList = new ArrayList<CalmeraReadText>();

		// getExtras() is expected to be non-null and to hold these four keys. classid and type
		// also form the local JSON path, and bookid and classid are the database keys.
		classid = getIntent().getExtras().getString("classid");
		bookid = getIntent().getExtras().getString("bookid");
		type = getIntent().getExtras().getString("type");
		packageid = getIntent().getExtras().getString("packageid");

		this.tv_title = (TextView) findViewById(R.id.tv_speaktitle);

		lvRead = (ListView) findViewById(R.id.lv_read);
		lvRead.setDivider(null);
		// The footer is added before setAdapter is called further down, which is the order older
		// Android versions require for list footers.
		View myview = getLayoutInflater().inflate(R.layout.cofactivity_end,
				null);
		lvRead.addFooterView(myview);

		test = (ImageButton) findViewById(R.id.ib_read);
		imHan = (ImageButton) findViewById(R.id.ib_han);
		imHanck = (ImageButton) findViewById(R.id.ib_hanck);
		imHan.setOnClickListener(this);
		imHanck.setOnClickListener(this);
		// 阅读界面的时间显示
		timePause = (ImageButton) findViewById(R.id.ib_timepause);
		timePlay = (ImageButton) findViewById(R.id.ib_timeplay);
		mytime = (TextView) findViewById(R.id.tv_time3);
		verticalSeekBar = (VerticalSeekBar) findViewById(R.id.vertical_Seekbar);
		timePause.setOnClickListener(this);
		timePlay.setOnClickListener(this);
		// 阅读界面顶部navigation bar的内容获取
		actionBar = getActionBar();
		// With DISPLAY_SHOW_CUSTOM as the only option, the custom layout replaces the standard
		// title, so the title text goes into its own TextView.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		// 代码使屏幕常亮
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 阅读界面背景颜色
		rlColor.setBackgroundResource(R.color.blue);
		title.setText("阅读");

		// 阅读时的查询翻译文件的获取
		wordChangeImageView = (ImageView) findViewById(R.id.iv_word_read);
		wordChangeImageView.setOnClickListener(this);
		wordchangeck = (ImageView) findViewById(R.id.iv_word_readck);
		wordchangeck.setOnClickListener(this);
		rl = findViewById(R.id.rl_word);
		ib_delete = (ImageButton) rl.findViewById(R.id.ib_delete);
		ib_delete.setOnClickListener(this);
		ibMusic = (ImageView) rl.findViewById(R.id.ib_voice);
		ibMusic.setOnClickListener(this);
		ibAdd = (ImageView) rl.findViewById(R.id.ib_plus);
		ibAdd.setOnClickListener(this);
		ibMinus = (ImageView) rl.findViewById(R.id.ib_minus);
		ibMinus.setOnClickListener(this);
		tvWord = (TextView) rl.findViewById(R.id.tv_word);
		tvExchange = (TextView) rl.findViewById(R.id.tv_exchange);
		rlExchange = (RelativeLayout) rl.findViewById(R.id.rl_exchange);
		rlExchange.setOnClickListener(this);
		progressBarLayout = (RelativeLayout) findViewById(R.id.rl_progressbar);

		// 底部的RelativeLayout
		rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		// Tapping the reading area switches between a full-screen view (bottom bar and action bar
		// hidden) and the normal view; see the sl_read case in onClick.
		findViewById(R.id.sl_read).setOnClickListener(this);

		// 将本地的json传到固定读
		stringjson1 = ValidateUtils.readFromFile(this, Constants.LOCAL_START
				+ type + "/" + classid + Constants.LOCAL_JSON1);

		DbUtils dbUtil = DbUtils.create(this);
		try {
			// Stays true only when a new state value is written below; when the stored state is
			// already learned, no sync is started.
			boolean needUpdate = true;
			// 从数据库中读取相应的数据
			CalmeraClassManager classManager = dbUtil
					.findFirst(Selector.from(CalmeraClassManager.class)
							.where("bookid", "=", bookid)
							.and("classid", "=", classid).and("userid", "=", userid));

			// 判断是否存在测试的json，存在，就显示测试按钮。不存在，就直接。。。
			if (ValidateUtils.isExist(Constants.LOCAL_START + type + "/"
					+ classid + Constants.LOCAL_JSON2)) {
				// When a test JSON exists, opening the lesson marks it as learning, and it becomes
				// learned elsewhere. When there is no test, opening it marks it learned straight
				// away. In both branches a lesson that is already learned is left as it is.
				if (classManager.getState() != Constants.CALMERA_CLASS_STATE_LEARENED) {
					classManager
							.setState(Constants.CALMERA_CLASS_STATE_LEARENING);
				} else {
					needUpdate = false;
				}
				// The test button is made visible only in this branch, so lessons without a test
				// JSON never show it.
				test.setVisibility(View.VISIBLE);
				// 测验界面
				test.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(ReadAcitivity.this,
								TestAcitivity.class);
						Bundle mBundle = new Bundle();

						mBundle.putString("bookid", bookid);
						// The lesson title shown on screen is passed to the test screen as its
						// classname.
						mBundle.putString("classname", tv_title.getText()
								.toString().trim());
						mBundle.putString("type", type);
						mBundle.putString("packageid", packageid);
						mBundle.putString("classid", classid);

						intent.putExtras(mBundle);

						startActivity(intent);
					}
				});
			} else {
				if (classManager.getState() != Constants.CALMERA_CLASS_STATE_LEARENED) {
					classManager.setState(Constants.CALMERA_CLASS_STATE_LEARENED);
				} else {
					needUpdate = false;
				}
			}
			
			//把信息保存在数据库中
			dbUtil.update(classManager);
			//如果状态发生改变，就立即更新到服务器
			if(needUpdate)
			{
				// The new state is sent as a string together with the identifiers of the book, the
				// class and the user.
				Intent intent=ValidateUtils.sycStudyRecord(this, bookid, classid, classManager.getState()+"", userid,ticket,Constants.STUDY_RECORD_HAVE);
				startService(intent);
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		try {
			// The JSON needs a "title" string and a "text" array of objects that each have "en"
			// and "cn". A JSONException ends parsing at that point, so any sentences already added
			// stay in the list and titleString may still be null.
			JSONObject dataJson = new JSONObject(stringjson1);

			this.titleString = dataJson.getString("title");
			JSONArray array = dataJson.getJSONArray("text");

			// 将所有的json对象保存到数组中。
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);
				String en = (String) object.get("en");
				String cn = (String) object.get("cn");
				// 将所有原句中的换行符转化为空格
				en = en.replace('\n', ' ');
				// Newlines become spaces so that each sentence reads as one continuous line in its
				// TextPage row.
				cn = cn.replace('\n', ' ');
				CalmeraReadText text = new CalmeraReadText();
				text.setCn(cn);
				text.setEn(en);
				if (text != null) {

					textList.add(text);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A missing title or an empty sentence list opens a non-cancelable dialog with request
		// code 2. Its positive button leads back to the course list through
		// onDialogPositiveButtonClicked. The adapter below is still attached, showing the empty
		// list.
		if (titleString == null || textList == null || textList.size() == 0 ) {
			SimpleAlertDialogFragment dialog = new SimpleAlertDialogFragment.Builder()
					.setTitle(R.string.prompt).setMessage(R.string.prompt_content)
					.setCancelable(false).setPositiveButton(R.string.conform)
					.setRequestCode(2).create();
			dialog.show(getFragmentManager(), "dialog");
		}

		readAdapter = new ReadAcitivity.ItemAdapter(textList);
		lvRead.setAdapter(readAdapter);
		tv_title.setText(titleString);

		// Tapping a row outside any word selection closes the word card and clears the highlight.
		lvRead.setOnItemClickListener(new ReadAcitivity.myOnclickListener());

		lvRead.setOnScrollListener(new AbsListView.OnScrollListener() {

			// listview的整体变化中执行的方法
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change in scroll state hides the lookup panel and shows its trigger icon
				// again.
				wordChangeImageView.setVisibility(View.VISIBLE);
				progressBarLayout.setVisibility(View.GONE);
				wordchangeck.setVisibility(View.GONE);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		verticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Seek bar progress is split into three bands that map to adapter.size.
						// For example, progress 50 falls in the 35–67 band, so size becomes 2 and
						// the rows use 16 for Chinese and 18 for English.
						if (progress <= 34) {
							readAdapter.size = 1;
							readAdapter.notifyDataSetChanged();
						} else if (progress <= 67) {
							readAdapter.size = 2;
							readAdapter.notifyDataSetChanged();
						} else {
							readAdapter.size = 3;
							readAdapter.notifyDataSetChanged();
						}
					}
				});

	}

	// 判断学习时间，用于统计使用。
	@Override
	protected void onResume() {
		// The start of a reading visit, which onPause later uses as the start of the time record.
		currentTime = System.currentTimeMillis();

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Worked example: resumed at 1,000,500 ms and paused at 1,012,400 ms. seconds is
		// 11,900/1000 = 11, while the sync check below computes 1012 − 1000 = 12 from whole
		// seconds, so the two results can differ by one.
		Long endTime = System.currentTimeMillis();
		Long seconds = (endTime - currentTime) / 1000;
		// Only month and day go into the record's date string; the start and end times are stored
		// separately in epoch seconds.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
		Date date = new Date(endTime);
		String datesteing = formatter.format(date);
		System.out.println(formatter.format(date));

		CalmeraLearnTime lt = new CalmeraLearnTime();
		lt.setDate(datesteing);
		lt.setMin(seconds);
		lt.setStartTime(currentTime / 1000);
		lt.setEndTime(endTime / 1000);
		lt.setType("read");
		lt.setUserid(userid);
		DbUtils dbUtils = DbUtils.create(this);

		try {
			// The record is saved locally on every pause, including short visits that the check
			// below does not sync.
			dbUtils.saveBindingId(lt);
		} catch (DbException e) {
			e.printStackTrace();
		}

		// The time is sent to the server only for visits of at least 10 whole seconds.
		if ((endTime/1000)-(currentTime/1000) >= 10) {
			Intent intent=ValidateUtils.sycTime(this,currentTime/1000,endTime/1000,"read",userid,ticket,Constants.STUDY_RECORD_HAVE);
			startService(intent);
		}

		// Stops any pronunciation that is playing so audio does not continue after the screen
		// leaves.
		AudioWife.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A stopwatch still running stops with the screen.
		if (stepTimeHandler != null) {
			stepTimeHandler.removeCallbacks(mTicker);
		}
		super.onDestroy();
	}

	/**
	 * The selection is cleared by setting it to an empty string, because getView highlights only
	 * when selecttext is non-empty.
	 */
	public class myOnclickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			rl.setVisibility(View.GONE);
			readAdapter.setSelecttext("");
			readAdapter.notifyDataSetInvalidated();
			wordChangeImageView.setVisibility(View.VISIBLE);
			progressBarLayout.setVisibility(View.GONE);
			wordchangeck.setVisibility(View.GONE);
		}
	}

	private ImageButton imbReturn;
	private String titleString;
	private String wordurl;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.ib_timeplay:
			// Stops the stopwatch. The dialog with request code 11 shows the elapsed text taken
			// from mytime before mytime is hidden. This relies on stepTimeHandler and mTicker
			// having been created by the ib_timepause case, which also makes this button visible.
			SimpleAlertDialogFragment dialog = new SimpleAlertDialogFragment.Builder()
					.setTitle("提示")
					.setMessage(
							"本次阅读用时    " + this.mytime.getText().toString().trim())
					.setCancelable(false)
					.setPositiveButton("确定").setRequestCode(11).create();
			dialog.show(getFragmentManager(), "dialog");
			this.timePause.setVisibility(View.VISIBLE);
			this.timePlay.setVisibility(View.GONE);
			this.mytime.setVisibility(View.GONE);
			stepTimeHandler.removeCallbacks(this.mTicker);

			break;
		case R.id.ib_timepause:

			this.timePause.setVisibility(View.GONE);
			this.timePlay.setVisibility(View.VISIBLE);
			this.mytime.setVisibility(View.VISIBLE);

			this.mytime.setText("00:00");
			// Each start creates a new handler and resets startTime, so the stopwatch always
			// counts from zero.
			stepTimeHandler = new Handler();
			startTime = System.currentTimeMillis();
			mTicker = new Runnable() {
				public void run() {
					String content = showTimeCount(System.currentTimeMillis()
							- startTime);
					mytime.setText(content);
					// Each tick is aligned to the next whole second of uptime: for now = 12,345,
					// next = 12,345 + (1000 − 345) = 13,000. The displayed value comes from
					// wall-clock time minus startTime.
					long now = SystemClock.uptimeMillis();
					long next = now + (1000 - now % 1000);
					stepTimeHandler.postAtTime(mTicker, next);
				}
			};
			Toast.makeText(this, "计时开始。。", Toast.LENGTH_SHORT).show();
			// The first run happens immediately, which sets the text and schedules the first
			// aligned tick.
			mTicker.run();

			break;
		case R.id.ib_han:
			// han = 1 makes getView show every Chinese line; the two buttons swap so the visible
			// one always offers the opposite action.
			this.readAdapter.han = 1;
			this.readAdapter.notifyDataSetChanged();
			imHan.setVisibility(View.GONE);
			imHanck.setVisibility(View.VISIBLE);
			break;
		case R.id.ib_hanck:
			this.readAdapter.han = 0;
			this.readAdapter.notifyDataSetChanged();
			imHanck.setVisibility(View.GONE);
			imHan.setVisibility(View.VISIBLE);

			break;
		// Opens the lookup panel; the panel closes again on a scroll, on a row tap or when the
		// bottom bar hides.
		case R.id.iv_word_read:
			wordChangeImageView.setVisibility(View.GONE);
			progressBarLayout.setVisibility(View.VISIBLE);
			wordchangeck.setVisibility(View.VISIBLE);
			break;

		case R.id.iv_word_readck:
			wordChangeImageView.setVisibility(View.VISIBLE);
			progressBarLayout.setVisibility(View.GONE);
			wordchangeck.setVisibility(View.GONE);
			break;
		case R.id.sl_read:
			// rlBottom's visibility is the single flag that decides which way the screen toggles.
			if (rlBottom.getVisibility() == View.VISIBLE) {
				rlBottom.setVisibility(View.GONE);
				wordChangeImageView.setVisibility(View.VISIBLE);
				progressBarLayout.setVisibility(View.GONE);
				wordchangeck.setVisibility(View.GONE);
				actionBar.hide();

			} else {
				rlBottom.setVisibility(View.VISIBLE);
				actionBar.show();
			}

			break;

		case R.id.ib_voice:
			AudioWife.getInstance().pause();

			// wordurl is empty after a local lookup that misses, and is otherwise set from the
			// local dictionary or the remote response.
			if (wordurl != null && !wordurl.equals("")) {
				ValidateUtils.playUrl(wordurl,readAdapter.getSelecttext(), this,userid);
			} else {

				Toast.makeText(this, "该生词暂时没有发音", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.ib_delete:

			rl.setVisibility(View.GONE);
			this.readAdapter.setSelecttext("");
			this.readAdapter.notifyDataSetChanged();

			break;

		// 加入生词本操作
		case R.id.ib_plus:
			// The word-book row for the selected word and user is looked up, and only a flag of
			// "0" is changed to "1". If there is no row, the user is asked to look the word up
			// online first. If the flag is already "1", nothing happens.
			CalmeraWordManager wordManager=new CalmeraWordManager();
			DbUtils db2 = DbUtils.create(this);
			//数据库语句查找到数据库中的相应内容
			try {
				wordManager = db2
						.findFirst(Selector.from(CalmeraWordManager.class)
								.where("wordname", "=", readAdapter.getSelecttext()).and("userid", "=", userid));
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// 更新数据库
			if (wordManager!=null&&wordManager.getIsAddToNewWordsBood().equals("0")) {
				try {
					//重新设置该词汇在生词本的本地数据的状态
					wordManager.setIsAddToNewWordsBood("1");
					//更新本地数据库
					db2.update(wordManager);
					// The buttons swap only after the database update succeeds, because a
					// DbException skips straight to the catch block.
					this.ibMinus.setVisibility(View.VISIBLE);
					this.ibAdd.setVisibility(View.INVISIBLE);

					// 同步生词本记录
					Intent intent=ValidateUtils.sycWordBookRecord(this, wordManager, userid,ticket,Constants.STUDY_RECORD_HAVE);
					startService(intent);
					Toast.makeText(this,
							wordManager.getWordname() + "已成功添加到生词本",
							Toast.LENGTH_SHORT).show();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			else if(wordManager==null)
			{
				Toast.makeText(this,"请联网查询后加入生词本",Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.ib_minus:
			// Mirrors the ib_plus case: only a flag of "1" becomes "0", and a missing row or a
			// flag that is already "0" does nothing, without any message.
			CalmeraWordManager wordManager2=new CalmeraWordManager();
			DbUtils db3 = DbUtils.create(this);
			//数据库语句查找到数据库中的相应内容
			try {
				wordManager2 = db3
						.findFirst(Selector.from(CalmeraWordManager.class)
								.where("wordname", "=", readAdapter.getSelecttext()).and("userid", "=", userid));
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// 更新数据库
			if (wordManager2!=null&&wordManager2.getIsAddToNewWordsBood().equals("1")) {
				try {
					//重新设置该词汇在生词本的本地数据的状态
					wordManager2.setIsAddToNewWordsBood("0");
					//更新本地数据库
					db3.update(wordManager2);
					this.ibMinus.setVisibility(View.INVISIBLE);
					this.ibAdd.setVisibility(View.VISIBLE);

					// 同步生词本记录
					Intent intent=ValidateUtils.sycWordBookRecord(this, wordManager2, userid,ticket,Constants.STUDY_RECORD_HAVE);
					startService(intent);
					
					Toast.makeText(this,
							wordManager2.getWordname() + "已成功从生词本移除",
							Toast.LENGTH_SHORT).show();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			break;
		// 联网查询单词
		case R.id.rl_exchange:

			// A remote lookup runs only while plusState is false, meaning the local dictionary had
			// no entry for the selected word. A response sets it to true, so later taps on the
			// card do not query again.
			if (plusState == false) {
				if (ValidateUtils.isNetworkConnected(this)) {

					// The remote query uses the trimmed, lower-cased selection, whereas the local
					// lookup in selectTextEvent uses the exact text.
					final String serchString = readAdapter.getSelecttext()
							.toString().trim().toLowerCase();
					progressDialog = new ProgressDialog(this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
					// 添加查询词汇
					RequestParams params = new RequestParams();
					params.addQueryStringParameter("w", serchString);
					// 词霸key
					params.addQueryStringParameter("key", Constants.CALMERA_CIBAKET);
					// 返回json格式
					params.addQueryStringParameter("type", "json");

					HttpUtils http = new HttpUtils();
					// 执行get查询操作
					http.send(
							HttpRequest.HttpMethod.GET,
							Constants.CALMERA_CIBAURL, params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {

									System.out
											.println(responseInfo.contentType);// 返回类型
									System.out.println(responseInfo.result);// 返回的内容。
									System.out.println(responseInfo.result
											.toString());
									// Set as soon as any response arrives, before parsing, so an
									// answer that cannot be parsed still blocks another request.
									plusState = true;
									Log.d("ciba", responseInfo.result);

									try {
										String res = responseInfo.result
												.toString();
										// Any text before the first '{' is dropped. If the
										// response contains no '{', indexOf returns −1, substring
										// throws, and the catch below shows the not-found message.
										res = res.substring(res.indexOf("{"));
										// 创建一个json对象
										JSONObject result = new JSONObject(res);
										// 将里面的信息放到json对象里面去
										String wordString = (String) result
												.get("word_name");

										// 单词为本地无的词时，界面显示无查询信息。

										if (wordString.equals("")) {
											// An empty word_name means the service found no entry
											// for the word.
											Toast.makeText(
													ReadAcitivity.this,
													"您要查找的词不存在",
													Toast.LENGTH_SHORT).show();
											progressDialog.dismiss();

										} else {
											// The selection is replaced by the name the service
											// returned, so the word-book buttons then query by
											// that name. The highlight range is not touched.
											CalmeraWord calmeraWord = ValidateUtils
													.analysWord(
															result,
															ReadAcitivity.this,
															serchString);

											tvWord.setText(calmeraWord
													.getWordname());
											// 存入word中，以用作单次播放

											readAdapter.setSelecttext(calmeraWord
													.getWordname());
											tvExchange.setText(calmeraWord
													.getMeaning());
											// The remote voice URL replaces the empty wordurl that
											// the local lookup miss left, which enables the
											// pronunciation button.
											wordurl = calmeraWord.getVoice();
											progressDialog.dismiss();

										}

									}
									catch (Exception e2) {
										// Any failure while parsing, including a missing field or
										// a wrong type, is reported to the user as a word that
										// does not exist.
										Toast.makeText(ReadAcitivity.this,
												"您要查找的词不存在",
												Toast.LENGTH_SHORT).show();
										progressDialog.dismiss();
									}

								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									Toast.makeText(ReadAcitivity.this,
											"查询失败、请检查网络",
											Toast.LENGTH_SHORT).show();
									progressDialog.dismiss();

								}
							});

				}
				else {
					Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}

			}
		
			break;
		case R.id.imbtn_return:

			// Returns to the course list with the same four extras. FLAG_ACTIVITY_CLEAR_TOP brings
			// back an existing course-list instance instead of adding a new one on top.
			Intent intent = new Intent(this, CourseListActvity.class);
			Bundle mBundle = new Bundle();

			mBundle.putString("type", type);
			mBundle.putString("classid", classid);
			mBundle.putString("packageid", packageid);
			mBundle.putString("bookid", bookid);

			intent.putExtras(mBundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;
		}

	}

	/**
	 * The constructor keeps the list reference it is given, so the adapter and the activity share
	 * textList.
	 */
	class ItemAdapter extends BaseAdapter {

		private List<CalmeraReadText> readTexts = new ArrayList<CalmeraReadText>();
		// 中文默认隐藏&显示
		private int han;

		// seekBar的进度 调整中文字号的大小
		private int size;

		// 保存选择的信息
		private String selecttext;
		// 被选中的单词的起止位置
		private int start;
		/**
		 * start and end are character offsets into the English text of row index2, as reported by
		 * the TextPage selection callback.
		 */
		private int end;
		// 选中第几行的起止位置。
		private int index2;

		public String getSelecttext() {
			return selecttext;
		}

		public void setSelecttext(String selecttext) {
			this.selecttext = selecttext;
		}

		public ItemAdapter(List<CalmeraReadText> readTexts) {
			this.readTexts = readTexts;

		}

		@Override
		public int getCount() {

			return readTexts.size();
		}

		@Override
		public Object getItem(int position) {
			return readTexts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Views are recycled through a ViewHolder stored in the tag, so every property set
			// below has to be set on each call to undo what an earlier row left.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.cof_read_item_list, parent, false);
				holder = new ViewHolder();
				holder.en = (TextPage) convertView.findViewById(R.id.mytestpage);
				holder.cn = (TextView) convertView.findViewById(R.id.tv_han);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 中文字号的大小

			if (size == 1) {
				// size starts at 0, which matches none of these branches, so the layout's text
				// sizes apply until the seek bar moves.
				holder.cn.setTextSize(13);
				holder.en.setTextSize(15);
			} else if (size == 2) {
				holder.cn.setTextSize(16);
				holder.en.setTextSize(18);
			} else if (size == 3) {
				holder.cn.setTextSize(19);
				holder.en.setTextSize(21);
			}

			holder.en.setText(readTexts.get(position).getEn());
			holder.cn.setText(readTexts.get(position).getCn());
			// The position is passed along so that selectTextEvent receives the row index it later
			// stores in index2.
			holder.en.setTextpageSelectTextCallBack(
					ReadAcitivity.this, position);
			
			if (han == 1) {
				holder.cn.setVisibility(View.VISIBLE);
			} else {
				holder.cn.setVisibility(View.GONE);
			}

			// Every row first receives plain text above, which clears any highlight left on a
			// recycled view; only row index2 is then given the highlighted span.
			SpannableStringBuilder style = new SpannableStringBuilder(holder.en
					.getText().toString());

			if (selecttext != null && !selecttext.equals("")
					&& position == index2&&selecttext.length()!=-1) {
				// 当前的位置等于选中要高亮的位置时，高亮选中的单词
				style.setSpan(new BackgroundColorSpan(Color.rgb(135, 220, 241)),
						start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.en.setText(style);

			}
			return convertView;
		}

	}

	/**
	 * Holds the two views of one row so that getView does not look them up again for recycled
	 * rows.
	 */
	private static class ViewHolder {
		TextPage en;// 英文
		TextView cn;// 中文
	}

	@Override
	public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		// Only request code 2, the empty-lesson prompt, leads anywhere; the stopwatch dialog with
		// code 11 just closes.
		if (requestCode == 2) {
			Intent intent = new Intent(this, CourseListActvity.class);
			Bundle mBundle = new Bundle();

			mBundle.putString("type", type);
			mBundle.putString("classid", classid);
			mBundle.putString("packageid", packageid);
			mBundle.putString("bookid", bookid);

			intent.putExtras(mBundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	@Override
	public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {

	}

	/**
	 * Formats elapsed milliseconds as minutes:seconds, each padded to two digits by prefixing "0"
	 * and keeping the last two characters. For example, 125,000 ms gives minuec = 2 and secc = 5,
	 * so the result is "02:05". From one hour on the hours lead: 3,725,000 ms gives "01:02:05".
	 */
	public String showTimeCount(long time) {
		// At 100 hours (360,000,000 ms) or more, the fixed value "00:00:00" is returned instead of
		// a formatted time.
		if (time >= 360000000) {
			return "00:00:00";
		}
		String timec = "", hour = "", minue = "", sec = "";
		long hourc = time / 3600000;
		hour = "0" + hourc;
		hour = hour.substring(hour.length() - 2, hour.length());
		long minuec = (time - hourc * 3600000) / (60000);

		minue = "0" + minuec;
		minue = minue.substring(minue.length() - 2, minue.length());
		long secc = (time - hourc * 3600000 - minuec * 60000) / 1000;
		sec = "0" + secc;
		sec = sec.substring(sec.length() - 2, sec.length());
		// Below one hour hourc is 0 and the hour part is left out, so 59 minutes 59 seconds shows
		// as "59:59".
		timec = (hourc > 0 ? hour + ":" : "") + minue  + ":" + sec ;
		return timec;
	}

	//查询回调接口实现的方法
	@Override
	public void selectTextEvent(final String selectText, TextPage tp, final int start, int end,final int index) {
		// A local dictionary miss shows the prompt to look the word up online, clears wordurl and
		// enables the remote lookup. A hit shows the stored meaning and sets the buttons from the
		// word-book flag for the current user. In both cases the card is brought to the front and
		// shown.
		if(selectText.length()!=-1){
			
        //通过数据库完成记录生词操作
			DbUtils db = DbUtils.create(this);
			try {
				//查询本地词霸词库，并返回单词的实体类
				CalmeraWord myword = db.findFirst(Selector.from(CalmeraWord.class)
						.where("wordname", "=", selectText));
				
				//生词本
				CalmeraWordManager wordManager=db.findFirst(Selector.from(CalmeraWordManager.class)
						.where("wordname", "=", selectText).and("userid", "=", ValidateUtils.getUserid(this)));

				
				if (myword == null) {
					tvExchange
							.setText("本地词典查不到，可点击联网查询");
					this.ibAdd.setVisibility(View.VISIBLE);
					this.ibMinus.setVisibility(View.INVISIBLE);
					wordurl = "";
					plusState = false;
				} else {
					tvExchange.setText(myword.getMeaning());
					// A stored local voice file takes priority, and the remote voice URL is used
					// only when there is none.
					if(myword.getLocalvoice()==null)
						wordurl=myword.getVoice();
					else
					   wordurl = myword.getLocalvoice();
					//判断该词是否在生词本中
					if(wordManager!=null&&wordManager.getIsAddToNewWordsBood().equals("1"))
					{
						
						this.ibAdd.setVisibility(View.INVISIBLE);
						this.ibMinus.setVisibility(View.VISIBLE);
					}
					else
					{
						
						this.ibAdd.setVisibility(View.VISIBLE);
						this.ibMinus.setVisibility(View.INVISIBLE);
					}
					
					
					// Blocks the remote lookup, because the local dictionary already supplied the
					// meaning.
					plusState = true;
				}
				tvWord.setText(selectText);
				rl.bringToFront();
				rl.setVisibility(View.VISIBLE);
			
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
		//更新封装的查询单词类
			readAdapter.setSelecttext(selectText);
			
			//开始位置
			readAdapter.start=start;
			//结束位置
			readAdapter.end=end;
			//更新适配器里面的
			readAdapter.index2=index;
			
			// This redraw applies the new highlight even when a database query above threw,
			// because the adapter fields are set outside the try block.
			readAdapter.notifyDataSetChanged();

		
		// The selected text is also shown briefly as a toast, whatever the lookup found.
		Toast.makeText(this, selectText, Toast.LENGTH_SHORT).show();

	}

	//对此回调函数没用
	@Override
	public void selectParagraph(int paragraph) {

	}
	
}
