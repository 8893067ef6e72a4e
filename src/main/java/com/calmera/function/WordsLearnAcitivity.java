/*
 * Runs one flashcard step for a book. initword walks every CalmeraStudy class of the book and
 * user, adds up the total and remembered word counts (rightTimes > 0), and picks a random
 * candidate per class; the pick from the last class that succeeds is the one left on screen. The
 * two answer buttons turn the user's response into a state code, which they pass to
 * WordsDetailAcitivity together with the word, the counts and the class. onResume and onPause log
 * learning time in the same way as the list screen, but sync any span longer than six seconds.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraStudy;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.util.AudioWife;
import com.bribera.util.BaseActivity;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;

public class WordsLearnAcitivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tvWord;
	private TextView tvExp;
	private ImageButton imlaba;
	private ImageButton imbReturn;
	private TextView actionbartext;
	private Button btnKnow;// 认识
	private Button btndotKnow;// 不认识
	private TextView allRember;
	private ProgressBar pbAllRember;
	/**
	 * The current card; it stays an empty CalmeraWord when no class yields a pick.
	 */
	private CalmeraWord word;
	/**
	 * Running totals over all classes of the book, filled by initword and shown as "rember/all".
	 */
	private int all;
	private int rember;
	/**
	 * 0 means not yet answered, 2 means the meaning was revealed after "don't know", 1 means still
	 * not recalled after the reveal, and 3 means known without any reveal.
	 */
	private int state;
	private String userid;
	private String bookid;
	private String packageid;
	private List<CalmeraStudy> list;
	private MediaPlayer mediaPlayer;
	/**
	 * Only the word's local voice path is played here; the network voice is never used.
	 */
	private String mp3url;
	private Long currentTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn_main);
		bookid = getIntent().getStringExtra("bookid");
		packageid = getIntent().getStringExtra("packageid");
		// Replaced in initword by the first CalmeraUserInfo row when one exists.
		userid=ValidateUtils.getUserid(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();

	}
	boolean isPaused = false;
	boolean isChanging = false;

	public void init() {
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		actionbartext = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.ancionbartext);
		actionbartext.setText("单词记忆");
		imbReturn = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.imbtn_return);
		imbReturn.setOnClickListener(this);

		btnKnow = (Button) findViewById(R.id.btn_know);
		btndotKnow = (Button) findViewById(R.id.btn_dtknow);
		btndotKnow.setOnClickListener(this);
		btnKnow.setOnClickListener(this);
		tvWord = (TextView) findViewById(R.id.tv_bigwords);

		tvExp = (TextView) findViewById(R.id.tv_exp);

		imlaba = (ImageButton) findViewById(R.id.im_laba);

		imlaba.setOnClickListener(this);

		allRember = (TextView) findViewById(R.id.tv_all_rember);
		// initword must run after tvWord and tvExp are found, because it writes them, and before
		// the counter and progress bar read all and rember.
		initword();
		allRember.setText(rember + "/" + all);
		pbAllRember = (ProgressBar) findViewById(R.id.pb_all_rember);
		// Integer percentage: 7 remembered out of 30 gives 700 / 30 = 23; the check keeps an empty
		// book at 0 instead of dividing by zero.
		pbAllRember.setProgress(all == 0 ? 0 : rember * 100 / all);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_laba:
			mediaPlayer = ValidateUtils.mediaPlayer;// the player playUrl started
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				return;
			} else if (mp3url  != null
					&& !mp3url.equals("")) {
				ValidateUtils.playUrl(mp3url, word.getWordname(),this,userid);
			}

			break;
		case R.id.btn_know:
			// A word answered as known after the reveal keeps state 2; only an untouched card
			// becomes 3.
			if (state == 0) {
				state = 3;
			}

			Intent intent = new Intent(WordsLearnAcitivity.this,
					WordsDetailAcitivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("word", word.getWordname());
			bundle.putString("bookid", bookid);
			bundle.putInt("state", state);
			bundle.putString("packageid", packageid);
			bundle.putString("remember", "yes");
			// This second put replaces the "yes" under the same key, so the detail screen receives
			// the incremented count as text, for example "8" when 7 are remembered.
			bundle.putString("remember", rember + 1 + "");

			bundle.putString("all", all + "");
			bundle.putString("classid", word.getClassid());
			intent.putExtras(bundle);
			startActivity(intent);

			break;

		case R.id.btn_dtknow:
			// The first press only reveals the example sentence and relabels both buttons; a
			// second press takes the else branch.
			if (tvExp.getVisibility() == View.GONE) {
				btndotKnow.setText("依然没想起来");
				btnKnow.setText("我想起来了");
				tvExp.setVisibility(View.VISIBLE);
				state = 2;
				break;

			} else {
				Intent intent1 = new Intent(WordsLearnAcitivity.this,
						WordsDetailAcitivity.class);
				state = 1;
				Bundle bundle1 = new Bundle();
				bundle1.putString("word", word.getWordname());
				bundle1.putString("remember", "no");
				bundle1.putInt("state", state);
				bundle1.putString("bookid", bookid);
				bundle1.putString("packageid", packageid);
				// Progress goes out under a combined key as "rember/all", for example "7/30".
				bundle1.putString("remember#all", rember + "/" + all);
				bundle1.putString("classid", word.getClassid());

				intent1.putExtras(bundle1);
				startActivity(intent1);

				break;

			}
		// Reopens the word list for the same book and package, clearing the activities above it if
		// it is already in the task.
		case R.id.imbtn_return:
			Intent intent2 = new Intent(WordsLearnAcitivity.this,
					WordsInfoActvity.class);
			intent2.putExtra("bookid", bookid);
			intent2.putExtra("packageid", packageid);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			break;

		}

	}

	/**
	 * Resets state and the counters on each call; any failure inside one class is swallowed, so
	 * the remaining classes still run.
	 */
	public void initword() {
		state = 0;
		word = new CalmeraWord();

		DbUtils db = DbUtils.create(WordsLearnAcitivity.this);
		try {
			list = db.findAll(Selector.from(CalmeraStudy.class)
					.where("bookid", "=", bookid).and("userid", "=", userid));
		
		} catch (DbException e) {
			e.printStackTrace();
		}
		all = 0;
		rember = 0;
		// All queries splice userid and classid in without quotes, and each class repeats the
		// CalmeraUserInfo lookup.
		for (int i = 0; i < list.size(); i++) {
			CalmeraStudy study = list.get(i);
			String classid = study.getClassid();
			try {
				CalmeraUserInfo userInfo = db.findFirst(Selector
						.from(CalmeraUserInfo.class));
				if (userInfo != null) {
					userid = userInfo.getUserid();
				}
				String allSql = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where m.userid = "
						+ userid + " and w.classid = " + classid;
				List<CalmeraWord> allWord = ValidateUtils
						.getWordListBySql(db, allSql);
				if (allWord != null) {
					all += allWord.size();
				}
				String rememberedSql = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where m.rightTimes > 0 and m.userid = "
						+ userid + " and w.classid = " + classid;
				List<CalmeraWord> rememberedWords = ValidateUtils
						.getWordListBySql(db, rememberedSql);
				if (rememberedWords != null) {
					rember += rememberedWords.size();
				}

				List<CalmeraWord> candidates;

				// once every word is remembered, pick from all words of the class
				if (all == rember) {
					String sqlInfo = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where  m.userid = "
							+ userid + " and w.classid = " + classid;
					candidates = ValidateUtils.getWordListBySql(db, sqlInfo);
				} else {
					String sqlInfo = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where m.rightTimes = 0 and m.userid = "
							+ userid + " and w.classid = " + classid;
					candidates = ValidateUtils.getWordListBySql(db, sqlInfo);
				}

				if (candidates != null) {
					int s = candidates.size();

					Random random = new Random();
					// nextInt(0) throws IllegalArgumentException for an empty candidate list; the
					// empty catch then skips this class and keeps the previous pick.
					int num = random.nextInt(s);
					word = candidates.get(num);
					tvWord.setText(word.getWordname());
					String exp = word.getSentence();
					if (exp.toLowerCase().equals("march")||exp.toLowerCase().equals("couch")||exp.toLowerCase().equals("suppose")||exp.toLowerCase().equals("switch")||exp.toLowerCase().equals("workaholic")) {
						System.out.println("fdsfds");
					}
					if (exp.equals("")) {
						tvExp.setText("该单词还没有例句，请见谅");
					} else {

						SpannableStringBuilder style = new SpannableStringBuilder(
								exp);
						int start = exp.toLowerCase().indexOf(
								word.getWordname());
						int end = word.getWordname().length();

						if (start != -1) {
							style.setSpan(new ForegroundColorSpan(Color.rgb(5,
									165, 217)), start, start + end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							tvExp.setText(style);
						} else {// the sentence holds another form of the word
							tvExp.setText(exp);
						}
					}
					// Set only when a pick succeeds, so the speaker button plays the word now on
					// screen.
					mp3url = word.getLocalvoice();
				}

			} catch (Exception e) {
			}

		}

	}
	@Override
	protected void onResume() {
		// Start of the visible period in milliseconds; onPause subtracts it.
		currentTime = System.currentTimeMillis();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Long endTime = System.currentTimeMillis();
		Long durationSeconds=(endTime-currentTime)/1000;
		SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd"); 				 
		java.util.Date date= new java.sql.Date(endTime); 
		String datesteing=formatter.format(date);
		System.out.println(formatter.format(date));
		
		CalmeraLearnTime lt=new CalmeraLearnTime();
		lt.setUserid(userid);
		lt.setDate(datesteing);
		lt.setMin(durationSeconds);
		lt.setStartTime(currentTime/1000);
		lt.setEndTime(endTime/1000);
		lt.setType("word");
		DbUtils dbUtils = DbUtils.create(this);
		
		try {
			dbUtils.saveBindingId(lt);
		
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Both ends are truncated to seconds; for example, 1000.9 s to 1007.1 s gives 7 > 6, so
		// the sync service starts.
		if ((endTime/1000)-(currentTime/1000)>6) {
			Intent intent = ValidateUtils.sycTime(this, currentTime/1000, endTime/1000, "word", userid,
					ValidateUtils.getTicket(this), Constants.STUDY_RECORD_HAVE);
			 startService(intent);
		}
		AudioWife.getInstance().pause();
		
		super.onPause();
	}
}
