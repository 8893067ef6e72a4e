/*
 * Robolectric tests that drive the course tables, the listen, read and speak class screens, word
 * cards, class tests and study-record sync through the Jobs helper, against the server that
 * StandInServer.ensureRunning brings up. Before each test a fresh account is registered and logged
 * in on Wi-Fi, and media data sources are intercepted so that the right/wrong sounds are noted in
 * `sounds` while other audio reports a 9 s track. Each test starts activities by hand from the
 * intents the previous screen started, taps views and advances the main looper. It then checks
 * CalmeraClassManager rows, files under SD, toasts, dialogs and records pulled back from the
 * server. Most tests first clean the class folders they use, because downloads and unzipped files
 * under SD outlive a single test.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.bribera.domain.*;
import com.bribera.util.AudioWife;
import com.bribera.util.LrcBean;
import com.bribera.util.TextPage;
import com.bribera.util.ValidateUtils;
import com.calmera.eemmww.R;
import com.calmera.function.*;
import com.calmera.main.MainActivity;
import com.calmera.main.detail.HomeActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Course tables, class screens, word taps, class tests and study sync (J16-J26), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

	/**
	 * Classes live under SD as type/classid, e.g. SD + "2/10112/10112.zip" after download and SD +
	 * "2/10112/res/" after the first open.
	 */
	private static final String SD = "/sdcard/calmera/";
	/**
	 * Asset names in the order the provider below saw them handed to a player; j25 expects a wrong
	 * answer then a right one to give ["wrong.wav", "right.wav"].
	 */
	private final List<String> sounds = new ArrayList<String>();
	private Context app;

	@Before
	public void freshUserOnWifi() throws Exception {
		StandInServer.ensureRunning();
		app = RuntimeEnvironment.getApplication();
		// Every test gets its own account, so manager() and the record pulls, which filter by the
		// current user id, start from nothing for this user.
		String phone = Jobs.register("123456");
		Jobs.login(phone, "123456");
		// Wi-Fi is connected by default so that download taps start at once;
		// downloadQueueOnMobileDataAndOffline turns it off to get the non-Wi-Fi dialog.
		wifi(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Lesson audio lasts 9 s; the test's sounds are noted, not played (they would spin M-33's busy wait).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + assetAt(fd, offset));
		// Each data source is compared with the asset data sources the transform above produces;
		// "?" is listed too, so sound bytes that match neither asset are also recorded, as "?".
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (String asset : new String[] { "right.wav", "wrong.wav", "?" }) {
				if (ds.equals(DataSource.toDataSource("asset:" + asset))) {
					sounds.add(asset);
					return null;
				}
			}
			// Duration 9000 ms with no preparation delay; the seeks checked in j20 (6500 ms) and
			// j22 (3500 ms) fall inside it.
			return new ShadowMediaPlayer.MediaInfo(9000, 0);
		});
	}


	@Test
	public void j16_homeRingsOpenTheCourseTables() throws Exception {
		// Only the listen class 10122 is marked learned (state 2), so in the loop only i == 0, the
		// listen table, shows the green mark on flat row 3, which is unit 2's class.
		CalmeraClassManager learned = manager("2", "10122");
		learned.setState(2);
		db().update(learned);
		// With these folders removed, each table's first class row still offers its download
		// button, checked on row 1.
		clean("2/10112", "1/10111", "3/10113", "2/10122");
		HomeActivity home = Jobs.start(HomeActivity.class, null);
		// Per ring: the "type" extra it must send, the skill word in the table title, and the
		// description of the first class row.
		String[][] rings = { { "2", "听力", "Good morning" }, { "1", "阅读", "Hello" }, { "3", "口语", "Good morning" } };
		int[] ids = { R.id.hcp_listen, R.id.hcp_read, R.id.hcp_speak };
		for (int i = 0; i < 3; i++) {
			View ring = home.findViewById(ids[i]);
			// The rings are driven by raw down/up touch events at (5, 5), not by performClick.
			ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			// Jobs.nextStarted hands back the intent the home screen started, and the table is
			// then started from it by hand.
			Intent intent = Jobs.nextStarted(home);
			assertEquals(rings[i][0], intent.getStringExtra("type"));
			CourseListActvity table = Jobs.start(CourseListActvity.class, intent);
			idle();
			assertEquals("英语第一册" + rings[i][1] + "课表", text(table.getActionBar().getCustomView(), R.id.ancionbartext));
			ExpandableListView list = list(table);
			// With groups expanded and one class per unit, flat rows alternate header and class: 0
			// unit 1, 1 its class, 2 "Unit 2", 3 its class, 4 unit 3, 5 its class.
			assertEquals(3, list.getExpandableListAdapter().getGroupCount());
			assertEquals("Unit 2 My family", text(list.getChildAt(2), R.id.tv_unit));
			assertEquals(rings[i][2], text(list.getChildAt(1), R.id.tv_des));
			assertTrue(shown(list.getChildAt(1), R.id.hcp_download));
			assertEquals(i == 0, list.getChildAt(3).findViewById(R.id.iv_learned_green).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void j17_downloadsQueuePauseAndResume() throws Exception {
		clean("2/10112", "2/10122", "2/10132");
		CourseListActvity table = table("2", "101");
		tap(table, 0);
		tap(table, 1);
		assertEquals(2, manager("2", "10112").getDownloadstate());
		assertEquals(1, manager("2", "10122").getDownloadstate());
		downloaded("2", "10112");
		assertTrue(manager("2", "10122").getDownloadstate() >= 2);
		downloaded("2", "10122");
		assertTrue(new File(SD + "2/10112/10112.zip").length() > 0 && new File(SD + "2/10122/10122.zip").length() > 0);
		// Row 3 is the class of unit 2 (10122), now finished.
		assertTrue(shown(row(list(table), 3), R.id.ib_download));

		tap(table, 2);
		// A second tap on the same row, before the looper runs the transfer, takes it to state 3;
		// the row then shows its pause button and no zip is written. A third tap returns it to 2,
		// and it finishes.
		tap(table, 2);
		assertEquals(3, manager("2", "10132").getDownloadstate());
		idle();
		assertTrue(shown(row(list(table), 5), R.id.hcp_download_pause));
		assertFalse(new File(SD + "2/10132/10132.zip").exists());
		tap(table, 2);
		assertEquals(2, manager("2", "10132").getDownloadstate());
		downloaded("2", "10132");
	}

	@Test
	public void j18_aClassIsUnzippedOnFirstOpen() throws Exception {
		clean("2/10112");
		CourseListActvity table = table("2", "101");
		tap(table, 0);
		downloaded("2", "10112");
		assertFalse(new File(SD + "2/10112/res/1.json").exists());
		// A stray 1-byte file in res proves that the open clears the folder rather than merging
		// into it.
		new File(SD + "2/10112/res").mkdirs();
		Files.write(new File(SD + "2/10112/res/stale.txt").toPath(), new byte[1]);
		tap(table, 0);
		Intent open = started(table, ListenActivity.class);
		assertEquals("2|10112|101|1", open.getStringExtra("type") + "|" + open.getStringExtra("classid") + "|"
				+ open.getStringExtra("bookid") + "|" + open.getStringExtra("packageid"));
		for (String f : new String[] { "1.json", "1.lrc", "2.json", "1.wav" }) {
			assertTrue(f, new File(SD + "2/10112/res/" + f).exists());
		}
		assertFalse(new File(SD + "2/10112/res/stale.txt").exists());
	}

	@Test
	public void j19_onlyTheBinDeletesDownloads() throws Exception {
		open("3", 0, "10113");
		// M-01: the empty table's own dialog (book 102 has no units here) goes home and deletes nothing.
		CourseListActvity empty = table("3", "102");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		started(empty, MainActivity.class);
		assertTrue(new File(SD + "3/10113/res/1.json").exists());
		assertEquals(4, manager("3", "10113").getDownloadstate());

		// Class 10213 starts with book 102's id, so deleting book 101's speaking downloads must
		// leave it alone.
		File other = new File(SD + "3/10213/res"); // a class of another book keeps its files
		other.mkdirs();
		CourseListActvity table = table("3", "101");
		// The action-bar button imb_addbook asks before deleting this book's downloads for this
		// skill.
		table.getActionBar().getCustomView().findViewById(R.id.imb_addbook).performClick();
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要删除本册已下载的口语内容么", shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(SD + "3/10113").exists());
		assertTrue(other.exists());
		// The delete resets both the download state and the learned state to 0, joined for one
		// assertion.
		assertEquals("0|0", manager("3", "10113").getDownloadstate() + "|" + manager("3", "10113").getState());
		started(table, MainActivity.class);
	}


	@Test
	public void downloadsGoOnAfterPauseAndFailureAndDefaultUnitShowsNoHeader() throws Exception {
		clean("2/10112", "2/10122", "2/10132");
		CalmeraClass lost = db().findFirst(Selector.from(CalmeraClass.class).where("classid", "=", "10122"));
		lost.setResurl("lessons/missing.zip");
		db().update(lost);
		ActivityController<CourseListActvity> c = Robolectric.buildActivity(CourseListActvity.class, new Intent(app,
				CourseListActvity.class).putExtra("type", "2").putExtra("bookid", "101").putExtra("packageid", "1")).setup();
		idle();
		tap(c.get(), 0);
		// Runs looper tasks one by one, at most 100, until row 1 shows its downloading view, so
		// that pause() lands while the transfer is running.
		for (int i = 0; i < 100 && !shown(row(list(c.get()), 1), R.id.hcp_downloading); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // till the row is redrawn and its transfer starts
		}
		c.pause();
		clean("2/10112"); // what the cancelled transfer left
		c.resume();
		downloaded("2", "10112");

		// 10122 fails and drops back to state 0, while 10132, queued behind it, still reaches 4.
		tap(c.get(), 1); // the server has no file for it
		tap(c.get(), 2);
		downloaded("2", "10132");
		assertEquals(0, manager("2", "10122").getDownloadstate());

		CalmeraUnit unit = db().findFirst(Selector.from(CalmeraUnit.class).where("unitid", "=", "1012"));
		unit.setUnitname("DEFAULT_UNIT");
		db().update(unit);
		// After the rename, flat row 2 still exists but has no tv_unit, and unit 3's header stays
		// at row 4.
		ExpandableListView list = list(table("2", "101"));
		assertEquals(null, list.getChildAt(2).findViewById(R.id.tv_unit));
		assertEquals("Unit 3 At school", text(row(list, 4), R.id.tv_unit));
	}

	@Test
	public void j20_listenFollowsAndSeeks() throws Exception {
		ListenActivity listen = Jobs.start(ListenActivity.class, open("2", 0, "10112"));
		assertEquals("Good morning", text(listen, R.id.tv_title));
		ListView rows = (ListView) listen.findViewById(R.id.listView1);
		assertEquals("Good morning, Amy.", text(rows.getChildAt(0), R.id.mytestpage));
		Jobs.click(listen, R.id.imageButton2);
		assertEquals("早上好，艾米。", text(rows.getChildAt(0), R.id.tv_han));
		assertTrue(shown(rows.getChildAt(0), R.id.tv_han));
		((SeekBar) listen.findViewById(R.id.vertical_Seekbar)).setProgress(90);
		idle();
		// sp() turns pixels back into sp. Seek bar progress 90 gives 21 sp here, and j21 pins
		// progress 10 at 15 sp.
		assertEquals(21f, sp((TextView) rows.getChildAt(0).findViewById(R.id.mytestpage)), 0.01);

		Jobs.click(listen, R.id.play);
		// Taken after play, from the AudioWife singleton, so it is the player this screen is
		// using.
		MediaPlayer player = AudioWife.getInstance().getmMediaPlayer();
		idleFor(4500);
		// After 4.5 s of looper time the line on row 1 carries the highlight colour, so the text
		// follows the playback position.
		assertEquals(Color.rgb(196, 49, 93), ((TextView) row(rows, 1).findViewById(R.id.mytestpage)).getCurrentTextColor());
		row(rows, 2).findViewById(R.id.iv_listen_laba).performClick();
		idle();
		// The speaker on row 2 moves the 9 s track to a position the check expects between 6500
		// and 6600 ms, and keeps it playing.
		assertTrue(player.isPlaying() && player.getCurrentPosition() >= 6500 && player.getCurrentPosition() < 6600);
	}

	@Test
	public void j21_readWithTranslationSizeStopwatchFullScreen() throws Exception {
		ReadAcitivity read = Jobs.start(ReadAcitivity.class, open("1", 0, "10111"));
		assertEquals("Hello", text(read, R.id.tv_speaktitle));
		ListView rows = (ListView) read.findViewById(R.id.lv_read);
		assertEquals("This is my friend Amy.", text(rows.getChildAt(1), R.id.mytestpage));
		Jobs.click(read, R.id.ib_han);
		assertTrue(shown(rows.getChildAt(1), R.id.tv_han));
		assertEquals("这是我的朋友艾米。", text(rows.getChildAt(1), R.id.tv_han));
		((SeekBar) read.findViewById(R.id.vertical_Seekbar)).setProgress(10);
		idle();
		// The same size control on the read screen: progress 10 gives 15 sp.
		assertEquals(15f, sp((TextView) rows.getChildAt(1).findViewById(R.id.mytestpage)), 0.01);

		Jobs.click(read, R.id.ib_timepause);
		// ib_timepause starts the stopwatch. ib_timeplay stops it, and its dialog must quote the
		// very time shown in tv_time3, e.g. "00:01".
		assertEquals("计时开始。。", Jobs.lastToast());
		Thread.sleep(1100); // the stopwatch reads the wall clock
		// The 1.1 s real sleep makes at least one wall-clock second pass; idleFor then lets the
		// looper redraw tv_time3.
		idleFor(1000);
		String took = text(read, R.id.tv_time3);
		assertTrue(took, took.matches("00:0[1-9]"));
		Jobs.click(read, R.id.ib_timeplay);
		assertEquals("本次阅读用时    " + took, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Jobs.click(read, R.id.ib_hanck); // without translations the rows leave room below them
		View page = read.findViewById(R.id.sl_read); // a finger on the page below the text rows
		int[] at = new int[2];
		// The window position of sl_read turns its local size into decor-view coordinates:
		// horizontally centred, 2 px above its bottom edge.
		page.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			read.getWindow().getDecorView().dispatchTouchEvent(
					MotionEvent.obtain(0, 0, action, at[0] + page.getWidth() / 2f, at[1] + page.getHeight() - 2, 0));
		}
		idle();
		// A tap on the empty page hides the bottom bar and the action bar; a click on sl_read
		// brings both back.
		assertEquals(View.GONE, read.findViewById(R.id.rl_bottom).getVisibility());
		assertFalse(read.getActionBar().isShowing());
		Jobs.click(read, R.id.sl_read);
		assertTrue(shown(read, R.id.rl_bottom));
		assertTrue(read.getActionBar().isShowing());
	}

	@Test
	public void j22_speakPlaysFromATappedSentence() throws Exception {
		SpeakAcitivity speak = Jobs.start(SpeakAcitivity.class, open("3", 0, "10113"));
		assertEquals("Good morning", text(speak, R.id.tv_title));
		ListView rows = (ListView) speak.findViewById(R.id.lv_speak);
		// Three rows, each with the English line in text1 and the translation in text2.
		assertEquals(3, rows.getCount());
		assertEquals("Good morning, Tom. How are you?", text(rows.getChildAt(1), android.R.id.text1));
		assertEquals("早上好，汤姆。你好吗？", text(rows.getChildAt(1), android.R.id.text2));
		// Clicking row 1 plays from that sentence, which the check expects between 3500 and 3600
		// ms of the track.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		idle();
		MediaPlayer player = AudioWife.getInstance().getmMediaPlayer();
		assertTrue(player.isPlaying() && player.getCurrentPosition() >= 3500 && player.getCurrentPosition() < 3600);
		idleFor(3200);
		// After 3.2 s more the checked row is 2, so the list follows playback into the next
		// sentence.
		assertEquals(2, rows.getCheckedItemPosition());
		Jobs.click(speak, R.id.im_question);
		started(speak, TestAcitivity.class);
		speak.getActionBar().getCustomView().findViewById(R.id.imbtn_return).performClick();
		Intent back = started(speak, CourseListActvity.class);
		// Returning to the course table must clear the screens above it rather than stack a new
		// table.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}


	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j23_tappedWordFromDictionaryThenLocal() throws Exception {
		// NATIVE graphics give a real text layout, so tapWord can hit the word's actual position.
		ListenActivity listen = Jobs.start(ListenActivity.class, open("2", 0, "10112"));
		TextPage row = (TextPage) ((ListView) listen.findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.mytestpage);
		View card = listen.findViewById(R.id.rl_word);
		tapWord(row, "morning");
		assertEquals("morning", text(card, R.id.tv_word));
		// "morning" is not in the local dictionary, so the card offers the online lookup through
		// rl_exchange.
		assertEquals("本地词典查不到，可点击联网查询", text(card, R.id.tv_exchange));
		Jobs.click(listen, R.id.rl_exchange);
		Jobs.waitFor(() -> text(card, R.id.tv_exchange).contains("早晨"));
		// The lookup stores this user's word record, but not in the word book ("0").
		assertEquals("0", word("morning").getIsAddToNewWordsBood());
		Jobs.click(listen, R.id.ib_delete);
		// After closing the card, a second tap shows the meaning from local storage with no lookup
		// and offers ib_plus.
		tapWord(row, "morning");
		assertTrue(text(card, R.id.tv_exchange).contains("早晨"));
		assertTrue(shown(card, R.id.ib_plus));

		// M-04: a word stored without this user's word record (the dictionary screen saves only the word).
		CalmeraWord amy = new CalmeraWord();
		amy.setWordname("Amy");
		amy.setMeaning("n. 艾米");
		// Stores the word and sets its id, but creates no CalmeraWordManager record; the card
		// still shows its meaning, while adding it asks for an online lookup first.
		db().saveBindingId(amy);
		tapWord(row, "Amy");
		assertEquals("n. 艾米", text(card, R.id.tv_exchange));
		Jobs.click(listen, R.id.ib_plus);
		assertEquals("请联网查询后加入生词本", Jobs.lastToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j24_wordBookAddRemoveSynced() throws Exception {
		// Looks up "friend" on row 1 online, adds it to the word book and then removes it, with a
		// sync after each step.
		ReadAcitivity read = Jobs.start(ReadAcitivity.class, open("1", 0, "10111"));
		tapWord((TextPage) ((ListView) read.findViewById(R.id.lv_read)).getChildAt(1).findViewById(R.id.mytestpage), "friend");
		Jobs.click(read, R.id.rl_exchange);
		Jobs.waitFor(() -> text(read, R.id.tv_exchange).contains("朋友"));
		Jobs.click(read, R.id.ib_plus);
		assertEquals("friend已成功添加到生词本", Jobs.lastToast());
		assertTrue(shown(read, R.id.ib_minus));
		// The added word reaches the server only once the started sync service runs; the server
		// then lists it at stage "1".
		Jobs.runStartedServices();
		Jobs.waitFor(() -> wordBook().toString().equals("[{\"wordname\":\"friend\",\"stage\":\"1\"}]"));
		Jobs.click(read, R.id.ib_minus);
		assertEquals("friend已成功从生词本移除", Jobs.lastToast());
		// Removing sets the user's flag back to "0", and after the next sync the server's word
		// book is empty.
		assertEquals("0", word("friend").getIsAddToNewWordsBood());
		Jobs.runStartedServices();
		Jobs.waitFor(() -> wordBook().length() == 0);
	}


	@Test
	public void j25_classTestScoreAndReview() throws Exception {
		// A second login on the device; manager() and the record pulls now use this second user's
		// id.
		Jobs.login(Jobs.register("123456"), "123456"); // a second account on this device
		ReadAcitivity read = Jobs.start(ReadAcitivity.class, open("1", 0, "10111"));
		Jobs.click(read, R.id.ib_read);
		TestAcitivity test = Jobs.start(TestAcitivity.class, Jobs.nextStarted(read));
		assertEquals("Who is Amy?", text(test, R.id.tv_test_qus));
		assertEquals("第 1 题 / 共 2 题", text(test, R.id.tv_test_count));
		// flipLayout1 is the first answer card. It is wrong for question 1 and right for question
		// 2, hence the two sounds and a score of 1 of 2 = 50.
		Jobs.click(test, R.id.flipLayout1);
		assertEquals("What do you say when you meet someone?", text(test, R.id.tv_test_qus));
		Jobs.click(test, R.id.flipLayout1);
		assertEquals(Arrays.asList("wrong.wav", "right.wav"), sounds);
		Intent scored = Jobs.nextStarted(test);
		assertEquals(50, scored.getIntExtra("score", -1));
		// The class row stores score 50 and state 2.
		assertEquals("50|2", manager("1", "10111").getScore() + "|" + manager("1", "10111").getState());
		Jobs.runStartedServices();
		Jobs.waitFor(() -> records("classrecord").toString().contains("\"status\":\"2\",\"score\":\"50\""));

		ScoreActivity score = Jobs.start(ScoreActivity.class, scored);
		assertEquals("50%", text(score, R.id.tv_scoreoooo));
		assertEquals("Hello", text(score, R.id.textView2));
		Jobs.click(score, R.id.b_review);
		TestReviewActivity review = Jobs.start(TestReviewActivity.class, Jobs.nextStarted(score));
		idle();
		ViewPager pager = (ViewPager) review.findViewById(R.id.pager);
		// Review has one page, the only question answered wrongly.
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(review.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		assertEquals("Who is Amy?", text(pager, R.id.tv_test_qus));
		Set<Integer> fills = new HashSet<Integer>();
		for (int id : new int[] { R.id.tv_test_answer1, R.id.tv_test_answer2 }) { // the pick and the right answer
			TextView answer = (TextView) pager.findViewById(id);
			assertEquals(Color.WHITE, answer.getCurrentTextColor());
			int fill = ((GradientDrawable) answer.getBackground()).getColor().getDefaultColor();
			// The contrast of white against the fill is 1.05 / (L + 0.05); at L = 0.18 that is
			// 1.05 / 0.23 ≈ 4.57, so any fill under 0.18 keeps 4.5:1.
			assertTrue(Color.luminance(fill) < 0.18f); // white text keeps a 4.5:1 contrast
			fills.add(fill);
		}
		// The pick and the right answer must be told apart by two different fills.
		assertEquals(2, fills.size());
		Jobs.click(score, R.id.b_score);
		Intent back = started(score, ReadAcitivity.class);
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j26_classScreensSyncTimeAndState() throws Exception {
		// Per screen: type, unit index, classid, screen class and the learn-time type it records.
		Object[][] screens = { { "2", 1, "10122", ListenActivity.class, "listen" },
				{ "1", 0, "10111", ReadAcitivity.class, "read" }, { "3", 0, "10113", SpeakAcitivity.class, "speak" } };
		List<ActivityController<Activity>> open = new ArrayList<ActivityController<Activity>>();
		for (Object[] s : screens) {
			// open(...) still calls the helper method despite the list named open, since Java
			// keeps method and variable names apart.
			open.add(Robolectric.buildActivity((Class<Activity>) s[3], open((String) s[0], (Integer) s[1], (String) s[2])).setup());
		}
		Thread.sleep(10500); // a study session of 10 s or more is synced
		for (int i = 0; i < 3; i++) {
			// Pausing each screen ends its learn-time row; end minus start is checked against 10,
			// the sleep being 10.5 s.
			open.get(i).pause();
			CalmeraLearnTime t = db().findFirst(Selector.from(CalmeraLearnTime.class).where("type", "=", screens[i][4]));
			assertTrue(t.getEndTime() - t.getStartTime() >= 10);
		}
		Jobs.runStartedServices();
		Jobs.waitFor(() -> records("timerecord").length() == 3 && records("classrecord").length() == 3);
		String times = records("timerecord").toString(), classes = records("classrecord").toString();
		assertTrue(times, times.contains("listen") && times.contains("read") && times.contains("speak"));
		// Each class is synced with bookid 101 and score "0"; 10122 must carry status "2" and the
		// other two status "1".
		for (String c : new String[] { "10122\",\"status\":\"2", "10111\",\"status\":\"1", "10113\",\"status\":\"1" }) {
			assertTrue(classes, classes.contains("{\"bookid\":\"101\",\"classid\":\"" + c + "\",\"score\":\"0\"}"));
		}
	}


	@Test
	public void lyricParserTimesSplitAndOrder() throws Exception {
		File lrc = File.createTempFile("lesson", ".lrc");
		// A title tag, a line with two time tags, one without "###", one tag without a fraction,
		// and a time out of order.
		Files.write(lrc.toPath(), ("[ti:Lesson]\n[00:01.50]Hello there.###你好。\n[01:02.03][00:09.50]Two tags###两个\n"
				+ "[00:05.00]No translation\n[00:07]no fraction\n[00:04.00]Earlier, later in the file###早\n").getBytes("UTF-8"));
		StringBuilder got = new StringBuilder();
		// A bare ListenActivity instance is enough, since only read() is used.
		for (LrcBean b : new ListenActivity().read(lrc.getPath())) {
			got.append(b.beginTime).append('|').append(b.lrcBody).append('|').append(b.lrccn).append('\n');
		}
		// Times come out as milliseconds: [01:02.03] → 60000 + 2000 + 30 = 62030, so the fraction
		// counts hundredths. Two tags give two beans in tag order, and a missing "###" leaves
		// lrccn empty. "[00:07]" and the title line give no bean, and the order is that of the
		// file, not of time.
		assertEquals("1500|Hello there.|你好。\n62030|Two tags|两个\n9500|Two tags|两个\n5000|No translation|\n"
				+ "4000|Earlier, later in the file|早\n", got.toString());
	}

	@Test
	public void downloadQueueOnMobileDataAndOffline() throws Exception {
		clean("2/10112", "2/10122");
		wifi(false);
		CourseListActvity table = table("2", "101");
		tap(table, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你现在所处的并非wifi环境，是否继续下载", shadowOf(ask).getMessage().toString());
		assertEquals(0, manager("2", "10112").getDownloadstate());
		((BaseExpandableListAdapter) list(table).getExpandableListAdapter()).notifyDataSetChanged(); // a download redraws
		idle();
		// On this dialog the negative button is the one that goes on with the download.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "继续"
		idle();
		assertTrue(manager("2", "10112").getDownloadstate() >= 2);
		downloaded("2", "10112");

		// No active network at all, unlike the Wi-Fi-off case above: the tap only shows a toast
		// and leaves state 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(table, 1);
		assertEquals("请检查网络连接", Jobs.lastToast());
		assertEquals(0, manager("2", "10122").getDownloadstate());
	}

	@Test
	public void unzipOverwritesAndStaysInTarget() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		Files.write(new File(dir, "a.txt").toPath(), "old".getBytes());
		// A directory entry, a file inside it, and a.txt, which must overwrite the existing "old".
		ValidateUtils.unzipFiles3(zip(dir, "ok.zip", "res/", "", "res/1.json", "{}", "a.txt", "new"), dir.getPath());
		assertEquals("{}", new String(Files.readAllBytes(new File(dir, "res/1.json").toPath())));
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		File inner = new File(dir, "in");
		inner.mkdir();
		try {
			// An entry climbing out with "../" must fail with IOException and write nothing beside
			// the target; if it does not throw, the AssertionError fails the test.
			ValidateUtils.unzipFiles3(zip(dir, "bad.zip", "../evil.txt", "x"), inner.getPath());
			throw new AssertionError("unzipped outside the target");
		} catch (IOException expected) {
			assertFalse(new File(dir, "evil.txt").exists());
		}
	}

	@Test
	public void testScoringAndReviewList() throws Exception {
		String q = "{\"num\":\"%s\",\"que\":\"Q%d\",\"type\":\"c\",\"ans\":{\"a\":\"A\",\"b\":\"B\",\"c\":\"C\",\"d\":\"D\","
				+ "\"type\":\"c\",\"right\":\"%s\"}}";
		new File(SD + "2/99901/res").mkdirs();
		// Three questions whose right answers are b, d and a; only Q2 has num 4, so only it may be
		// answered with flipLayout4.
		Files.write(new File(SD + "2/99901/res/2.json").toPath(), ("[" + String.format(q, "3", 1, "b") + ","
				+ String.format(q, "4", 2, "d") + "," + String.format(q, "2", 3, "a") + "]").getBytes("UTF-8"));
		Intent start = new Intent(app, TestAcitivity.class).putExtra("type", "2").putExtra("classid", "99901")
				.putExtra("bookid", "101").putExtra("packageid", "1").putExtra("classname", "Quiz");
		// Cards 2, 4, 1 hit b, d, a for 100.
		assertEquals(100, answer(start, R.id.flipLayout2, R.id.flipLayout4, R.id.flipLayout1).getIntExtra("score", -1));
		Intent some = answer(start, R.id.flipLayout1, R.id.flipLayout4, R.id.flipLayout2);
		// Cards 1, 4, 2 get only Q2 right: 1 of 3 gives 33. The wrong picks a and b go to picklist
		// and their questions Q1 and Q3 to reviewlist.
		assertEquals(33, some.getIntExtra("score", -1));
		assertEquals(Arrays.asList("a", "b"), some.getSerializableExtra("picklist"));
		List<?> review = (List<?>) some.getSerializableExtra("reviewlist");
		assertEquals("Q1 Q3", ((CalmeraPracticeManager) review.get(0)).getQue() + " " + ((CalmeraPracticeManager) review.get(1)).getQue());
		ValidateUtils.deleteDirectory(SD + "2/99901");
	}

	@Test
	public void testRetryRecreatedReviewOddTypeAndBadFile() throws Exception {
		String q = "{\"num\":\"2\",\"que\":\"Q%d\",\"type\":\"c\",\"ans\":{\"a\":\"A\",\"b\":\"B\",\"type\":\"c\",\"right\":\"b\"}}";
		new File(SD + "2/99902/res").mkdirs();
		Files.write(new File(SD + "2/99902/res/2.json").toPath(), ("[" + String.format(q, 1) + "," + String.format(q, 2) + "]").getBytes());
		Intent start = new Intent(app, TestAcitivity.class).putExtra("type", "2").putExtra("classid", "99902")
				.putExtra("bookid", "101").putExtra("packageid", "1").putExtra("classname", "Quiz");
		TestAcitivity test = Jobs.start(TestAcitivity.class, start);
		Jobs.click(test, R.id.flipLayout1);
		// First run: both answers wrong.
		Jobs.click(test, R.id.flipLayout1);
		Jobs.nextStarted(test);
		test.onDialogNegativeButtonClicked(null, 0, null); // try again: Q1 right, Q2 wrong
		Jobs.click(test, R.id.flipLayout2);
		Jobs.click(test, R.id.flipLayout1);
		Intent scored = Jobs.nextStarted(test);
		// Only the retry's answers count: picklist holds just the wrong pick on Q2.
		assertEquals(Arrays.asList("a"), scored.getSerializableExtra("picklist"));

		// A copy of the score intent, so picklist and reviewlist carry over to the review screen.
		Intent open = new Intent(scored).setClass(app, TestReviewActivity.class);
		// The review still shows Q2 after the activity is recreated.
		ActivityController<TestReviewActivity> review = Robolectric.buildActivity(TestReviewActivity.class, open).setup().recreate();
		idle();
		assertEquals("Q2", text(review.get(), R.id.tv_test_qus));
		// With type "4", the return button must still finish the review.
		TestReviewActivity odd = Jobs.start(TestReviewActivity.class, open.putExtra("type", "4"));
		odd.getActionBar().getCustomView().findViewById(R.id.imbtn_return).performClick();
		assertTrue(odd.isFinishing());

		// A question with no answers must make the test screen finish at create with a toast.
		Files.write(new File(SD + "2/99902/res/2.json").toPath(), "[{\"que\":\"Q1\"}]".getBytes());
		assertTrue(Robolectric.buildActivity(TestAcitivity.class, start).create().get().isFinishing());
		assertEquals("本课暂无练习题", Jobs.lastToast());
		ValidateUtils.deleteDirectory(SD + "2/99902");
	}

	@Test
	public void readStopwatchStopsWithTheScreen() throws Exception {
		ActivityController<ReadAcitivity> read = Robolectric.buildActivity(ReadAcitivity.class, open("1", 0, "10111")).setup();
		Jobs.click(read.get(), R.id.ib_timepause);
		TextView time = (TextView) read.get().findViewById(R.id.tv_time3);
		// Once the screen is destroyed, 2 s of looper time must not write a new time into the
		// cleared text.
		read.pause().stop().destroy();
		time.setText("");
		idleFor(2000);
		assertEquals("", time.getText().toString());
	}


	/** Answers card by card (a 4th card must be shown) and returns the score screen's intent. */
	private Intent answer(Intent start, int... cards) {
		// Each call starts a fresh test screen from the same intent, so runs do not share answers.
		TestAcitivity test = Jobs.start(TestAcitivity.class, start);
		for (int card : cards) {
			// The visibility check applies only to the fourth card.
			assertTrue(card != R.id.flipLayout4 || test.findViewById(card).getVisibility() == View.VISIBLE);
			Jobs.click(test, card);
		}
		return Jobs.nextStarted(test);
	}

	/** Downloads and opens a class from its course table; returns the class screen's intent. */
	private Intent open(String type, int unit, String classid) throws Exception {
		// Removing the class folder first makes each call download afresh. The first tap
		// downloads; the second, after state 4, unzips and starts the class screen. The book is
		// always 101.
		clean(type + "/" + classid);
		CourseListActvity table = table(type, "101");
		tap(table, unit);
		downloaded(type, classid);
		tap(table, unit);
		return Jobs.nextStarted(table);
	}

	private CourseListActvity table(String type, String bookid) {
		// packageid is always "1".
		CourseListActvity table = Jobs.start(CourseListActvity.class, new Intent(app, CourseListActvity.class)
				.putExtra("type", type).putExtra("bookid", bookid).putExtra("packageid", "1"));
		// Lets the table load its rows before any tap.
		idle();
		return table;
	}

	private static Intent started(Activity from, Class<?> screen) {
		Intent intent = Jobs.nextStarted(from);
		// Checks the started screen by class name.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private void downloaded(String type, String classid) {
		// Waits through Jobs.waitFor until the class's state is 4, the value the tests take as
		// downloaded.
		Jobs.waitFor(() -> manager(type, classid).getDownloadstate() == 4);
	}

	private static void clean(String... classes) {
		for (String c : classes) {
			ValidateUtils.deleteDirectory(SD + c);
		}
	}

	private static ExpandableListView list(Activity table) {
		return (ExpandableListView) table.findViewById(R.id.myExpandableListView);
	}

	/** Taps the class of a unit (one per unit and skill here), scrolling it into view first if needed. */
	private static void tap(Activity table, int unit) {
		ExpandableListView list = list(table);
		// Child 0 of group `unit` maps to flat position 2·unit + 1 with groups expanded, e.g. unit
		// 2 → 5.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(unit, 0));
		// A row off screen has no child view, so the list is scrolled to it and laid out first.
		if (row(list, flat) == null) {
			list.setSelection(flat);
			idle();
		}
		list.performItemClick(row(list, flat), flat, 0);
	}

	private static View row(AbsListView list, int position) {
		// Turns an adapter position into a child index, e.g. first visible 2, position 5 → child
		// 3; it gives null for rows not on screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the middle of a word with a finger, at the place the real text layout puts it. */
	private static void tapWord(TextPage page, String word) {
		Layout layout = page.getLayout();
		// The middle character of the word, e.g. "morning" in "Good morning, Amy." → 5 + 3 =
		// offset 8; only the first occurrence is used.
		int mid = page.getText().toString().indexOf(word) + word.length() / 2;
		int line = layout.getLineForOffset(mid);
		// Total padding turns layout coordinates into view coordinates; the extra 1 px lands
		// inside the character rather than on its left edge.
		float x = page.getTotalPaddingLeft() + layout.getPrimaryHorizontal(mid) + 1;
		float y = page.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static View find(Object in, int id) {
		// Accepts either an Activity or a View as the place to search.
		return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
	}

	private static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	private static boolean shown(Object in, int id) {
		return find(in, id).isShown();
	}

	private static float sp(TextView view) {
		return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void wifi(boolean on) {
		// Only the Wi-Fi network info is replaced; `on` sets both its state and its connected
		// flag.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
	}

	private DbUtils db() {
		return DbUtils.create(app);
	}

	private CalmeraClassManager manager(String type, String classid) throws Exception {
		// Filtered by the current user's id, so after j25's second login it reads that account's
		// row.
		return db().findFirst(Selector.from(CalmeraClassManager.class).where("classid", "=", classid).and("type", "=", type)
				.and("userid", "=", ValidateUtils.getUserid(app)));
	}

	private CalmeraWordManager word(String name) throws Exception {
		// Not filtered by user: the first record for the word in the table.
		return db().findFirst(Selector.from(CalmeraWordManager.class).where("wordname", "=", name));
	}

	/** Which asset the player was handed, told by its bytes. */
	private static String assetAt(FileDescriptor fd, long offset) {
		// Reads as many bytes as each asset holds, at the given offset of the descriptor, and
		// compares; a read error gives "?" at once.
		for (String name : new String[] { "right.wav", "wrong.wav" }) {
			try {
				byte[] want = Files.readAllBytes(new File("src/main/assets/" + name).toPath());
				ByteBuffer got = ByteBuffer.allocate(want.length);
				new FileInputStream(fd).getChannel().read(got, offset);
				if (Arrays.equals(want, got.array())) {
					return name;
				}
			} catch (IOException e) {
				return "?";
			}
		}
		return "?";
	}

	/** This user's study records of one kind on the stand-in. */
	private JSONArray records(String kind) throws Exception {
		// A kind absent from the reply gives an empty array, so waits on its length can start
		// before anything is synced.
		JSONArray found = Jobs.post("E_studyrecord.php", pull("record")).getJSONObject("Record").optJSONArray(kind);
		return found != null ? found : new JSONArray();
	}

	private JSONArray wordBook() throws Exception {
		// Unlike records(), a missing "Word" array throws.
		return Jobs.post("E_wordbook.php", pull("word")).getJSONArray("Word");
	}

	private String pull(String key) throws Exception {
		// The request: the given key with an empty value, the user id and ticket, an empty
		// lasttime and flag_up "0".
		return new JSONObject().put(key, "").put("userid", ValidateUtils.getUserid(app))
				.put("ticket", ValidateUtils.getTicket(app)).put("lasttime", "").put("flag_up", "0").toString();
	}

	private static File zip(File dir, String name, String... entries) throws IOException {
		File zip = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries come in name/content pairs; an odd count runs off the array.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				// An empty content string, as for "res/", writes no bytes to the entry.
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return zip;
	}
}
