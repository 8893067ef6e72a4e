/*
 * Speaking lesson screen: it reads the lesson title and audio file name from the class folder's
 * JSON, loads the sentence file into a two-line list, and hands the audio to the shared AudioWife
 * player. Each change of the run-time text re-finds the sentence being played and checks it in the
 * list, and tapping a row seeks the player to that sentence. On open it raises the stored class
 * state, and each onResume/onPause pair is saved as one learning-time record. onResume must run
 * before onPause, because currentTime is set only there.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.util.AudioWife;
import com.bribera.util.Constants;
import com.bribera.util.LrcBean;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 口语课：句子列表跟读，播放原音并跟随当前句子，记录学习时间和课程状态
 */
public class SpeakAcitivity extends Activity implements View.OnClickListener {
	/**
	 * Lesson keys come from the intent extras; userid and ticket come from the first stored user
	 * row and are reused for the server sync calls.
	 */
	private String classid, bookid, type, packageid, userid, ticket;
	private List<LrcBean> lrclist;
	private ListView listView;
	private TextView tvTitle;
	/**
	 * Start of the current visible period in milliseconds, set in onResume and read in onPause.
	 */
	private Long currentTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_speak);
		Bundle extras = getIntent().getExtras();
		classid = extras.getString("classid");
		bookid = extras.getString("bookid");
		type = extras.getString("type");
		packageid = extras.getString("packageid");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// All lesson files live under this folder: the JSON files, res/1.lrc and the audio file.
		String classDir = Constants.LOCAL_START + type + "/" + classid;
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.listenmain_actionbar_layout);
		View v = actionBar.getCustomView();
		((TextView) v.findViewById(R.id.ancionbartext)).setText("口语");
		v.findViewById(R.id.rl_color).setBackgroundResource(R.color.orange);
		v.findViewById(R.id.imbtn_return).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		String urlString = "";
		// If reading or parsing fails, the title keeps its layout text and urlString stays empty,
		// so the audio Uri becomes the class folder followed by a slash.
		try {
			JSONObject dataJson = new JSONObject(ValidateUtils.readFromFile(this, classDir + Constants.LOCAL_JSON1));
			tvTitle.setText(dataJson.getString("title"));
			urlString = dataJson.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 句子文件与听力课相同：[mm:ss.xx]English###中文
		lrclist = new ListenActivity().read(classDir + "/res/1.lrc");
		// Each row maps "en" and "cn" to text1 and text2 of the built-in two-line activated
		// layout, so row positions match indexes in lrclist.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (LrcBean lrc : lrclist) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("en", lrc.lrcBody);
			row.put("cn", lrc.lrccn);
			rows.add(row);
		}
		listView = (ListView) findViewById(R.id.lv_speak);
		// Single choice mode lets the activated row mark the sentence now playing.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_activated_2,
				new String[] { "en", "cn" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		// 点击一句从这句开始播放
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The rows and lrclist share the same order, so the tapped position picks that
				// sentence's start time.
				AudioWife.getInstance().getmMediaPlayer().seekTo(lrclist.get(position).beginTime);
				AudioWife.getInstance().play();
			}
		});
		TextView runTime = (TextView) findViewById(R.id.run_time);
		// The run-time TextView given here is what the player updates; the watcher below uses its
		// text changes as a playback tick.
		AudioWife.getInstance().init(this, Uri.parse(classDir + "/" + urlString))
				.setPlayView(findViewById(R.id.play)).setPauseView(findViewById(R.id.pause))
				.setSeekBar((SeekBar) findViewById(R.id.media_seekbar)).setRuntimeView(runTime)
				.setTotalTimeView((TextView) findViewById(R.id.total_time));
		// 播放时间变化时标出正在播放的句子
		runTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Walks forward to the last sentence whose start time is at or before the current
				// position, e.g. starts 0, 3000, 7000 and position 5000 give play = 1; before the
				// first start play stays -1 and nothing is checked.
				int current = AudioWife.getInstance().getmMediaPlayer().getCurrentPosition();
				int play = -1;
				while (play + 1 < lrclist.size() && lrclist.get(play + 1).beginTime <= current) {
					play++;
				}
				// Re-checking only on a change keeps setSelection from jumping the list back on
				// every tick.
				if (play >= 0 && play != listView.getCheckedItemPosition()) {
					listView.setItemChecked(play, true);
					listView.setSelection(play);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		View question = findViewById(R.id.im_question);
		question.setOnClickListener(this);
		// Missing class or user rows are not handled here; a DbException only prints its stack
		// trace.
		DbUtils dbUtils = DbUtils.create(this);
		try {
			CalmeraUserInfo userinfo = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			userid = userinfo.getUserid();
			ticket = userinfo.getTicket();
			CalmeraClassManager classm = dbUtils.findFirst(Selector.from(CalmeraClassManager.class)
					.where("bookid", "=", bookid).and("classid", "=", classid).and("userid", "=", userid));
			// 有测试题的课程标为学习中并显示测试按钮，没有测试题的课程打开即学完
			boolean hasTest = ValidateUtils.isExist(classDir + Constants.LOCAL_JSON2);
			question.setVisibility(hasTest ? View.VISIBLE : View.GONE);
			int state = hasTest ? Constants.CALMERA_CLASS_STATE_LEARENING : Constants.CALMERA_CLASS_STATE_LEARENED;
			// The stored state is only ever raised, so reopening a finished lesson with a test
			// does not move it back to learning; each raise is also synced to the server.
			if (classm.getState() < state) {
				classm.setState(state);
				dbUtils.update(classm);
				startService(ValidateUtils.sycStudyRecord(this, bookid, classid, state + "", userid, ticket,
						Constants.STUDY_RECORD_HAVE));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The question icon opens the test; the only other registered view, the return button,
		// goes back to the course list.
		Intent intent = new Intent(this, v.getId() == R.id.im_question ? TestAcitivity.class : CourseListActvity.class);
		intent.putExtra("type", type);
		intent.putExtra("classid", classid);
		intent.putExtra("bookid", bookid);
		intent.putExtra("packageid", packageid);
		if (v.getId() == R.id.im_question) {
			intent.putExtra("classname", tvTitle.getText().toString().trim());
		} else {
			// CLEAR_TOP returns to an existing course list instead of stacking a new one on top of
			// this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Restarts the timer each time the screen becomes visible, so each pause records only the
		// latest visible period.
		currentTime = System.currentTimeMillis();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Minutes, start and end are all stored in seconds, truncated from milliseconds.
		long now = System.currentTimeMillis();
		// 与听力、阅读相同：每次学习都存入本地，满 10 秒才同步到服务器
		CalmeraLearnTime lt = new CalmeraLearnTime();
		lt.setUserid(userid);
		lt.setDate(new SimpleDateFormat("MM-dd").format(new java.util.Date(now)));
		lt.setMin((now - currentTime) / 1000);
		lt.setStartTime(currentTime / 1000);
		lt.setEndTime(now / 1000);
		lt.setType("speak");
		try {
			DbUtils.create(this).saveBindingId(lt);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The check compares whole seconds: with currentTime at 1999 ms and now at 11000 ms, 11 -
		// 1 = 10 passes although only 9.001 seconds went by.
		if (now / 1000 - currentTime / 1000 >= 10) {
			startService(ValidateUtils.sycTime(this, currentTime / 1000, now / 1000, "speak", userid, ticket,
					Constants.STUDY_RECORD_HAVE));
		}
		// Pausing here keeps the shared player from playing on after leaving the screen.
		AudioWife.getInstance().pause();
		super.onPause();
	}
}
