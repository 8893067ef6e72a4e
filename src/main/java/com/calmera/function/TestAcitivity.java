/*
 * Runs a multiple-choice test for one class: onCreate reads the class's question file into
 * practiceManagerList, and reset fills in the question text and up to four flip cards whose backs
 * already say right or wrong. Flipping a card plays a sound and records a wrong pick in
 * onFlipStart. onFlipEnd then scores it, and for every question but the last it waits for the
 * sound in run() and rebuilds the screen through the handler and refresh(). After the last
 * question the score is saved locally and sent through SycStudyRecordService, and ScoreActivity
 * opens with the score and the missed questions. onResume and onPause add the time spent on this
 * screen to a record kept per type and per day.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraAnswer;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraPickAnswer;
import com.bribera.domain.CalmeraPracticeManager;
import com.bribera.util.BaseActivity;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.calmera.service.SycStudyRecordService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.simplealertdialog.SimpleAlertDialog;
import com.lorririx.fliplayout.lib.FlipLayout;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 练习每个单元的练习题的测试界面
 */
public class TestAcitivity extends BaseActivity implements
		FlipLayout.OnFlipListener, SimpleAlertDialog.OnClickListener, View.OnClickListener {
	private ActionBar actionBar;
	private RelativeLayout rlColor;
	private ImageButton imbReturn;
	/**
	 * These come from the intent extras in onCreate; type chooses the bar colour, the question
	 * file folder and the screen that the return button and the back key open.
	 */
	private String classid;
	private String packageid;
	private String bookid;
	private String classname;
	private String type;


	private FlipLayout flipLayout1;
	private FlipLayout flipLayout2;
	private FlipLayout flipLayout3;
	private FlipLayout flipLayout4;

	/**
	 * Questions in file order. onCreate does not reset current, so refresh() shows whichever
	 * question current already points to.
	 */
	private List<CalmeraPracticeManager> practiceManagerList;
	private CalmeraPracticeManager practiceManager;
	private String num;
	/**
	 * pick and review grow together by one entry per wrong answer, so pick.get(i) is the letter
	 * chosen for review.get(i); correct answers add to neither list.
	 */
	private List<String> pick = new ArrayList<String>();
	private List<CalmeraPracticeManager> review = new ArrayList<CalmeraPracticeManager>();
	private CalmeraPickAnswer pickanswer;

	private TextView title;
	private TextView count;

	/**
	 * Index of the question on screen, from 0 to total - 1.
	 */
	private int current = 0;
	/**
	 * Sum of the points for correct answers so far; with the last question's remainder it reaches
	 * exactly 100 when every answer is right.
	 */
	private int totalscore = 0;
	private int total;
	/**
	 * Points per question; onFlipEnd replaces it for the last question only.
	 */
	private int everypuzzle;

	private MediaPlayer mMediaPlayer = null;
	/**
	 * Holds the onResume time in milliseconds until onPause turns it into elapsed seconds.
	 */
	private Long currentTime;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_test);

		// getExtras() must return a bundle and type must be present, since type.equals is called
		// on it below; refresh() passes through here again with the same intent.
		classid = getIntent().getExtras().getString("classid");
		packageid = getIntent().getExtras().getString("packageid");
		bookid = getIntent().getExtras().getString("bookid");
		classname = getIntent().getExtras().getString("classname");
		type = getIntent().getExtras().getString("type");

		practiceManagerList = new ArrayList<CalmeraPracticeManager>();
		pickanswer = new CalmeraPickAnswer();

		title = (TextView) findViewById(R.id.tv_test_qus);
		count = (TextView) findViewById(R.id.tv_test_count);
		flipLayout1 = (FlipLayout) findViewById(R.id.flipLayout1);
		flipLayout2 = (FlipLayout) findViewById(R.id.flipLayout2);
		flipLayout3 = (FlipLayout) findViewById(R.id.flipLayout3);
		flipLayout4 = (FlipLayout) findViewById(R.id.flipLayout4);

		flipLayout1.setOnFlipListener(this);
		flipLayout2.setOnFlipListener(this);
		flipLayout3.setOnFlipListener(this);
		flipLayout4.setOnFlipListener(this);

		title.setTextColor(Color.rgb(26, 108, 132));

		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listen_actionbar_layout);

		View view = getActionBar().getCustomView();

		rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);

		ImageButton imbAdd = (ImageButton) view.findViewById(R.id.imb_addbook);
		imbAdd.setVisibility(View.GONE);
		ImageView image = (ImageView) view.findViewById(R.id.imageView1);
		image.setVisibility(View.GONE);
		TextView tvTitle = (TextView) view.findViewById(R.id.ancionbartext);

		// The speak type gets only its colour and keeps the layout's own title text; any other
		// type changes neither.
		if (type.equals(Constants.CALMERA_TYPE_LISTEN)) {
			rlColor.setBackgroundResource(R.color.green);
			tvTitle.setText("听力>Test");
		} else if (type.equals(Constants.CALMERA_TYPE_READ)) {
			rlColor.setBackgroundResource(R.color.blue);
			tvTitle.setText("阅读>Test");
		} else if (type.equals(Constants.CALMERA_TYPE_SPEAK)) {
			rlColor.setBackgroundResource(R.color.orange);
		}

		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);

		// The path is LOCAL_START + type + "/" + classid + LOCAL_JSON2. Each array entry needs
		// num, que, type and an ans object with a, b, type and right, plus c when num is "3" and c
		// and d when num is "4".
		String stringjson1 = ValidateUtils.readFromFile(this,
				Constants.LOCAL_START + type + "/" + classid + Constants.LOCAL_JSON2);
		// get throws JSONException on a missing key, which ends the loop; the questions added
		// before that entry stay in the list.
		try {
			JSONArray qusArray = new JSONArray(stringjson1);
			for (int i = 0; i < qusArray.length(); i++) {

				JSONObject object = (JSONObject) qusArray.get(i);
				practiceManager = new CalmeraPracticeManager();

				num = (String) object.get("num");

				practiceManager.setQue((String) object.get("que"));
				practiceManager.setNum(num);
				practiceManager.setType((String) object.get("type"));

				JSONObject object2 = (JSONObject) object.get("ans");
				CalmeraAnswer answer = new CalmeraAnswer();
				answer.setA((String) object2.get("a"));
				answer.setB((String) object2.get("b"));
				// Any num other than "3" or "4" reads only a and b, so c and d stay unset.
				if (num.equals("3")) {
					answer.setC((String) object2.get("c"));
				} else if (num.equals("4")) {
					answer.setC((String) object2.get("c"));
					answer.setD((String) object2.get("d"));
				}
				answer.setType((String) object2.get("type"));
				answer.setRight((String) object2.get("right"));
				practiceManager.setAsw(answer);
				practiceManagerList.add(practiceManager);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		total = practiceManagerList.size();
		// An empty, missing or unparsable question file leaves no question: the screen says so
		// and closes.
		if (total == 0) {
			Toast.makeText(this, "本课暂无练习题", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Integer division, so each question is worth 100 / total rounded down: with 3 questions
		// each is worth 33. The last question carries the remainder (onFlipEnd), so a full score
		// is 100.
		everypuzzle = 100 / total;

		// On the first create this shows question 0; on refresh() it shows the index that
		// onFlipEnd has already advanced.
		reset(current);
	}

	@Override
	protected void onResume() {
		currentTime = System.currentTimeMillis();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Long endTime = System.currentTimeMillis();
		// Elapsed whole seconds, truncated: a visit of 95,400 ms adds 95. From here currentTime
		// holds seconds, so onResume must set it again before the next onPause.
		currentTime = (endTime - currentTime) / 1000;

		// The day key holds only the month and the day, two digits each.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
		Date date = new Date(endTime);
		String datesteing = formatter.format(date);
		System.out.println(formatter.format(date));

		CalmeraLearnTime lt = new CalmeraLearnTime();
		lt.setDate(datesteing);
		lt.setMin(currentTime);
		lt.setType(type);

		DbUtils db = DbUtils.create(this);
		try {
			// There is one row per type and day: an existing row gets this visit's seconds added,
			// otherwise the new row lt is saved.
			CalmeraLearnTime entity = db.findFirst(Selector.from(
					CalmeraLearnTime.class).where("type", "=", type).and("date",
					"=", datesteing));
			if (entity != null) {
				entity.setMin(entity.getMin() + currentTime);
				db.update(entity);
			} else {
				db.saveBindingId(lt);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	// 测试界面初始
	public void reset(int current) {
		// Re-enables all four cards, which onFlipStart disables while a card is turning.
		flipLayout1.setClickable(true);
		flipLayout2.setClickable(true);
		flipLayout3.setClickable(true);
		flipLayout4.setClickable(true);

		// num "3" shows the third card and "4" shows the third and fourth; other values change no
		// visibility here.
		String qusnum = practiceManagerList.get(current).getNum();

		if (qusnum.equals("3")) {
			flipLayout3.setVisibility(View.VISIBLE);
		} else if (qusnum.equals("4")) {
			flipLayout3.setVisibility(View.VISIBLE);
			flipLayout4.setVisibility(View.VISIBLE);
		}

		title.setText(practiceManagerList.get(current).getQue());
		// Each card's front shows one option, and its back is set up in advance as right or wrong
		// by comparing its letter with right. Flipping a card therefore reveals the verdict
		// without further checks.
		TextView testfront1 = (TextView) flipLayout1.getFrontView();
		testfront1.setText(practiceManagerList.get(current).getAsw().getA());
		TextView testback1 = (TextView) flipLayout1.getBackView();
		if (practiceManagerList.get(current).getAsw().getRight().equals("a")) {
			testback1.setBackgroundResource(R.drawable.border_right);
			testback1.setText("you are right");
			testback1.setPadding(16, 16, 16, 16);
			testback1.setTextSize(15);
		} else {
			testback1.setBackgroundResource(R.drawable.border_wrong);
			testback1.setText("wrong");
			testback1.setPadding(16, 16, 16, 16);
			testback1.setTextSize(15);
		}

		TextView testfront2 = (TextView) flipLayout2.getFrontView();
		testfront2.setText(practiceManagerList.get(current).getAsw().getB());
		TextView testback2 = (TextView) flipLayout2.getBackView();
		if (practiceManagerList.get(current).getAsw().getRight().equals("b")) {
			testback2.setBackgroundResource(R.drawable.border_right);
			testback2.setText("you are right");
			testback2.setPadding(16, 16, 16, 16);
			testback2.setTextSize(15);

		} else {
			testback2.setBackgroundResource(R.drawable.border_wrong);
			testback2.setText("wrong");
			testback2.setPadding(16, 16, 16, 16);
			testback2.setTextSize(15);
		}

		TextView testfront3 = (TextView) flipLayout3.getFrontView();
		testfront3.setText(practiceManagerList.get(current).getAsw().getC());
		TextView testback3 = (TextView) flipLayout3.getBackView();
		if (practiceManagerList.get(current).getAsw().getRight().equals("c")) {
			testback3.setBackgroundResource(R.drawable.border_right);
			testback3.setText("you are right");
			testback3.setPadding(16, 16, 16, 16);
			testback3.setTextSize(15);
		} else {
			testback3.setBackgroundResource(R.drawable.border_wrong);
			testback3.setText("wrong");
			testback3.setPadding(16, 16, 16, 16);
			testback3.setTextSize(15);
		}

		TextView testfront4 = (TextView) flipLayout4.getFrontView();
		testfront4.setText(practiceManagerList.get(current).getAsw().getD());
		TextView testback4 = (TextView) flipLayout4.getBackView();

		if (practiceManagerList.get(current).getAsw().getRight().equals("d")) {
			testback4.setBackgroundResource(R.drawable.border_right);
			testback4.setText("you are right");
			testback4.setPadding(16, 16, 16, 16);
			testback4.setTextSize(15);
		} else {
			testback4.setBackgroundResource(R.drawable.border_wrong);
			testback4.setText("wrong");
			testback4.setPadding(16, 16, 16, 16);
			testback4.setTextSize(15);
		}
		// The counter shows current + 1 out of the list size, so the first question reads 1.
		count.setText("第 " + (current + 1) + " 题 / 共 " + practiceManagerList.size()
				+ " 题");

	}

	/**
	 * Re-runs onCreate with no saved state: the layout, the action bar and the question list are
	 * rebuilt from the file, everypuzzle is recomputed, and reset(current) shows the question at
	 * the kept index. onCreate leaves totalscore, pick and review unchanged.
	 */
	public void refresh() {
		onCreate(null);
	}

	// message处理
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				refresh();
				break;
			case 1:
				// pickanswer is filled here and read back below, so the extras carry the same
				// lists as the pick and review fields.
				pickanswer.setPick(pick);
				pickanswer.setReview(review);
				Intent intent = new Intent(TestAcitivity.this,
						ScoreActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", type);
				mBundle.putString("classid", classid);
				mBundle.putString("bookid", bookid);
				mBundle.putString("classname", classname);
				mBundle.putString("packageid", packageid);
				mBundle.putInt("score", totalscore);
				intent.putExtras(mBundle);
				intent.putExtra("reviewlist", (Serializable) pickanswer
						.getReview());
				intent.putExtra("picklist", (Serializable) pickanswer.getPick());
				startActivity(intent);

				break;
			}
		}
	};

	@Override
	public void onClick(FlipLayout view) {

	}

	/**
	 * Locks all cards so that only one answer is taken, and plays the right or wrong sound for the
	 * flipped card. On a wrong answer it appends the question to review and the chosen letter to
	 * pick. Both branches below do the same for their case, and no points are given here.
	 */
	@Override
	public void onFlipStart(FlipLayout v) {
		flipLayout1.setClickable(false);
		flipLayout2.setClickable(false);
		flipLayout3.setClickable(false);
		flipLayout4.setClickable(false);

		// 不是最后一道题
		if ((current + 1) < total) {
			// 选择哪个答案
			switch (v.getId()) {
			// Card ids map to the letters a to d, and each is compared with the right field of the
			// question at current.
			case R.id.flipLayout1:// 第一个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("a")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("a"));
				}
				break;
			case R.id.flipLayout2:// 第二个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("b")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("b"));
				}
				break;
			case R.id.flipLayout3:// 第三个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("c")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("c"));
				}
				break;
			case R.id.flipLayout4:// 第四个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("d")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("d"));
				}
				break;
			}

		} else if ((current + 1) == total) {
			// 最后一道题，选择哪个答案
			switch (v.getId()) {
			case R.id.flipLayout1:// 第一个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("a")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("a"));
				}
				break;
			case R.id.flipLayout2:// 第二个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("b")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("b"));
				}
				break;
			case R.id.flipLayout3:// 第三个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("c")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("c"));
				}
				break;
			case R.id.flipLayout4:// 第四个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("d")) {
					// 正确答案声音
					rightMusic();
				} else {
					// 错误答案声音
					wrongMusic();
					review.add(practiceManagerList.get(current));
					pick.add(new String("d"));
				}
				break;
			}
		}
	}

	/**
	 * Gives points when the flipped card's letter matches right. current is increased first, so
	 * current - 1 is the question just answered; run() then waits for the sound, and the handler
	 * redraws the next question.
	 */
	@Override
	public void onFlipEnd(FlipLayout v) {
		if ((current + 1) < total) {
			// 进入下一题，计分按刚答完的上一题
			current += 1;
			switch (v.getId()) {
			case R.id.flipLayout1:
				if (practiceManagerList.get((current - 1)).getAsw().getRight()
						.equals("a")) {
					totalscore = totalscore + everypuzzle;
				}
				run();
				break;
			case R.id.flipLayout2:
				if (practiceManagerList.get((current - 1)).getAsw().getRight()
						.equals("b")) {
					totalscore = totalscore + everypuzzle;
				}
				run();
				break;
			case R.id.flipLayout3:
				if (practiceManagerList.get((current - 1)).getAsw().getRight()
						.equals("c")) {
					totalscore = totalscore + everypuzzle;
				}
				run();
				break;
			case R.id.flipLayout4:
				if (practiceManagerList.get((current - 1)).getAsw().getRight()
						.equals("d")) {
					totalscore = totalscore + everypuzzle;
				}
				run();
				break;
			}
		} else if ((current + 1) == total) {
			// The last question is worth the rest of 100, e.g. 34 after two of 33.
			everypuzzle = 100 - everypuzzle * (total - 1);
			// 选择哪个答案
			switch (v.getId()) {
			case R.id.flipLayout1:// 第一个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("a")) {
					totalscore = totalscore + everypuzzle;
				}
				saveScore(totalscore);
				break;
			case R.id.flipLayout2:// 第二个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("b")) {
					totalscore = totalscore + everypuzzle;
				}
				saveScore(totalscore);
				break;
			case R.id.flipLayout3:// 第三个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("c")) {
					totalscore = totalscore + everypuzzle;
				}
				saveScore(totalscore);
				break;
			case R.id.flipLayout4:// 第四个答案
				if (practiceManagerList.get(current).getAsw().getRight()
						.equals("d")) {
					totalscore = totalscore + everypuzzle;
				}
				saveScore(totalscore);
				break;
			}
			// Sent after saveScore, so the score passed to ScoreActivity includes the last
			// question.
			Message msg = new Message();
			msg.what = 1;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * 做错题的声音
	 */
	public void wrongMusic() {
		// Plays wrong.wav from the assets through a new MediaPlayer. If opening or preparing
		// fails, the error is printed and no sound plays, but mMediaPlayer still holds the new
		// player.
		AssetManager assetManager = getAssets();
		// The previous answer's player is released before a new one is made.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor fileDescriptor = assetManager
					.openFd("wrong.wav");
			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// The asset descriptor may be closed as soon as setDataSource returns.
			fileDescriptor.close();
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 做对题的声音
	 */
	public void rightMusic() {
		// Works the same way as wrongMusic, but with right.wav.
		AssetManager assetManager = getAssets();
		// The previous answer's player is released before a new one is made.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor fileDescriptor = assetManager
					.openFd("right.wav");
			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			fileDescriptor.close();
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 等做题声音播放结束后刷新题目
	 */
	public void run() {
		// Polls isPlaying on the calling thread until the sound has finished, then posts message
		// 0. It relies on mMediaPlayer having been set by the sound call in onFlipStart.
		boolean go = true;
		while (go) {
			if (!mMediaPlayer.isPlaying()) {
				go = false;
			}
		}
		Message msg = new Message();
		msg.what = 0;
		myHandler.sendMessage(msg);
	}

	/**
	 * 保存做题成绩
	 */
	public void saveScore(int score) {
		DbUtils db;
		try {
			// The class row and the upload both use the user id stored for this context.
			db = DbUtils.create(this);
			String userid = ValidateUtils.getUserid(this);
			// The class row is matched by bookid, classid and the current user. Only its score and
			// state columns are written, and with no matching row the local update is skipped but
			// the record is still sent.
			CalmeraClassManager entity = db.findFirst(Selector.from(
					CalmeraClassManager.class).where("bookid", "=", bookid)
					.and("classid", "=", classid).and("userid", "=", userid));
			if (entity != null) {
				entity.setScore(score + "");
				entity.setState(Constants.CALMERA_CLASS_STATE_LEARENED);
				db.update(entity, "score", "state");
			}
			
			// 整合发送给server的json数据
			// The payload nests as {record: {classrecord: [ {bookid, classid, status, score} ]},
			// userid, ticket, lasttime, flag_up}, with the score as a string.
			JSONObject studyObject = new JSONObject();
			JSONObject SynObject = new JSONObject();
			JSONArray classrecordArray = new JSONArray();
			JSONObject classObject = new JSONObject();
			try {
				classObject.put("bookid", bookid);
				classObject.put("classid", classid);
				classObject.put("status",Constants.CALMERA_CLASS_STATE_LEARENED);
				classObject.put("score", score + "");
				classrecordArray.put(classObject);
				SynObject.put("classrecord", classrecordArray);
				studyObject.put("record", SynObject);
				studyObject.put("userid", userid);
				studyObject.put("ticket", ValidateUtils.getTicket(this));
				studyObject.put("lasttime",
						ValidateUtils.getLastSycTime(this, userid));
				studyObject.put("flag_up", Constants.STUDY_RECORD_HAVE);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 交给同步服务上传得分等信息
			Intent intent = new Intent(this, SycStudyRecordService.class);
			Bundle bundle = new Bundle();
			bundle.putString("category", Constants.STUDY_RECORD_CATORY_TIME);
			bundle.putString("record", studyObject.toString());
			intent.putExtras(bundle);
			startService(intent);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 确定按钮触发事件
	 */
	@Override
	public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		// type "2", "1" and "3" lead to the listening, reading and speaking screens, each with the
		// class extras. With CLEAR_TOP, an instance of that screen already on the stack is brought
		// to the top, and the activities above it, this one included, are closed.
		Intent itent = null;
		if ("2".equals(type)) {
			itent = new Intent(this, ListenActivity.class);
		} else if ("1".equals(type)) {
			itent = new Intent(this, ReadAcitivity.class);
		} else if ("3".equals(type)) {
			itent = new Intent(this, SpeakAcitivity.class);
		}
		Bundle mBundle = new Bundle();
		mBundle.putString("type", type);
		mBundle.putString("classid", classid);
		mBundle.putString("bookid", bookid);
		mBundle.putString("packageid", packageid);
		itent.putExtras(mBundle);
		itent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(itent);
	}

	/*
	 * 取消按钮触发事件
	 */
	@Override
	public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		// Restarts the test from the first question with a zero score and no mistakes.
		totalscore = 0;
		current = 0;
		pick = new ArrayList<String>();
		review = new ArrayList<CalmeraPracticeManager>();
		// refresh() then shows question 0, because current was reset first.
		refresh();
	}

	@Override
	public void onClick(View v) {
		// The return button does what onKeyDown does for back: it opens the matching screen for
		// type "2", "1" or "3", and for any other type it only finishes this screen.
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent intent = new Intent();
			if (type.equals("2")) {
				intent = new Intent(this, ListenActivity.class);
			} else if (type.equals("1")) {
				intent = new Intent(this, ReadAcitivity.class);
			} else if (type.equals("3")) {
				intent = new Intent(this, SpeakAcitivity.class);
			} else {
				finish();
				break;
			}
			Bundle mBundle = new Bundle();
			mBundle.putString("type", type);
			mBundle.putString("classid", classid);
			mBundle.putString("bookid", bookid);
			mBundle.putString("packageid", packageid);
			intent.putExtras(mBundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the same screens as the return button. Other keys do nothing, and every key
		// returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			if (type.equals("2")) {
				intent = new Intent(this, ListenActivity.class);
			} else if (type.equals("1")) {
				intent = new Intent(this, ReadAcitivity.class);
			} else if (type.equals("3")) {
				intent = new Intent(this, SpeakAcitivity.class);
			} else {
				finish();
				return false;
			}
			Bundle mBundle = new Bundle();
			mBundle.putString("type", type);
			mBundle.putString("classid", classid);
			mBundle.putString("bookid", bookid);
			mBundle.putString("packageid", packageid);
			intent.putExtras(mBundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return false;
	}

}
