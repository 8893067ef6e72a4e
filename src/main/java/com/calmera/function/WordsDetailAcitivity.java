/*
 * Shows the detail screen for the word named by the "word" extra and keeps its per-user learning
 * record up to date. onCreate calls init(), which loads the word row and the user's
 * CalmeraWordManager row through getword() and fills the views. onCreate then adds one to the
 * wrong, prompt or right counter chosen by the "state" extra and starts a sync service. onClick
 * handles navigation, pronunciation and the new-word-book toggle. onResume stores a start time
 * that onPause turns into a saved CalmeraLearnTime row and, for visits longer than six seconds, a
 * time-sync service.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.AudioWife;
import com.bribera.util.BaseActivity;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Serves as the click listener for all four buttons that init() registers, so onClick tells them
 * apart by view id.
 */
public class WordsDetailAcitivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn_words);
		// Every extra except state is read from getExtras(), so the starting intent must carry a
		// bundle; rem and remString both receive the "remember" extra.
		wordstring = getIntent().getExtras().getString("word");
		wordtype = getIntent().getExtras().getString("wordtype");
		bookid = getIntent().getExtras().getString("bookid");
		packageid = getIntent().getExtras().getString("packageid");
		rem = getIntent().getExtras().getString("remember");
		remString = getIntent().getExtras().getString("remember");
		allString = getIntent().getExtras().getString("all");

		// A missing "state" extra defaults to 1, so the word is counted as a wrong answer by the
		// switch below.
		state = getIntent().getIntExtra("state", 1);
		classid = getIntent().getExtras().getString("classid");
		
		// The ticket goes into every sync intent built in this class, in onCreate, onClick and
		// onPause.
		ticket=ValidateUtils.getTicket(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// init() has to run first: it loads word and wordManager through getword() and binds
		// imbNext, both of which are used below. A word with no stored row closes the screen instead.
		init();
		if (word == null) {
			return;
		}
		// A screen opened with a wordtype hides the next button, even though onClick still has a
		// wordtype branch for it.
		if (wordtype != null && !wordtype.equals("")) {
			imbNext.setVisibility(View.INVISIBLE);
		}
		DbUtils db = DbUtils.create(this);
		try {
			// userid comes from the first CalmeraUserInfo row; if the table is empty it keeps the
			// value init() left.
			CalmeraUserInfo userInfo = db.findFirst(Selector.from(CalmeraUserInfo.class));
			if (userInfo != null) {
				userid=userInfo.getUserid();
			}
			CalmeraWordManager wordRecord = db.findFirst(Selector.from(CalmeraWordManager.class)
					.where("wordname", "=", word.getWordname()).and("userid","=", userid));
			if (wordRecord != null) {
				// States 1, 2 and 3 raise the wrong, prompt and right counts; for example state 3
				// with rightTimes 4 stores 5. Any other state still updates and syncs the
				// unchanged record.
				switch (state) {
				case 1:
					wordRecord.setWorongTimes(wordRecord.getWorongTimes() +1);
					break;
				case 2:
					wordRecord.setPromptTimes(wordRecord.getPromptTimes() +1);
					break;
				case 3:
					wordRecord.setRightTimes(wordRecord.getRightTimes() +1);
					break;

				default:
					break;
				}
				db.update(wordRecord);
				// The record is only synced when a row for this word and user exists.
				Intent  intent=ValidateUtils.sycWordRecord(this, wordRecord, userid, ticket, Constants.STUDY_RECORD_HAVE);
			
				startService(intent);
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	boolean isPaused = false;
	boolean isChanging = false;
	boolean ly;
	private TextView tvCn, tvEn, tvExp, tvExchange, tvAm, tvamphon, tvRem,
			actionbartext;
	private ImageButton imbLaba, imbNext, imbNewBook, imbReturn;
	/**
	 * Holds whatever player ValidateUtils.playUrl last left in its static field, so a second tap
	 * can stop it.
	 */
	private MediaPlayer mediaPlayer;
	private int state;
	private TextView tv8;

	/**
	 * Must run before any view field is used. It calls getword() and finishes the activity when
	 * the word has no row; otherwise it binds the action bar and body views and fills them from
	 * word and wordManager.
	 */
	public void init() {
		getword();
		if (word == null) {// the word has no stored row
			Toast.makeText(this, "您要查找的词不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		actionbartext = (TextView) getActionBar().getCustomView().findViewById(
				R.id.ancionbartext);
		actionbartext.setText("单词详情");
		imbReturn = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		imbLaba = (ImageButton) findViewById(R.id.ib_laba);
		imbLaba.setOnClickListener(this);

		imbNext = (ImageButton) findViewById(R.id.ib_next);
		imbNext.setOnClickListener(this);

		imbNewBook = (ImageButton) findViewById(R.id.imageButton1);
		imbNewBook.setOnClickListener(this);

		tvCn = (TextView) findViewById(R.id.tv_fanyi);
		tvEn = (TextView) findViewById(R.id.tv_en);

		tvExp = (TextView) findViewById(R.id.tv_liju);

		tvExchange = (TextView) findViewById(R.id.tv_exchangee);
		tvamphon = (TextView) findViewById(R.id.tv_phon);

		tvAm = (TextView) findViewById(R.id.tv_pnam);
		tvRem = (TextView) findViewById(R.id.tv_rem);
		// Shows progress as "remember/all", e.g. "3/20"; when either extra is missing the text is
		// cleared rather than showing "null".
		tvRem.setText(remString + "/" + allString);
		if (remString == null || allString == null) {
			tvRem.setText("");
		}
		tvamphon.setText("英 【" + word.getPhen() + "】  ");
		tvAm.setText("美 【" + word.getPham() + "】");
		// 变形
		StringBuilder exchageBuilder = new StringBuilder();
		// Non-empty inflections are joined with a space before each label, so a word with only
		// worder and wordest starts with a space; with none, a placeholder is shown.
		if (word.getWorddone() != null && !word.getWorddone().equals("")) {
			exchageBuilder.append("完成式：" + word.getWorddone());
		}
		if (word.getWorder() != null && !word.getWorder().equals("")) {
			exchageBuilder.append(" " + "比较级：" + word.getWorder());
		}
		if (word.getWordest() != null && !word.getWordest().equals("")) {
			exchageBuilder.append(" " + "最高级：" + word.getWordest());
		}
		if (word.getWording() != null && !word.getWording().equals("")) {
			exchageBuilder.append(" " + "进行式：" + word.getWording());
		}
		if (word.getWordpast() != null && !word.getWordpast().equals("")) {
			exchageBuilder.append(" " + "过去式：" + word.getWordpast());
		}
		if (exchageBuilder.toString().equals("")) {
			exchageBuilder.append("词库完善中。。");
		}

		tvExchange.setText(exchageBuilder.toString());

		String expString = word.getSentence();

		if (expString != null && !expString.equals("")) {

			SpannableStringBuilder styled = new SpannableStringBuilder(
					expString);

			int startIndex = word.getSentence().indexOf(word.getWordname());
			int length = word.getWordname().length();

			if (startIndex != -1) {

				styled.setSpan(
						new ForegroundColorSpan(Color.rgb(5, 165, 217)),
						startIndex, startIndex + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvExp.setText(styled);
			} else {
				tvExp.setText(expString);
			}

		} else {
			tvExp.setText("该单词还没有例句，请见谅");
		}

		tvEn.setText(word.getWordname());
		// Meanings stored with '#' separators are shown two spaces apart; getMeaning() must not
		// return null here.
		String meaningText = word.getMeaning().replaceAll("#", "  ");
		tvCn.setText(meaningText);
		DbUtils db = DbUtils.create(this);
		try {
			CalmeraUserInfo userInfo = db.findFirst(Selector.from(CalmeraUserInfo.class));
			if (userInfo != null) {
				userid=userInfo.getUserid();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		// A flag of "1" means the word is already in the book, so the minus icon is shown; any
		// other flag, or no manager row, shows the add icon.
		if (wordManager != null && wordManager.getIsAddToNewWordsBood().equals("1")) {
			imbNewBook.setImageDrawable(getResources().getDrawable(
					R.drawable.minus_new_word_book));
			imbNewBook.invalidate();
		} else {
			imbNewBook.setImageDrawable(getResources().getDrawable(
					R.drawable.add_new_word_book));
			imbNewBook.invalidate();
		}

	}

	private String bookid;
	private String packageid;
	private String wordstring;
	/**
	 * Replaced by getword(); when no row matches it becomes null, which init() and onCreate check.
	 */
	private CalmeraWord word = new CalmeraWord();
	private CalmeraWordManager wordManager = new CalmeraWordManager();
	private String wordtype;
	private String rem;
	private String remString;
	private String allString;
	private String classid;
	private String type;
	private String ticket;
	private String userid;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// 跳转到下一个单词
		case R.id.ib_next:
			// Picks one of three destinations: the word list for a wordtype screen, the book list
			// once every word is remembered, or the next learning round.
			if (wordtype != null && !wordtype.equals("")) {
				Intent intentt = new Intent(this, WordsInfoActvity.class);
				intentt.putExtra("bookid", bookid);
				intentt.putExtra("packageid", packageid);
				intentt.putExtra("wordtype", wordtype);
				intentt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentt);
			} else if (remString != null && allString != null
					&& remString.equals(allString)) {
				Intent intentt = new Intent(this, WordsActvity.class);
				intentt.putExtra("bookid", bookid);
				intentt.putExtra("packageid", packageid);
				intentt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentt);
			} else {
				Intent learnIntent = new Intent(this, WordsLearnAcitivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", type);
				mBundle.putString("classid", classid);
				mBundle.putString("packageid", packageid);
				mBundle.putString("bookid", bookid);
				learnIntent.putExtras(mBundle);
				startActivity(learnIntent);

			}
			break;
		// 播放单词发音
		case R.id.ib_laba:
			
			String localUrl = word.getLocalvoice();
			String en = word.getWordname();
			String voiceUrl = word.getVoice();
			// A tap while that player is playing stops it. Otherwise the local file path is used
			// first and the remote voice URL is the fallback.
			mediaPlayer = ValidateUtils.mediaPlayer;// the player playUrl started
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			} else {
				if (localUrl != null && !localUrl.equals("")) {

					ValidateUtils.playUrl(localUrl, en, this,userid);
				} else {
					if (voiceUrl != null) {
						ValidateUtils.playUrl(voiceUrl, en, this,userid);

					} else {
						Toast.makeText(WordsDetailAcitivity.this, "该单词没有发音",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			break;
		// 加入或移出生词本
		case R.id.imageButton1:
			DbUtils dbUtils = DbUtils.create(this);
			try {
				// The row is read again from the database when the button is tapped, so the toggle
				// starts from the stored flag. "0" becomes "1" (add), "1" becomes "0" (remove),
				// and other values or a missing row change nothing.
				wordManager = dbUtils.findFirst(Selector.from(
						CalmeraWordManager.class).where("wordname", "=", wordstring).and(
								"userid", "=", userid));
				if (wordManager != null && wordManager.getIsAddToNewWordsBood().equals("0")) {

					if (wordManager != null) {
						wordManager.setIsAddToNewWordsBood("1");
						// Only the isAddToNewWordsBood column is written, so the study counters
						// saved in onCreate are left alone.
						dbUtils.update(wordManager, "isAddToNewWordsBood");
						imbNewBook.setImageDrawable(getResources().getDrawable(
								R.drawable.minus_new_word_book));
						imbNewBook.invalidate();
						Intent intent1=ValidateUtils.sycWordBookRecord(this, wordManager, userid, ticket, Constants.STUDY_RECORD_HAVE);
						
						startService(intent1);
						Toast.makeText(this,
								word.getWordname() + "已成功添加到生词本", Toast.LENGTH_SHORT)
								.show();
					}
				} else if (wordManager != null && wordManager.getIsAddToNewWordsBood().equals("1")) {
					if (wordManager != null) {
						wordManager.setIsAddToNewWordsBood("0");
						dbUtils.update(wordManager, "isAddToNewWordsBood");
						imbNewBook.setImageDrawable(getResources().getDrawable(
								R.drawable.add_new_word_book));
						imbNewBook.invalidate();
						Intent intent1=ValidateUtils.sycWordBookRecord(this, wordManager, userid, ticket, Constants.STUDY_RECORD_HAVE);
						
						startService(intent1);
						Toast.makeText(this,
								word.getWordname() + "已成功从生词本移除",
								Toast.LENGTH_SHORT).show();
					}
				}

			} catch (DbException e) {
				e.printStackTrace();
			}

			break;

		// 返回生词本
		case R.id.imbtn_return:
			// Returning always opens the word list in "newword" mode and clears the activities
			// above it.
			Intent intent = new Intent(this, WordsInfoActvity.class);
			intent.putExtra("bookid", bookid);
			intent.putExtra("packageid", packageid);
			intent.putExtra("wordtype", "newword");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Loads the word by name and the manager row for that word and the user id from ValidateUtils;
	 * a DbException is only printed and leaves the fields as they were.
	 */
	public void getword() {
		DbUtils db = DbUtils.create(this);

		try {
			word = db.findFirst(Selector.from(CalmeraWord.class).where(
					"wordname", "=", wordstring));
			wordManager = db.findFirst(Selector.from(CalmeraWordManager.class)
					.where("wordname", "=", wordstring).and(
							"userid", "=",ValidateUtils.getUserid(this)));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set in onResume and read in onPause to measure how long the screen was in front.
	 */
	private Long currentTime;

	@Override
	protected void onResume() {
		currentTime = System.currentTimeMillis();
		super.onResume();
	
	}

	@Override
	protected void onPause() {
		Long nowTime = System.currentTimeMillis();
		

		// Integer division drops the remainder: 125400 ms gives 125, and that seconds value is
		// passed to setMin.
		Long durationSeconds = (nowTime - currentTime)  / 1000;
		// The stored date has month and day only, e.g. "03-07", with no year.
		SimpleDateFormat formatter=new SimpleDateFormat("MM-dd");
		Date    date   =   new   Date(nowTime);  
		String datesteing=formatter.format(date);
		  System.out.println(formatter.format(date));
		CalmeraLearnTime lt=new CalmeraLearnTime();
		lt.setUserid(userid);
		lt.setDate(datesteing);
		lt.setMin(durationSeconds);
		lt.setStartTime(currentTime/1000);
		lt.setEndTime(nowTime/1000);
		lt.setType("word");
		
		
		DbUtils dbUtils=DbUtils.create(this);
		try {
			dbUtils.saveBindingId(lt);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The check uses whole seconds: a start of 1000900 ms gives 1000 and an end of 1007100 ms
		// gives 1007, a difference of 7, so the sync runs. Visits of six seconds or less are only
		// saved locally.
		if (nowTime/1000 - currentTime/1000 > 6) {
			Intent intent=ValidateUtils.sycTime(this, currentTime/1000, nowTime/1000, "word", userid, ticket, Constants.STUDY_RECORD_HAVE);
			
			startService(intent);
		}
		
		// Pauses the shared AudioWife player so audio stops when the screen leaves the front.
		AudioWife.getInstance().pause();
		super.onPause();
	}
}
