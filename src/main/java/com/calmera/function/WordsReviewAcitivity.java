/*
 * Shows the words a user has put in their new-word book one at a time, with phonetics, word forms,
 * a highlighted example sentence and meanings. getword runs a join for words flagged
 * isAddToNewWordsBood = '1' for the user, takes the one at location and advances it; resetWord
 * then fills the views from that word. The next button repeats that pair, the speaker button plays
 * local or remote audio through ValidateUtils, and the book button flips the word's flag in its
 * CalmeraWordManager row. word, wordstring, wordManager and location are shared between these
 * methods, and init needs a word before it binds any view. onResume and onPause time each visit,
 * store it as a CalmeraLearnTime row and start a sync service for visits longer than six seconds.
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
import java.util.ArrayList;
import java.util.List;

public class WordsReviewAcitivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private ImageButton imbReturn;
	private ImageButton imbNewBook;
	private TextView actionbartext;
	private ImageButton imbNext, imbLaba;
	private TextView tvExp;
	private TextView tvCn;
	private TextView tvEn;
	private TextView tvExchange;
	private TextView tvamphon, tvAm;
	private MediaPlayer mediaPlayer;
	/**
	 * The word on screen, and its per-user manager row holding the new-word-book flag.
	 */
	private CalmeraWord word;
	private CalmeraWordManager wordManager;
	private String userid, bookid;
	/**
	 * Name of the current word; the book toggle uses it to look up the manager row again.
	 */
	private String wordstring;
	private String packageid;
	private String type;
	boolean isPaused = false;
	boolean isChanging = false;
	/**
	 * Index of the next word to show; getword takes the word at this index and then adds one, so
	 * after the first word it is 1.
	 */
	private int location;
	private int size;
	private List<CalmeraWord> words = new ArrayList<CalmeraWord>();
	/**
	 * Set in onResume and read in onPause to measure how long the screen was shown.
	 */
	private Long currentTime;
	boolean ly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn_words);
		Intent i = getIntent();
		this.bookid = i.getExtras().getString("bookid");
		this.packageid = i.getExtras().getString("packageid");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
	}

	public void init() {
		// Reset before the first getword so the first word shown is at index 0.
		location = 0;
		size = 0;
		userid = ValidateUtils.getUserid(this);
		getword();
		if (word == null) {// the word book is empty
			Toast.makeText(this, "生词本还没有单词，请先添加", Toast.LENGTH_SHORT).show();
			// The return matters: no views have been looked up yet, so going on would reach
			// resetWord with null views.
			finish();
			return;
		}
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		actionbartext = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.ancionbartext);
		actionbartext.setText("单词详情");
		imbReturn = (ImageButton) getActionBar().getCustomView()
				.findViewById(R.id.imbtn_return);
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

		// resetWord also sets the book icon, and the block below sets it again from the row
		// getword loaded.
		resetWord(word);

		if (wordManager.getIsAddToNewWordsBood().equals("1")) {
			imbNewBook.setImageDrawable(getResources().getDrawable(
					R.drawable.minus_new_word_book));
			imbNewBook.invalidate();
		} else {
			imbNewBook.setImageDrawable(getResources().getDrawable(
					R.drawable.add_new_word_book));
			imbNewBook.invalidate();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_next:
			// The query runs again on every tap, so the list follows book changes; with 3 words
			// and location at 3, only the last-word toast shows and the same word is drawn again.
			getword();
			resetWord(word);

			break;

		case R.id.imbtn_return:
			Intent i = new Intent(this, WordsInfoActvity.class);
			i.putExtra("packageid", packageid);
			i.putExtra("bookid", bookid);
			i.putExtra("wordtype", "newword");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case R.id.ib_laba:
			mediaPlayer = ValidateUtils.mediaPlayer;// the player playUrl started
			// A tap while audio is playing just stops it, so the button works as play/stop.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				return;
			}
			// A local audio path is preferred; an empty local path counts as missing, while the
			// remote voice is checked only for null.
			if (word.getLocalvoice() != null
					&& !word.getLocalvoice().equals("")) {
				ValidateUtils.playUrl(word.getLocalvoice(), word.getWordname(),
						WordsReviewAcitivity.this, userid);
			} else {
				if (word.getVoice() == null) {
					Toast.makeText(this, "该单词没有发音", Toast.LENGTH_SHORT).show();
				} else {
					ValidateUtils.playUrl(word.getVoice(), word.getWordname(),
							WordsReviewAcitivity.this, userid);
				}
			}
			break;
		case R.id.imageButton1:
			DbUtils db = DbUtils.create(this);
			try {
				// The manager row is reloaded by the current word name, and its flag is flipped
				// between "0" and "1" with a matching icon and toast.
				wordManager = db
						.findFirst(Selector.from(CalmeraWordManager.class)
								.where("wordname", "=", wordstring)
								.and("userid", "=", userid));
				if (wordManager.getIsAddToNewWordsBood().equals("0")) {
					if (wordManager != null) {
						wordManager.setIsAddToNewWordsBood("1");
						// Naming the column limits the update to the flag alone.
						db.update(wordManager, "isAddToNewWordsBood");
						imbNewBook.setImageDrawable(getResources().getDrawable(
								R.drawable.minus_new_word_book));
						imbNewBook.invalidate();
						Toast.makeText(this,
								word.getWordname() + "已成功添加到生词本",
								Toast.LENGTH_SHORT).show();
					}
				} else if (wordManager.getIsAddToNewWordsBood().equals("1")) {
					if (wordManager != null) {
						wordManager.setIsAddToNewWordsBood("0");
						db.update(wordManager, "isAddToNewWordsBood");
						imbNewBook.setImageDrawable(getResources().getDrawable(
								R.drawable.add_new_word_book));
						imbNewBook.invalidate();

						Toast.makeText(this,
								word.getWordname() + "已成功从生词本移除",
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public void getword() {
		DbUtils db = DbUtils.create(this);
		// Rows with no manager row fail the conditions on m, so only words with a manager row
		// flagged '1' for this user are returned.
		String sqlInfo = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join "
				+ "com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where"
				+ " m.isAddToNewWordsBood = '1' and m.userid = "
				+ userid;

		words = ValidateUtils.getWordListBySql(db, sqlInfo);

		if (words != null) {
			size = words.size();
			// Example: size 5 and location 2 shows the third word and leaves location at 3.
			if (words.size() > 0 && location < size) {
				word = words.get(location);
				wordstring = word.getWordname();
				location++;
			} else if (location == size && word != null) {
				Toast.makeText(this, "已到最后一词", Toast.LENGTH_SHORT).show();
			}
		}
		// With no word at all, the manager row is left as it was.
		if (word == null) {
			return;
		}

		try {
			wordManager = db.findFirst(Selector
					.from(CalmeraWordManager.class)
					.where("wordname", "=", word.getWordname())
					.and("userid", "=", userid));

		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		currentTime = System.currentTimeMillis();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Long endMillis = System.currentTimeMillis();
		// Elapsed time in whole seconds, for example 95400 ms gives 95, and that seconds count is
		// what setMin receives.
		Long duration = (endMillis - currentTime) / 1000;
		// The stored date string holds only the month and day, with no year.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
		Date date = new Date(endMillis);
		String datesteing = formatter.format(date);
		System.out.println(formatter.format(date));

		CalmeraLearnTime lt = new CalmeraLearnTime();
		lt.setUserid(userid);
		lt.setDate(datesteing);
		lt.setMin(duration);
		lt.setStartTime(currentTime / 1000);
		lt.setEndTime(endMillis / 1000);
		lt.setType("word");
		DbUtils dbUtils = DbUtils.create(this);
		try {
			dbUtils.saveBindingId(lt);
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		// The check uses seconds truncated separately, so a start at 10.9 s and an end at 17.0 s
		// give 7 and sync although only 6.1 s passed.
		if (endMillis / 1000 - currentTime / 1000 > 6) {
			Intent intent = ValidateUtils.sycTime(WordsReviewAcitivity.this,
					currentTime / 1000, endMillis / 1000, "word", userid,
					ValidateUtils.getTicket(this),
					Constants.STUDY_RECORD_HAVE);
			this.startService(intent);
		}
		// Audio started through AudioWife is paused when the screen leaves the foreground.
		AudioWife.getInstance().pause();
		super.onPause();
	}

	public void resetWord(CalmeraWord word) {
		tvamphon.setText("英 【" + word.getPhen() + "】  ");
		tvAm.setText("美 【" + word.getPham() + "】");
		// Only non-empty forms are added, each but the first with a leading space; when none
		// exist, a placeholder text is shown instead.
		StringBuilder exchageBuilder = new StringBuilder();
		if (word.getWorddone() != null && !word.getWorddone().equals("")) {
			exchageBuilder.append("完成式：" + word.getWorddone());
		}
		if (word.getWorder() != null && !word.getWorder().equals("")) {
			exchageBuilder.append(" 比较级：" + word.getWorder());
		}
		if (word.getWordest() != null && !word.getWordest().equals("")) {
			exchageBuilder.append(" 最高级：" + word.getWordest());
		}
		if (word.getWording() != null && !word.getWording().equals("")) {
			exchageBuilder.append(" 进行式：" + word.getWording());
		}
		if (word.getWordpast() != null && !word.getWordpast().equals("")) {
			exchageBuilder.append(" 过去式：" + word.getWordpast());
		}
		if (exchageBuilder.toString().equals("")) {
			exchageBuilder.append("词库完善中。。");
		}
		tvExchange.setText(exchageBuilder.toString());
		String expString = word.getSentence();
		if (expString != null && !expString.equals("")) {
			SpannableStringBuilder styled = new SpannableStringBuilder(
					expString);
			// Only the first case-sensitive match of the word is coloured, over the range start to
			// start + length; with no match the sentence is shown plain.
			int start = word.getSentence().indexOf(word.getWordname());
			int length = word.getWordname().length();
			if (start != -1) {
				styled.setSpan(new ForegroundColorSpan(Color.rgb(5, 165, 217)),
						start, length + start,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvExp.setText(styled);
			} else {
				tvExp.setText(expString);
			}
		} else {
			tvExp.setText("单词来自网络没有例句，请见谅");
		}
		tvEn.setText(word.getWordname());
		// Meanings stored with '#' separators are shown with two spaces between them.
		String meaning = word.getMeaning().replaceAll("#", "  ");
		tvCn.setText(meaning);
		DbUtils db = DbUtils.create(this);
		try {
			// The icon shows minus when the flag is "1" and add when a row exists with any other
			// flag; with no row the icon is left unchanged.
			CalmeraWordManager entity = db.findFirst(Selector
					.from(CalmeraWordManager.class)
					.where("wordname", "=", word.getWordname())
					.and("userid", "=", userid));
			if (entity != null && entity.getIsAddToNewWordsBood().equals("1")) {
				imbNewBook.setImageDrawable(getResources().getDrawable(
						R.drawable.minus_new_word_book));
				imbNewBook.invalidate();
			} else {
				if (entity != null) {
					imbNewBook.setImageDrawable(getResources().getDrawable(
							R.drawable.add_new_word_book));
					imbNewBook.invalidate();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
