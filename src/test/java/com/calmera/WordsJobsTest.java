/*
 * Walks the word-study screens end to end under Robolectric: overview, pack download and import,
 * lesson choice, browsing, learning, detail, word book, review and dictionary search, then the
 * rules these rest on. Before each test the pack folder on a mounted /sdcard is emptied, every
 * played media source is recorded in played, a new account is registered and logged in, and db is
 * opened on the app's database. The helpers chain the screens: importPack returns the intent for
 * the list screen, and chooseLessons returns the intent that its learn button starts. Server state
 * is read back by posting to E_wordbook.php and E_studyrecord.php through Jobs.post.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bribera.domain.CalmeraStudy;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordClass;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.ValidateUtils;
import com.calmera.eemmww.R;
import com.calmera.function.WordsActvity;
import com.calmera.function.WordsDetailAcitivity;
import com.calmera.function.WordsFindActvity;
import com.calmera.function.WordsInfoActvity;
import com.calmera.function.WordsLearnAcitivity;
import com.calmera.function.WordsListActvity;
import com.calmera.function.WordsReviewAcitivity;
import com.calmera.main.detail.HomeActivity;
import com.calmera.service.SycWordBookRecordService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WordsJobsTest {

	/**
	 * Folder for package 1, book 101, the same ids wordsIntent puts in every intent. It is emptied
	 * before each test, so each test downloads the pack again.
	 */
	private static final String PACK = "/sdcard/calmera/1/101";
	/**
	 * Each data source handed to a MediaPlayer, in order; tests compare the last entry with the
	 * wav they expect to be played.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	private DbUtils db;
	/**
	 * The account created for this test; the word-book test logs in with it again to make the
	 * stored ticket stale.
	 */
	private String phone;

	@Before
	public void freshUserAndStorage() throws Exception {
		// On a device /sdcard is the external storage root; the word pack's audio is read from there.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Every source is given an 800 ms duration and no preparation delay, so playing works
		// without real audio, and recording it is how the tests see which file was played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(800, 0);
		});
		deleteTree(new File(PACK));
		// a fresh start of the app holds no word player from an earlier test
		ValidateUtils.mediaPlayer = null;
		StandInServer.ensureRunning();
		phone = Jobs.register("pw1234");
		Jobs.login(phone, "pw1234");
		db = DbUtils.create(RuntimeEnvironment.getApplication());
	}

	// ---- one test a job ----

	@Test
	public void j27_overviewOpensFromHomeWordsRing() throws Exception {
		HomeActivity home = Jobs.start(HomeActivity.class, null);
		View ring = home.findViewById(R.id.hcp_words);
		// A down and then an up touch are dispatched, rather than performClick, so the ring's
		// touch handling runs; the intent it starts must carry package 1 and book 101.
		touch(ring, MotionEvent.ACTION_DOWN);
		touch(ring, MotionEvent.ACTION_UP);
		Intent next = Jobs.nextStarted(home);
		assertEquals("1", next.getStringExtra("packageid"));
		assertEquals("101", next.getStringExtra("bookid"));
		WordsActvity words = Jobs.start(WordsActvity.class, next);
		// Before any download the overview shows the book name, zero counts and the download
		// label.
		assertEquals("英语第一册", text(words, R.id.tv_bookname));
		assertEquals("掌握0词", text(words, R.id.tv_already_learn));
		assertEquals("共0词", text(words, R.id.tv_total_words));
		assertEquals("0词", text(words, R.id.tv_new_words));
		assertEquals("0秒", text(words, R.id.tv_wordstime));
		assertEquals("点击下载", text(words, R.id.btn_gonolearn));
	}

	@Test
	public void j28_downloadUnzipAndImportWordPack() throws Exception {
		Intent list = importPack();
		assertEquals(WordsListActvity.class.getName(), list.getComponent().getClassName());
		// After import the zip and an unpacked voice file are on disk, and the database holds 3
		// lessons, 15 words and one manager row per word.
		assertTrue(new File(PACK + "/101.zip").exists());
		assertTrue(new File(PACK + "/voice/hello.wav").exists());
		assertEquals(3, db.findAll(Selector.from(CalmeraWordClass.class)).size());
		assertEquals(15, db.findAll(Selector.from(CalmeraWord.class)).size());
		assertEquals(15, db.findAll(Selector.from(CalmeraWordManager.class)).size());
	}

	@Test
	public void j29_chooseLessons() throws Exception {
		WordsListActvity list = Jobs.start(WordsListActvity.class, importPack());
		ListView rows = (ListView) list.findViewById(R.id.unitlist);
		assertEquals(3, rows.getAdapter().getCount());
		// Clicking row 0 chooses the first lesson; populateItems builds the rows' views again
		// before the stored study row is read, and that row must name lesson 5011.
		rows.performItemClick(null, 0, 0);
		shadowOf(rows).populateItems();
		CalmeraStudy study = db.findFirst(Selector.from(CalmeraStudy.class));
		assertEquals("5011", study.getClassid());
		Jobs.click(list, R.id.btn_learn);
		Intent info = Jobs.nextStarted(list);
		assertEquals(WordsInfoActvity.class.getName(), info.getComponent().getClassName());
		// The learn button starts the info screen with wordtype old.
		assertEquals("old", info.getStringExtra("wordtype"));
	}

	@Test
	public void j30_browseLessonWords() throws Exception {
		// Lessons 0 and 1 together give 11 rows: 5 words from lesson 5011, as Learn's 0/5 shows,
		// and 6 from Unit 2, as the import rule test checks.
		WordsInfoActvity info = Jobs.start(WordsInfoActvity.class, chooseLessons(0, 1));
		ListView rows = (ListView) info.findViewById(R.id.wordlist);
		assertEquals(11, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("hello", ((TextView) row.findViewById(R.id.tv_word)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tv_wordsnum)).getText().length() > 0);
		// After im_exp a freshly built row has an empty tv_wordsnum; im_expno is clicked before
		// the play check.
		Jobs.click(info, R.id.im_exp);
		row = rows.getAdapter().getView(0, null, rows);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_wordsnum)).getText().toString());
		Jobs.click(info, R.id.im_expno);
		// The first row's checkbox2 plays hello.wav from the pack's voice folder, which shows up
		// as the last source recorded.
		row.findViewById(R.id.im_checkbox2).performClick();
		assertEquals(DataSource.toDataSource(PACK + "/voice/hello.wav"), played.get(played.size() - 1));
		Jobs.click(info, R.id.ib_sort);
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		// The popup's items are passed straight to onMenuItemClick instead of being tapped.
		// item_alph sorts the 11 words by name, and item_class restores lesson order, with hello
		// first.
		info.onMenuItemClick(popup.getMenu().findItem(R.id.item_alph));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			names.add(((CalmeraWord) rows.getAdapter().getItem(i)).getWordname());
		}
		assertEquals("[doctor, family, father, fine, friend, hello, meet, morning, mother, sister, teacher]", names.toString());
		info.onMenuItemClick(popup.getMenu().findItem(R.id.item_class));
		assertEquals("hello", ((CalmeraWord) rows.getAdapter().getItem(0)).getWordname());
		// Row 1 in lesson order is friend, so the detail intent carries it with wordtype old.
		rows.performItemClick(null, 1, 1);
		Intent detail = Jobs.nextStarted(info);
		assertEquals("friend", detail.getStringExtra("word"));
		assertEquals("old", detail.getStringExtra("wordtype"));
	}

	@Test
	public void j31_learnAWord() throws Exception {
		chooseLessons(0);
		WordsLearnAcitivity learn = Jobs.start(WordsLearnAcitivity.class, wordsIntent(WordsLearnAcitivity.class));
		// Only lesson 5011 is chosen, so the count starts at 0 out of its 5 words.
		assertEquals("0/5", text(learn, R.id.tv_all_rember));
		String word = text(learn, R.id.tv_bigwords);
		Jobs.click(learn, R.id.btn_know);
		Intent next = Jobs.nextStarted(learn);
		// Knowing a word hands state 3 to the detail screen, which then shows 1/5, and the word's
		// right counter becomes 1.
		assertEquals(3, next.getIntExtra("state", 0));
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, next);
		assertEquals("1/5", text(detail, R.id.tv_rem));
		assertEquals(1, manager(word).getRightTimes());
		// Robolectric only records services that are started, so the sync reaches the server only
		// after runStartedServices; the server's record then shows cright 1 for the word.
		Jobs.runStartedServices();
		Jobs.waitFor(() -> "1".equals(serverWordRecord(word).optString("cright")));
	}

	@Test
	public void j32_wordDetailAndWordBookToggle() throws Exception {
		WordsInfoActvity info = Jobs.start(WordsInfoActvity.class, chooseLessons(0));
		ListView rows = (ListView) info.findViewById(R.id.wordlist);
		// Row 2 in lesson order is meet.
		rows.performItemClick(null, 2, 2);
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, Jobs.nextStarted(info));
		assertEquals("meet", text(detail, R.id.tv_en));
		assertEquals("英 【miːt】  ", text(detail, R.id.tv_phon));
		assertEquals("美 【mit】", text(detail, R.id.tv_pnam));
		assertTrue(text(detail, R.id.tv_exchangee).contains("进行式：meeting"));
		assertEquals("完成式：met 进行式：meeting 过去式：met", text(detail, R.id.tv_exchangee));
		assertEquals("Nice to meet you.", text(detail, R.id.tv_liju));
		assertEquals("v. 遇见，认识; ", text(detail, R.id.tv_fanyi));
		// Until imageButton1 is clicked the add drawable shows. The click sets the manager flag to
		// 1, switches to the minus drawable and shows a toast naming the word.
		assertEquals(R.drawable.add_new_word_book, icon(detail));
		Jobs.click(detail, R.id.imageButton1);
		assertEquals("1", manager("meet").getIsAddToNewWordsBood());
		assertEquals(R.drawable.minus_new_word_book, icon(detail));
		assertEquals("meet已成功添加到生词本", Jobs.lastToast());
	}

	@Test
	public void j33_openWordBookAndReview() throws Exception {
		importPack();
		// addToBook sets the flags straight in the database, so the overview counts 2 without any
		// screen or sync being involved.
		addToBook("friend", "hello");
		WordsActvity words = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		assertEquals("2词", text(words, R.id.tv_new_words));
		Jobs.click(words, R.id.new_words_btn);
		Intent book = Jobs.nextStarted(words);
		assertEquals("newword", book.getStringExtra("wordtype"));
		WordsInfoActvity info = Jobs.start(WordsInfoActvity.class, book);
		assertEquals("生词本列表", ((TextView) info.getActionBar().getCustomView().findViewById(R.id.ancionbartext)).getText().toString());
		assertEquals(2, ((ListView) info.findViewById(R.id.wordlist)).getAdapter().getCount());
		Jobs.click(info, R.id.btn_startlearn);
		WordsReviewAcitivity review = Jobs.start(WordsReviewAcitivity.class, Jobs.nextStarted(info));
		String first = text(review, R.id.tv_en);
		Jobs.click(review, R.id.ib_laba);
		assertEquals(DataSource.toDataSource(PACK + "/voice/" + first + ".wav"), played.get(played.size() - 1));
		Jobs.click(review, R.id.ib_next);
		String second = text(review, R.id.tv_en);
		// Review order is not fixed, so the two words are compared as a sorted set, and the voice
		// checked is whichever word came first.
		assertEquals("[friend, hello]", new java.util.TreeSet<String>(java.util.Arrays.asList(first, second)).toString());
		Jobs.click(review, R.id.ib_next);
		// Next on the last word stays put and shows the last-word toast.
		assertEquals("已到最后一词", Jobs.lastToast());
	}

	@Test
	public void j34_lookUpInDictionary() throws Exception {
		WordsActvity words = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		// onClick is called directly with the button found in the action bar's custom view.
		words.onClick(words.getActionBar().getCustomView().findViewById(R.id.new_words_btn2));
		WordsFindActvity find = Jobs.start(WordsFindActvity.class, Jobs.nextStarted(words));
		// the user taps into the search field (Robolectric reports the focus only when told)
		shadowOf(find).setCurrentFocus(find.findViewById(R.id.editText));
		// The query has spaces and a capital letter, yet the result shows apple. The stored row
		// gets its phonetic, and the plural goes into the wordpl column.
		Jobs.type(find, R.id.editText, " Apple ");
		Jobs.click(find, R.id.ib_search);
		Jobs.waitFor(() -> find.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE);
		assertEquals("apple", text(find, R.id.tv_en));
		assertEquals("n.苹果苹果树;  ", text(find, R.id.tv_fanyi));
		assertEquals("apples  ", text(find, R.id.tv_exchangee));
		CalmeraWord stored = db.findFirst(Selector.from(CalmeraWord.class).where("wordname", "=", "apple"));
		assertEquals("ˈæpl", stored.getPhen());
		assertEquals("apples", storedWord("apple").getString("wordpl"));
		// A query of spaces only ends with the not-found toast.
		Jobs.type(find, R.id.editText, "  ");
		Jobs.click(find, R.id.ib_search);
		Jobs.waitFor(() -> "您要查找的词不存在".equals(Jobs.lastToast()));
	}

	@Test
	public void j35_wordBookSyncReachesStandIn() throws Exception {
		importPack();
		// Import alone queues a SycWordBookRecordService pull with flag_up 0.
		// peekNextStartedService leaves it queued, so runStartedServices still runs it.
		Intent pull = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(SycWordBookRecordService.class.getName(), pull.getComponent().getClassName());
		assertEquals("0", new JSONObject(pull.getStringExtra("record")).getString("flag_up"));
		Jobs.runStartedServices();
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, detailIntent("father"));
		// Toggling father queues a push, and after it runs the server's word book must list
		// father.
		Jobs.click(detail, R.id.imageButton1);
		Jobs.runStartedServices();
		Jobs.waitFor(() -> serverWordBook().contains("father"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void wordPackImport_reopeningOffersTheListAndKeepsOneCopy() throws Exception {
		importPack();
		WordsActvity again = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		// Once imported, the overview offers the list with the total of 15, and the button now
		// opens the list instead of downloading again.
		assertEquals("进入背词列表", text(again, R.id.btn_gonolearn));
		assertEquals("共15词", text(again, R.id.tv_total_words));
		Jobs.click(again, R.id.btn_gonolearn);
		assertEquals(WordsListActvity.class.getName(), Jobs.nextStarted(again).getComponent().getClassName());
		// Ordered by classid, index 1 is Unit 2 with 6 words and state 0.
		List<CalmeraWordClass> classes = db.findAll(Selector.from(CalmeraWordClass.class).orderBy("classid"));
		assertEquals(3, classes.size());
		assertEquals("Unit 2 My family", classes.get(1).getClassName());
		assertEquals(6, classes.get(1).getSize());
		assertEquals("0", classes.get(1).getState());
		assertEquals(15, db.findAll(Selector.from(CalmeraWord.class)).size());
		CalmeraWord doctor = db.findFirst(Selector.from(CalmeraWord.class).where("wordname", "=", "doctor"));
		assertEquals("5012", doctor.getClassid());
		// Stored voice paths leave out the storage root: this one lacks the /sdcard that begins
		// PACK.
		assertEquals("/calmera/1/101/voice/doctor.wav", doctor.getLocalvoice());
		// The manager row for this user starts outside the word book, with all three counters at
		// 0.
		CalmeraWordManager m = db.findFirst(Selector.from(CalmeraWordManager.class).where("wordname", "=", "doctor")
				.and("userid", "=", ValidateUtils.getUserid(RuntimeEnvironment.getApplication())));
		assertEquals("0", m.getIsAddToNewWordsBood());
		assertEquals(0, m.getRightTimes() + m.getPromptTimes() + m.getWorongTimes());
	}

	@Test
	public void learnCounters_rightPromptWrongAndTheLastWord() throws Exception {
		chooseLessons(0);
		// a hint first: "我想起来了" counts a prompt
		WordsLearnAcitivity learn = Jobs.start(WordsLearnAcitivity.class, wordsIntent(WordsLearnAcitivity.class));
		String prompted = text(learn, R.id.tv_bigwords);
		Jobs.click(learn, R.id.btn_dtknow);
		assertEquals(View.VISIBLE, learn.findViewById(R.id.tv_exp).getVisibility());
		assertEquals("我想起来了", text(learn, R.id.btn_know));
		Jobs.click(learn, R.id.btn_know);
		Jobs.start(WordsDetailAcitivity.class, Jobs.nextStarted(learn));
		assertEquals(1, manager(prompted).getPromptTimes());
		// "不认识" twice counts a wrong answer
		learn = Jobs.start(WordsLearnAcitivity.class, wordsIntent(WordsLearnAcitivity.class));
		String wrong = text(learn, R.id.tv_bigwords);
		Jobs.click(learn, R.id.btn_dtknow);
		Jobs.click(learn, R.id.btn_dtknow);
		Intent next = Jobs.nextStarted(learn);
		// Not knowing a word twice hands state 1 to the detail screen, where knowing it in j31
		// hands state 3.
		assertEquals(1, next.getIntExtra("state", 0));
		Jobs.start(WordsDetailAcitivity.class, next);
		CalmeraWordManager w = manager(wrong);
		// If the second session shows the same word as the first, that word keeps its prompt from
		// the first round, hence the conditional.
		assertEquals(wrong.equals(prompted) ? 1 : 0, w.getPromptTimes());
		assertEquals(1, w.getWorongTimes());
		assertEquals(0, w.getRightTimes());
		Jobs.runStartedServices();
		// Both counters reach the server in one study-record pull: cwrong for the failed word and
		// cprompt for the prompted one.
		Jobs.waitFor(() -> "1".equals(serverWordRecord(wrong).optString("cwrong"))
				&& "1".equals(serverWordRecord(prompted).optString("cprompt")));
		// four words known: Learn offers the fifth, and knowing it leads back to the overview
		String last = null;
		// Every word of lesson 5011 except the first is marked right once in the database, so 4 of
		// 5 count as known and the first is the one Learn offers.
		List<CalmeraWord> lesson = db.findAll(Selector.from(CalmeraWord.class).where("classid", "=", "5011"));
		for (CalmeraWord word : lesson) {
			CalmeraWordManager m = manager(word.getWordname());
			if (last == null) {
				last = word.getWordname();
			} else {
				m.setRightTimes(1);
				db.update(m);
			}
		}
		learn = Jobs.start(WordsLearnAcitivity.class, wordsIntent(WordsLearnAcitivity.class));
		assertEquals("4/5", text(learn, R.id.tv_all_rember));
		assertEquals(last, text(learn, R.id.tv_bigwords));
		Jobs.click(learn, R.id.btn_know);
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, Jobs.nextStarted(learn));
		assertEquals("5/5", text(detail, R.id.tv_rem));
		Jobs.click(detail, R.id.ib_next);
		assertEquals(WordsActvity.class.getName(), Jobs.nextStarted(detail).getComponent().getClassName());
		WordsActvity words = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		assertEquals("掌握5词", text(words, R.id.tv_already_learn));
		assertEquals("共掌握5词", text(words, R.id.tv_total_num));
		// Five known words out of the pack's 15 give 5/15 ≈ 0.333 on the total ring.
		assertEquals(0.33f, ((HoloCircularProgressBar) words.findViewById(R.id.hcp_words_total)).getProgress(), 0.001f);
	}

	@Test
	public void wordBookFlag_addRemoveSyncAndReview() throws Exception {
		importPack();
		WordsActvity words = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		Jobs.click(words, R.id.new_words_btn);
		// With an empty word book, the button shows an alert instead of opening the list.
		assertEquals("生词本还没有单词，请先添加",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Runs the pull queued by the import, so the last started service below is the push from
		// this click.
		Jobs.runStartedServices();
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, detailIntent("sister"));
		Jobs.click(detail, R.id.imageButton1);
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		Intent push = started.get(started.size() - 1);
		JSONObject record = new JSONObject(push.getStringExtra("record"));
		assertEquals("1", record.getString("flag_up"));
		// The push carries flag_up 1 and one word entry with stage 1.
		assertEquals("{\"wordname\":\"sister\",\"stage\":\"1\"}", record.getJSONArray("word").get(0).toString());
		Jobs.runStartedServices();
		Jobs.waitFor(() -> serverWordBook().contains("sister"));
		detail = Jobs.start(WordsDetailAcitivity.class, detailIntent("sister"));
		assertEquals(R.drawable.minus_new_word_book, icon(detail));
		Jobs.click(detail, R.id.imageButton1);
		assertEquals("sister已成功从生词本移除", Jobs.lastToast());
		assertEquals("0", manager("sister").getIsAddToNewWordsBood());
		Jobs.runStartedServices();
		// Removing the word sets the flag to 0, shows a toast and, after the sync runs, drops
		// sister from the server's list.
		Jobs.waitFor(() -> !serverWordBook().contains("sister"));
		// the review screen shows every word-book word, also after Next, with the remove icon; its toggle
		// changes the stored flag
		addToBook("father", "mother");
		WordsReviewAcitivity review = Jobs.start(WordsReviewAcitivity.class, wordsIntent(WordsReviewAcitivity.class));
		assertEquals(R.drawable.minus_new_word_book, icon(review));
		Jobs.click(review, R.id.ib_next);
		assertEquals(R.drawable.minus_new_word_book, icon(review));
		Jobs.click(review, R.id.imageButton1);
		assertEquals("0", manager(text(review, R.id.tv_en)).getIsAddToNewWordsBood());
		assertEquals(R.drawable.add_new_word_book, icon(review));
		// a login elsewhere makes the stored ticket stale: the sync says so
		Jobs.post("E_login.php", "type=phone&account=" + phone + "&password=pw1234");
		detail = Jobs.start(WordsDetailAcitivity.class, detailIntent("sister"));
		// Cleared so that runStartedServices runs only the push from the click below.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Jobs.click(detail, R.id.imageButton1);
		Jobs.runStartedServices();
		Jobs.waitFor(() -> "可能已在其他地方登陆".equals(Jobs.lastToast()));
	}

	@Test
	public void nothingStored_wordScreensSaySoOrStayUsable() throws Exception {
		// a word with no stored row: the detail screen says so and closes
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, detailIntent("hello"));
		assertTrue(detail.isFinishing());
		assertEquals("您要查找的词不存在", Jobs.lastToast());
		// an empty word book: the review screen says so and closes
		WordsReviewAcitivity review = Jobs.start(WordsReviewAcitivity.class, wordsIntent(WordsReviewAcitivity.class));
		assertTrue(review.isFinishing());
		assertEquals("生词本还没有单词，请先添加", Jobs.lastToast());
		// no lessons stored yet: the learn button starts nothing
		WordsListActvity list = Jobs.start(WordsListActvity.class, wordsIntent(WordsListActvity.class));
		Jobs.click(list, R.id.btn_learn);
		// With no lessons chosen, the learn button leaves the queue of started activities empty.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		// a sound file that is not there reaches the caller
		try {
			// The missing file's FileNotFoundException must escape; if the call returns, the
			// AssertionError fails the test.
			ValidateUtils.PlayAudioFileViaAudioTrack("/sdcard/none.pcm");
			throw new AssertionError("played a missing file");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void networkDown_downloadAndSearchGiveTheScreenBack() throws Exception {
		// Both screens are built before the failure answers are set, so only the later clicks meet
		// them.
		WordsActvity words = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		WordsFindActvity find = Jobs.start(WordsFindActvity.class, wordsIntent(WordsFindActvity.class));
		// the word pack and the dictionary each answer with a failure
		Jobs.answer(".zip", 404, "Not Found");
		View download = words.findViewById(R.id.btn_gonolearn);
		download.performClick();
		Jobs.waitFor(() -> download.getVisibility() == View.VISIBLE);
		// After a failed download the button is visible and clickable again, and the progress bar
		// is hidden.
		assertTrue(download.isClickable());
		assertEquals(View.INVISIBLE, words.findViewById(R.id.word_progressbar).getVisibility());
		Jobs.answer("dictionary.php", 404, "Not Found");
		shadowOf(find).setCurrentFocus(find.findViewById(R.id.editText));
		Jobs.type(find, R.id.editText, "apple");
		Jobs.click(find, R.id.ib_search);
		Jobs.waitFor(() -> "查询失败、请检查网络".equals(Jobs.lastToast()));
		// A failed search shows the network-failure toast and leaves no dialog showing.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@After
	public void answerDirect() {
		// Runs after every test, including those that set failure answers with Jobs.answer.
		Jobs.answerDirect();
	}

	@Test
	public void dictionaryReply_keepsTheWordsForms() throws Exception {
		URL url = new URL(com.bribera.util.Constants.CALMERA_CIBAURL + "?type=json&w=meet&key="
				+ com.bribera.util.Constants.CALMERA_CIBAKET);
		// The reply for meet is fetched over a plain URL and handed to analysWord, bypassing the
		// search screen.
		JSONObject reply = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
		ValidateUtils.analysWord(reply, RuntimeEnvironment.getApplication(), "meet");
		// The forms are read as raw columns through storedWord, because the test checks them by
		// column name.
		DbModel meet = storedWord("meet");
		assertEquals("meets", meet.getString("wordthird"));
		assertEquals("met", meet.getString("wordpast"));
		assertEquals("meeting", meet.getString("wording"));
	}

	@Test
	public void learnSentence_continueButtonAndPlayers() throws Exception {
		chooseLessons(0);
		// a sentence with another form of the word is still shown
		List<CalmeraWord> lesson = db.findAll(Selector.from(CalmeraWord.class).where("classid", "=", "5011"));
		for (CalmeraWord w : lesson) {
			w.setSentence("We met at school.");
			db.update(w);
		}
		WordsLearnAcitivity learn = Jobs.start(WordsLearnAcitivity.class, wordsIntent(WordsLearnAcitivity.class));
		// Every word of the lesson gets a sentence that uses met instead of the word itself, and
		// Learn must still show it.
		assertEquals("We met at school.", text(learn, R.id.tv_exp));
		// a press on the continue button, then back on the overview: the button takes taps again
		ActivityController<WordsActvity> c = Robolectric.buildActivity(WordsActvity.class, wordsIntent(WordsActvity.class)).setup();
		View go = c.get().findViewById(R.id.btn_gonolearn);
		touch(go, MotionEvent.ACTION_DOWN);
		// A down touch without an up leaves the press unfinished; cycling the controller from
		// pause back to resume stands for leaving and returning, after which the button must be
		// visible.
		c.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, go.getVisibility());
		// a word played twice: the first player is let go
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener collects one shadow per player the app creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		WordsDetailAcitivity detail = Jobs.start(WordsDetailAcitivity.class, detailIntent("hello"));
		Jobs.click(detail, R.id.ib_laba);
		// One second passes the 800 ms duration the provider gives, so the first playback has
		// ended before the second tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Jobs.click(detail, R.id.ib_laba);
		assertEquals(2, players.size());
		// Two taps give two players, and the first one is released.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	// ---- helpers ----

	private Intent importPack() throws Exception {
		// Presses download on a fresh overview, waits for the label to change to the list label,
		// then presses again and returns the intent for the list screen.
		WordsActvity words = Jobs.start(WordsActvity.class, wordsIntent(WordsActvity.class));
		words.findViewById(R.id.btn_gonolearn).performClick();
		// the progress bar shows while the pack downloads (the answer waits on the main looper)
		assertEquals(View.VISIBLE, words.findViewById(R.id.word_progressbar).getVisibility());
		Jobs.waitFor(() -> "进入背词列表".equals(text(words, R.id.btn_gonolearn)));
		Jobs.click(words, R.id.btn_gonolearn);
		return Jobs.nextStarted(words);
	}

	private Intent chooseLessons(int... positions) throws Exception {
		// Clicks each given position in turn, rebuilding the rows after each click. No positions
		// means no lesson is chosen, and the returned intent is then whatever the learn button
		// started, if anything.
		WordsListActvity list = Jobs.start(WordsListActvity.class, importPack());
		ListView rows = (ListView) list.findViewById(R.id.unitlist);
		for (int position : positions) {
			rows.performItemClick(null, position, position);
			shadowOf(rows).populateItems();
		}
		Jobs.click(list, R.id.btn_learn);
		return Jobs.nextStarted(list);
	}

	private Intent detailIntent(String word) {
		// Same package, book and wordtype old as the list flows use.
		return wordsIntent(WordsDetailAcitivity.class).putExtra("word", word).putExtra("wordtype", "old");
	}

	private void addToBook(String... words) throws Exception {
		for (String w : words) {
			CalmeraWordManager m = manager(w);
			// Sets the flag directly in the database, so no sync service is started for it.
			m.setIsAddToNewWordsBood("1");
			db.update(m);
		}
	}

	private static int icon(Activity a) {
		// Compares drawables by the resource id they were created from, which is how the tests
		// tell add from minus.
		return shadowOf(((android.widget.ImageButton) a.findViewById(R.id.imageButton1)).getDrawable()).getCreatedFromResId();
	}

	private String serverWordBook() throws Exception {
		// A pull for the current user id and ticket, with flag_up 0 and an empty word and
		// lasttime.
		JSONObject pull = new JSONObject().put("word", "").put("userid", ValidateUtils.getUserid(RuntimeEnvironment.getApplication()))
				.put("ticket", ValidateUtils.getTicket(RuntimeEnvironment.getApplication())).put("lasttime", "").put("flag_up", "0");
		// The Word array comes back as a string, so callers test membership with contains.
		return Jobs.post("E_wordbook.php", pull.toString()).getJSONArray("Word").toString();
	}

	private DbModel storedWord(String word) throws Exception {
		return db.findDbModelAll(new SqlInfo("SELECT * FROM com_bribera_domain_CalmeraWord WHERE wordname = ?", word)).get(0);
	}

	private CalmeraWordManager manager(String word) throws Exception {
		return db.findFirst(Selector.from(CalmeraWordManager.class).where("wordname", "=", word));
	}

	private JSONObject serverWordRecord(String word) throws Exception {
		JSONObject pull = new JSONObject().put("record", "").put("userid", ValidateUtils.getUserid(RuntimeEnvironment.getApplication()))
				.put("ticket", ValidateUtils.getTicket(RuntimeEnvironment.getApplication())).put("lasttime", "").put("flag_up", "0");
		// Reads this user's study record and searches its wordrecord entries by name.
		JSONObject res = Jobs.post("E_studyrecord.php", pull.toString());
		Object words = res.getJSONObject("Record").get("wordrecord");
		if (words instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) words).length(); i++) {
				if (word.equals(((JSONArray) words).getJSONObject(i).getString("wordname"))) {
					return ((JSONArray) words).getJSONObject(i);
				}
			}
		}
		// No array or no match gives an empty object, whose optString is "", so the conditions
		// built on it stay false.
		return new JSONObject();
	}

	private static Intent wordsIntent(Class<? extends Activity> cls) {
		// Package 1 and book 101 match PACK, so every screen reads and writes the pack this test
		// set up.
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("packageid", "1").putExtra("bookid", "101");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// A single event at (1,1) with down and event time both now; idling afterwards lets any
		// handlers posted by the touch run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void deleteTree(File f) {
		// Deletes children first, because File.delete fails on a folder that is not empty.
		// listFiles gives null for a plain file or a missing path, so a missing PACK is fine.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
