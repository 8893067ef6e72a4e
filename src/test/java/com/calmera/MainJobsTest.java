/*
 * Runs the main-frame, Home, first-sync, package, book and discovery jobs end to end under
 * Robolectric. Most tests register and log in a new phone through Jobs against the local HTTP
 * server, start screens directly and drive them by typing and clicking. They then check views,
 * toasts, started intents and the rows DbUtils stored. Asynchronous replies are awaited with
 * Jobs.waitFor or settle, which waits for threads named HttpUtils to end and then idles the main
 * looper. Tests that reroute an api with Jobs.answer rely on the @After hook to restore direct
 * requests, and the helpers at the end read and write rows by field name.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordClass;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.calmera.eemmww.R;
import com.calmera.function.CourseListActvity;
import com.calmera.login.CalmeraLoginActivity;
import com.calmera.main.MainActivity;
import com.calmera.main.detail.ChooseBookActivity;
import com.calmera.main.detail.ChoosePackageActivity;
import com.calmera.main.detail.Dis2Activity;
import com.calmera.main.detail.DiscoveryActivity;
import com.calmera.main.detail.HomeActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Jobs J7-J15: the main frame, Home, first sync, packages and books, discovery and activation. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	/**
	 * The same password registers fresh phones in loginFresh and logs in directly in j12, so both
	 * uses must match.
	 */
	private static final String PW = "pw1234";

	// Robolectric cannot host TabActivity children (LocalActivityManager), so the tab screens are
	// started the way MainActivity's tabs start them.

	@Test
	public void j7TabsSwitchTypePicksTabBackTwiceLeaves() throws Exception {
		loginFresh();
		MainActivity main = Jobs.start(MainActivity.class, mainIntent(null));
		// With a null type extra the frame opens on the home tab.
		assertEquals("home", main.getTabHost().getCurrentTabTag());
		// buttons, tags and titles are parallel arrays, one tab per index, visited in an order
		// that ends back on home.
		int[] buttons = { R.id.main_tab_dis, R.id.main_tab_userinfo, R.id.main_tab_set, R.id.main_tab_home };
		String[] tags = { "dis", "userinfo", "set", "home" };
		String[] titles = { "易魔豆发现", "易魔豆个性化", "易魔豆设置", "易魔豆首页" };
		for (int i = 0; i < buttons.length; i++) {
			Jobs.click(main, buttons[i]);
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			assertEquals(titles[i], title(main));
		}
		// Each row is {type extra, expected tab tag, expected title}; the type "write" opens the
		// "set" tab, so an extra value need not equal its tag.
		String[][] types = { { "dis", "dis", "易魔豆发现" }, { "userinfo", "userinfo", "易魔豆个性化" }, { "write", "set", "易魔豆设置" } };
		for (String[] t : types) {
			main = Jobs.start(MainActivity.class, mainIntent(t[0]));
			assertEquals(t[1], main.getTabHost().getCurrentTabTag());
			assertEquals(t[2], title(main));
		}
		// One press of back (down, then up) after adding a package opens the package list once.
		main = Jobs.start(MainActivity.class, mainIntent("dis").putExtra("typethen", "package"));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(ChoosePackageActivity.class.getName(), Jobs.nextStarted(main).getComponent().getClassName());
		// A second started activity here would mean both key events opened the package list.
		assertNull(shadowOf(main).getNextStartedActivity());
		HomeActivity home = Jobs.start(HomeActivity.class, null);
		// On Home the first back press only shows the warning toast, and the process is still
		// alive afterwards.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("再按一次返回键退出", Jobs.lastToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// A second press kills the process, which ShadowProcess records so the assertion can
		// observe it.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void j8HomeShowsUserBookAndRingsOrFirstUsePanel() throws Exception {
		loginFresh();
		String phone = user().getPhone();
		HomeActivity home = Jobs.start(HomeActivity.class, null);
		// The phone is masked by keeping its first four and last four digits: 13912345678 gives
		// substring(0,4) "1391" plus "****" plus substring(7) "5678".
		assertEquals(phone.substring(0, 4) + "****" + phone.substring(7), text(home, R.id.tv_name));
		assertEquals("英语第一册", text(home, R.id.tv_bookname));
		// A freshly registered user has no learning time, so the total reads zero seconds.
		assertEquals("0秒", text(home, R.id.tv_totaltime));
		assertEquals(View.VISIBLE, home.findViewById(R.id.hcp_listen).getVisibility());
		// A drawn ring label has non-zero width; the first-use case below expects the same label
		// at width 0.
		assertTrue(wordWidth(home, "听力") > 0);
		assertEquals(View.GONE, home.findViewById(R.id.rl_first).getVisibility());
		// M-24: the change-user button opens the login screen in "change" mode.
		Jobs.click(home, R.id.im_changeuser);
		Intent next = Jobs.nextStarted(home);
		assertEquals(CalmeraLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("change", next.getStringExtra("type"));

		// Emptying both package lists of the stored user makes the next Home start show its
		// first-use panel.
		CalmeraUserInfo user = user();
		user.setPackagelistString("");
		user.setSamleListString("");
		db().update(user);
		home = Jobs.start(HomeActivity.class, null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_first).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ib_changebook2).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.hcp_listen).getVisibility());
		// The label is still found in the hierarchy but measures 0, so wordWidth succeeds and
		// returns 0.
		assertEquals(0, wordWidth(home, "听力"));
		assertEquals(View.GONE, home.findViewById(R.id.ib_changebook).getVisibility());
	}

	/** The on-screen width of the text view that shows this word. */
	private static int wordWidth(Activity screen, String word) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one match is required, so the same text elsewhere on screen fails the test
		// instead of measuring the wrong view.
		assertEquals(1, found.size());
		return found.get(0).getWidth();
	}

	@Test
	public void j9FirstSyncBringsBackUploadedRecordsAndClosesDialog() throws Exception {
		// The first login of an account marks its MainActivity intent with typefirst=login.
		assertEquals("login", loginFresh().getStringExtra("typefirst"));
		// Records are pushed before Home opens: the listen session starts 1000 s in the past and
		// lasts 125 s, which Home shows as 2 minutes 5 seconds.
		long start = System.currentTimeMillis() / 1000 - 1000;
		assertEquals("Success", push(new JSONObject()
				.put("classrecord", new JSONArray().put(new JSONObject().put("bookid", "101")
						.put("classid", "10112").put("status", "2").put("score", "80")))
				.put("timerecord", new JSONArray().put(new JSONObject().put("starttime", start)
						.put("endtime", start + 125).put("type", "listen")))).getString("Status"));

		// MainActivity turns typefirst=login into type=first for its home tab.
		HomeActivity home = Jobs.start(HomeActivity.class, new Intent().putExtra("type", "first"));
		// The first-sync dialog is already showing; the services Home started have not run until
		// runStartedServices, and their downloads are what close it.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Jobs.runStartedServices();
		Jobs.waitFor(() -> !dialog.isShowing());
		assertEquals("2分5秒", text(home, R.id.tv_totaltime));
		// 0.33 is one learned listen class out of three, cut to two decimals as in
		// homeFiguresComeFromTheStoredRows.
		assertEquals(0.33f, ring(home, R.id.hcp_listen), 0.001f);
		// Status "2" from the server maps to the learned state, and the uploaded score is stored
		// as received.
		assertEquals(Constants.CALMERA_CLASS_STATE_LEARENED, manager("101", "10112").getState());
		assertEquals("80", manager("101", "10112").getScore());
	}

	@Test
	public void j10ChoosePackageListsPackagesAndTrialsAndSelectsTheTapped() throws Exception {
		loginFresh();
		ChoosePackageActivity choose = Jobs.start(ChoosePackageActivity.class, null);
		AdapterView<?> list = (AdapterView<?>) choose.findViewById(R.id.lv_packagelist);
		// A fresh account has one package and one trial, listed in that order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("小学英语同步课程", row(list, 0, R.id.tv_package_title));
		assertEquals("小学英语提高课程（试用）", row(list, 1, R.id.tv_package_title));
		// The trial end time is stored in seconds; times 1000 gives the Date, formatted
		// yyyy-MM-dd.
		String end = new JSONArray(user().getSamleListString()).getJSONObject(0).getString("endtime");
		assertEquals("截止日期: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(end) * 1000)),
				row(list, 1, R.id.tv_total_time));

		// Tapping row 1 picks the trial: its id goes into the intent, and it becomes the only
		// package row in the select state.
		list.performItemClick(null, 1, 1);
		Intent next = Jobs.nextStarted(choose);
		assertEquals(ChooseBookActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1000003", next.getStringExtra("packageid"));
		assertEquals("1", next.getStringExtra("formpackage"));
		List<CalmeraPackage> selected = db().findAll(Selector.from(CalmeraPackage.class)
				.where("state", "=", Constants.PACKAGE_STATE_SELECT));
		assertEquals(1, selected.size());
		assertEquals("1000003", selected.get(0).getPackageid());
	}

	/** Also the rule of a refused activation: nothing stored changes and the screen stays. */
	@Test
	public void j11ActivationIsRefusedFromChoosePackageAndDis2() throws Exception {
		loginFresh();
		String lists = user().getPackagelistString() + user().getSamleListString();
		ChoosePackageActivity choose = Jobs.start(ChoosePackageActivity.class, null);
		View button = choose.findViewById(R.id.im_format);
		Jobs.type(choose, R.id.et_code, "X");
		// The activation button shows only while the code field has text, and hides as INVISIBLE,
		// not GONE, once it is cleared.
		assertEquals(View.VISIBLE, button.getVisibility());
		Jobs.type(choose, R.id.et_code, "");
		assertEquals(View.INVISIBLE, button.getVisibility());
		Jobs.type(choose, R.id.et_code, " ABCD-1234 ");
		Jobs.click(choose, R.id.im_format);
		final Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog must close even though the activation is refused.
		Jobs.waitFor(() -> !loading.isShowing());
		assertEquals("激活码不存在", Jobs.lastToast());
		assertNull(shadowOf(choose).getNextStartedActivity());
		// Joining both list strings before and after shows that neither changed.
		assertEquals(lists, user().getPackagelistString() + user().getSamleListString());
		// Still just the fresh user's package and trial.
		assertEquals(2, db().findAll(CalmeraPackage.class).size());

		Dis2Activity dis2 = Jobs.start(Dis2Activity.class, dis2Intent("1", 0));
		// The refusal, a failed request and an answer without JSON each close the spinner and say so.
		for (int code : new int[] { 0, 404, 200 }) {
			// Code 0 means no rerouting, so the server's own refusal answers; 404 and 200 with a
			// non-JSON body come from the local proxy via Jobs.answer.
			if (code != 0) {
				Jobs.answer(Constants.JS_ACTIVE, code, "Not Found");
			}
			Jobs.click(dis2, R.id.ib_code);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText("ABCD-1234");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the positive button's work, so the spinner exists before it is captured.
			idle();
			Dialog spinner = ShadowDialog.getLatestDialog();
			settle();
			assertFalse(spinner.isShowing());
			assertEquals("激活失败", Jobs.lastToast());
		}
		assertNull(shadowOf(dis2).getNextStartedActivity());
		assertEquals(lists, user().getPackagelistString() + user().getSamleListString());
	}

	@Test
	public void j12ChooseBookSelectsItAndHomeSyncsTheCurrentBook() throws Exception {
		loginFresh();
		ChooseBookActivity books = Jobs.start(ChooseBookActivity.class, bookIntent());
		final AdapterView<?> grid = (AdapterView<?>) books.findViewById(R.id.gv_book);
		// The grid fills asynchronously, so the test waits for both books before reading rows.
		Jobs.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals("英语第一册", row(grid, 0, R.id.tv_top_title));
		assertEquals("英语第二册", row(grid, 1, R.id.tv_top_title));
		grid.performItemClick(null, 1, 1);
		Intent next = Jobs.nextStarted(books);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("change", next.getStringExtra("changebook"));
		// Selecting book 102 also deselects 101, leaving one selected book.
		assertEquals(Constants.BOOK_STATE_SELECT, book("102").getState());
		assertEquals(Constants.BOOK_STATE_NOT_SELECT, book("101").getState());
		// Selecting a book stores its class managers: nine rows for the three-unit book 102,
		// against six when one unit is removed later.
		assertEquals(9, db().findAll(Selector.from(CalmeraClassManager.class).where("bookid", "=", "102")).size());

		// MainActivity forwards changebook=change to its home tab.
		HomeActivity home = Jobs.start(HomeActivity.class, new Intent().putExtra("changebook", "change"));
		assertEquals("英语第二册", text(home, R.id.tv_bookname));
		// settle lets Home's current-book sync finish; a direct login then shows the server holds
		// 102 as the current book.
		settle();
		JSONObject login = Jobs.post("E_login.php", "type=phone&account=" + user().getPhone() + "&password=" + PW);
		assertEquals("102", login.getString("Bookid"));
	}

	@Test
	public void j13DiscoveryListsCoursePackagesAndApps() throws Exception {
		loginFresh();
		DiscoveryActivity dis = Jobs.start(DiscoveryActivity.class, null);
		final AdapterView<?> courses = (AdapterView<?>) dis.findViewById(R.id.lv_package);
		Jobs.waitFor(() -> courses.getAdapter() != null && courses.getAdapter().getCount() == 2);
		assertEquals("小学英语同步课程", row(courses, 0, R.id.tv_package_title));
		assertEquals("价格: 48元", row(courses, 1, R.id.tv_total_time));

		// The app list is read through the same view id, so it is looked up again after the
		// switch.
		Jobs.click(dis, R.id.btn_dis_app);
		AdapterView<?> apps = (AdapterView<?>) dis.findViewById(R.id.lv_package);
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals("英语学习助手", row(apps, 0, R.id.tv_package_title));
		apps.performItemClick(null, 0, 0);
		Intent next = Jobs.nextStarted(dis);
		assertEquals(Dis2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("id"));
		assertEquals("英语学习助手", next.getStringExtra("name"));
		// apptype 1 marks an app; dis2Intent sends 0 for the course package.
		assertEquals(1, next.getIntExtra("apptype", -1));
	}

	@Test
	public void j14PackageDetailShowsItAndBuyStartsTheAppsIntents() throws Exception {
		loginFresh();
		Dis2Activity course = Jobs.start(Dis2Activity.class, dis2Intent("1", 0));
		assertEquals("课程详情", title(course));
		assertEquals("小学英语同步课程", text(course, R.id.tv_package_title));
		assertEquals("费用： 98", text(course, R.id.tv_total_time));
		assertEquals("两册教材的阅读、听力和口语课程", text(course, R.id.tv_detail));
		final ImageView icon = (ImageView) course.findViewById(R.id.iv_package_photo);
		// The icon loads asynchronously; a RoundedDrawable means the image loader finished and
		// applied its rounded displayer.
		Jobs.waitFor(() -> icon.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		Jobs.click(course, R.id.ib_buy);
		Intent sms = Jobs.nextStarted(course);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10000", sms.getDataString());
		assertEquals("emodou测试发送短信", sms.getStringExtra("sms_body"));

		// A package named com.example.login in the shadow package manager lets the app detail's
		// buy button find it and launch its LoginActivity with the user's id and ticket.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.login";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		Dis2Activity app = Jobs.start(Dis2Activity.class, dis2Intent("2", 1));
		assertEquals("应用详情", title(app));
		Jobs.click(app, R.id.ib_buy);
		Intent launch = Jobs.nextStarted(app);
		assertEquals("com.example.login.LoginActivity", launch.getComponent().getClassName());
		assertEquals("calmera", launch.getStringExtra("type"));
		assertEquals(user().getTicket(), launch.getStringExtra("timeticket"));
		assertEquals(user().getUserid(), launch.getStringExtra("userid"));
	}

	@Test
	public void j15TrialCourseTableOpensTheFullPackageDetail() throws Exception {
		loginFresh();
		Jobs.start(ChoosePackageActivity.class, null); // stores the trial package and its full package id
		Intent table = new Intent(RuntimeEnvironment.getApplication(), CourseListActvity.class)
				.putExtra("type", Constants.CALMERA_TYPE_LISTEN).putExtra("bookid", "102")
				.putExtra("packageid", "1000003");
		CourseListActvity list = Jobs.start(CourseListActvity.class, table);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ib_buy_complete_package).getVisibility());
		// A package list answer without JSON opens nothing; the next tap fetches it again.
		Jobs.answer(Constants.JS_GET_PACKAGELIST, 200, "Not Found");
		Jobs.click(list, R.id.ib_buy_complete_package);
		settle();
		assertNull(shadowOf(list).getNextStartedActivity());
		Jobs.answerDirect();
		Jobs.click(list, R.id.ib_buy_complete_package);
		Intent next = Jobs.nextStarted(list);
		assertEquals(Dis2Activity.class.getName(), next.getComponent().getClassName());
		// Trial 1000003 belongs to full package 3, whose id, name and price the detail receives.
		assertEquals("3", next.getStringExtra("id"));
		assertEquals("小学英语提高课程", next.getStringExtra("name"));
		assertEquals("48", next.getStringExtra("cos"));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void homeFiguresComeFromTheStoredRows() throws Exception {
		// Rows are seeded straight into the database without logging in: user 77 with an empty
		// nickname, one selected package and one selected book.
		save(new CalmeraUserInfo(), "userid", "77", "phone", "13912345678", "nikiname", "",
				"packagelistString", "[]", "samleListString", "");
		save(new CalmeraPackage(), "packageid", "5", "userid", "77", "state", Constants.PACKAGE_STATE_SELECT);
		save(new CalmeraBook3(), "bookid", "50", "packageid", "5", "userid", "77", "bookname", "Book Fifty",
				"state", Constants.BOOK_STATE_SELECT);
		// listen 2 of 3 learned, read 1 of 3, speak 0 of 3; a row without a type is not counted.
		String[] types = { "2", "2", "2", "1", "1", "1", "3", "3", "3", null };
		// states pair with types by index; only state 2 counts as learned.
		int[] states = { 2, 2, 1, 2, 0, 0, 1, 0, 0, 2 };
		for (int i = 0; i < types.length; i++) {
			save(new CalmeraClassManager(), "bookid", "50", "classid", "50" + i, "userid", "77", "type", types[i],
					"state", states[i], "score", "0");
		}
		// Time sums to (4000-1000)+(5725-5000)=3725 s, or 1 h 2 min 5 s, shown as one hour two
		// minutes, without seconds.
		save(new CalmeraLearnTime(), "userid", "77", "startTime", 1000L, "endTime", 4000L, "type", "listen");
		save(new CalmeraLearnTime(), "userid", "77", "startTime", 5000L, "endTime", 5725L, "type", "read");
		// Word class 900 has size 10 and four of its five words have rightTimes 1, so the words
		// ring reads 4/10 = 0.4: the base is size, not the five stored words.
		save(new CalmeraWordClass(), "bookid", "50", "userid", "77", "classid", "900", "size", 10);
		for (int i = 0; i < 5; i++) {
			save(new CalmeraWord(), "wordname", "w" + i, "classid", "900");
			save(new CalmeraWordManager(), "userid", "77", "wordname", "w" + i, "rightTimes", i < 4 ? 1 : 0);
		}

		HomeActivity home = Jobs.start(HomeActivity.class, null);
		assertEquals("1391****5678", text(home, R.id.tv_name));
		assertEquals("Book Fifty", text(home, R.id.tv_bookname));
		assertEquals("1小时2分", text(home, R.id.tv_totaltime));
		// listen 2/3 and read 1/3 are cut to 0.66 and 0.33 rather than rounded.
		assertEquals(0.66f, ring(home, R.id.hcp_listen), 0.001f);
		assertEquals(0.33f, ring(home, R.id.hcp_read), 0.001f);
		assertEquals(0f, ring(home, R.id.hcp_speak), 0.001f);
		assertEquals(0.4f, ring(home, R.id.hcp_words), 0.001f);
		// 3 of 9 classes * 75 + 4 of 10 words * 25 = 25 + 10
		assertEquals(35, ((ProgressBar) home.findViewById(R.id.pb_total)).getProgress());

		// No word learned yet still counts the finished classes; a user without a nickname shows the
		// masked phone; with no user row Home still opens, on its first-use panel.
		clear(CalmeraWordManager.class);
		CalmeraUserInfo u = user();
		// A null nickname, not only an empty one, must still fall back to the masked phone.
		u.setNikiname(null);
		db().update(u);
		home = Jobs.start(HomeActivity.class, null);
		// With no word managers the word share is 0, leaving 3/9*75 = 25.
		assertEquals(25, ((ProgressBar) home.findViewById(R.id.pb_total)).getProgress());
		assertEquals("1391****5678", text(home, R.id.tv_name));
		clear(CalmeraUserInfo.class);
		home = Jobs.start(HomeActivity.class, null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_first).getVisibility());
	}

	@Test
	public void firstSyncThatBringsTheBookShowsTheRingsAndABadBookSyncAnswerIsReported() throws Exception {
		loginFresh();
		CalmeraBook3 first = book("101");
		// Book 101 is deselected so Home opens on its first-use panel, then reselected before the
		// services run, so the panel must hide once the dialog closes.
		first.setState(Constants.BOOK_STATE_NOT_SELECT);
		db().update(first);
		HomeActivity home = Jobs.start(HomeActivity.class, new Intent().putExtra("type", "first"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_first).getVisibility());
		first.setState(Constants.BOOK_STATE_SELECT);
		db().update(first);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		Jobs.runStartedServices();
		Jobs.waitFor(() -> !dialog.isShowing());
		assertEquals(View.GONE, home.findViewById(R.id.rl_first).getVisibility());
		for (int id : new int[] { R.id.hcp_listen, R.id.pb_total, R.id.tv_totaltime, R.id.ib_changebook }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}

		// A non-JSON reply to the current-book sync must give its own failure toast.
		Jobs.answer(Constants.JS_SYC_CURRENTBOOK, 200, "Not Found");
		Jobs.start(HomeActivity.class, new Intent().putExtra("changebook", "change"));
		settle();
		assertEquals("同步book失败2", Jobs.lastToast());
	}

	@Test
	public void downloadedRecordsMergeKeepingHigherStateAndScore() throws Exception {
		// User 78 has two local classes; the remote list holds one row for each plus a new class
		// 3.
		save(new CalmeraUserInfo(), "userid", "78");
		save(new CalmeraClassManager(), "bookid", "60", "classid", "1", "userid", "78", "type", "2",
				"state", 1, "score", "90");
		save(new CalmeraClassManager(), "bookid", "60", "classid", "2", "userid", "78", "type", "2",
				"state", 2, "score", "10");
		JSONArray remote = new JSONArray()
				.put(new JSONObject().put("bookid", "60").put("classid", "1").put("status", "2").put("score", "40"))
				.put(new JSONObject().put("bookid", "60").put("classid", "2").put("status", "0").put("score", "70"))
				.put(new JSONObject().put("bookid", "60").put("classid", "3").put("status", "1").put("score", "20"));
		ValidateUtils.updateStudyRecordFromServer(remote.toString(), "78", RuntimeEnvironment.getApplication());
		// Each row is {classid, expected state, expected score}. Class 1 keeps score 90 but takes
		// state 2, class 2 keeps state 2 but takes score 70, and class 3 is added as received, so
		// state and score each merge by keeping the higher value.
		String[][] merged = { { "1", "2", "90" }, { "2", "2", "70" }, { "3", "1", "20" } };
		for (String[] m : merged) {
			assertEquals(Integer.parseInt(m[1]), manager("60", m[0]).getState());
			assertEquals(m[2], manager("60", m[0]).getScore());
		}

		String times = new JSONArray().put(new JSONObject().put("starttime", "100").put("endtime", "160")
				.put("type", "read")).toString();
		ValidateUtils.updateTimeRecordFromServer(times, "78", RuntimeEnvironment.getApplication());
		// The same time record applied twice leaves one row, so repeated downloads add no
		// duplicate sessions.
		ValidateUtils.updateTimeRecordFromServer(times, "78", RuntimeEnvironment.getApplication());
		assertEquals(1, db().findAll(CalmeraLearnTime.class).size());
	}

	@Test
	public void syncServicesTellAReplyWithoutJsonAsUnparseable() throws Exception {
		loginFresh();
		Application app = RuntimeEnvironment.getApplication();
		CalmeraUserInfo u = user();
		// Each intent is only built here; startService queues it, and runStartedServices runs it
		// while its api is rerouted.
		Intent[] requests = { ValidateUtils.getStudyRecord(app, Constants.STUDY_RECORD_HAVE),
				ValidateUtils.sycTime(app, 100L, 160L, "read", u.getUserid(), u.getTicket(), Constants.STUDY_RECORD_HAVE),
				ValidateUtils.sycWordBookRecord(app, u.getUserid(), u.getTicket(), Constants.STUDY_RECORD_HAVE) };
		// apis pairs with requests by index; the time sync posts to the same api as the
		// study-record download.
		String[] apis = { Constants.JS_STUDY_RECORD, Constants.JS_STUDY_RECORD, Constants.JS_SYC_WORDBOOK };
		for (int i = 0; i < requests.length; i++) {
			// The count is taken before each round, so the wait ends on this round's toast and not
			// an earlier one.
			final int shown = ShadowToast.shownToastCount();
			Jobs.answer(apis[i], 200, "Bad Gateway");
			app.startService(requests[i]);
			Jobs.runStartedServices();
			Jobs.waitFor(() -> ShadowToast.shownToastCount() > shown);
			assertEquals("同步失败2", Jobs.lastToast());
		}
	}

	@Test
	public void theTappedBookIsTheOneSelected() throws Exception {
		loginFresh();
		// A book the server no longer lists keeps its old row, so row order is not bookid order.
		save(new CalmeraBook3(), "bookid", "200", "packageid", "1", "userid", user().getUserid(),
				"bookname", "旧课本", "state", Constants.BOOK_STATE_NOT_SELECT);
		ChooseBookActivity books = Jobs.start(ChooseBookActivity.class, bookIntent());
		final AdapterView<?> grid = (AdapterView<?>) books.findViewById(R.id.gv_book);
		Jobs.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// A third, older row exists, yet row 1 is still book 102, so the tap must select the book
		// of the row tapped.
		assertEquals("英语第二册", row(grid, 1, R.id.tv_top_title));
		grid.performItemClick(null, 1, 1);
		assertEquals("change", Jobs.nextStarted(books).getStringExtra("changebook"));
		assertEquals(Constants.BOOK_STATE_SELECT, book("102").getState());
		assertEquals(Constants.BOOK_STATE_NOT_SELECT, book("200").getState());

		// On a later visit the list comes from the database, in the same order.
		books = Jobs.start(ChooseBookActivity.class, bookIntent());
		AdapterView<?> again = (AdapterView<?>) books.findViewById(R.id.gv_book);
		// On the second visit row 0 is book 101, read back from the stored rows.
		assertEquals("英语第一册", row(again, 0, R.id.tv_top_title));
		again.performItemClick(null, 0, 0);
		assertEquals("change", Jobs.nextStarted(books).getStringExtra("changebook"));
		assertEquals(Constants.BOOK_STATE_SELECT, book("101").getState());
	}

	@Test
	public void bookListIsFetchedAgainWhenThePackageChangedAndOnPull() throws Exception {
		loginFresh();
		Jobs.start(ChooseBookActivity.class, bookIntent());
		// The first visit stores the change time that the server sends with the book list.
		Jobs.waitFor(() -> pack("1").getChangetime() != null && bookIds().size() == 2);
		assertEquals(Integer.valueOf(1700000000), pack("1").getChangetime());
		final List<Integer> first = bookIds();

		Jobs.start(ChooseBookActivity.class, bookIntent()); // the stand-in answers NEW
		settle();
		// Unchanged row ids show that the book rows were left as they were.
		assertEquals(first, bookIds());

		CalmeraPackage p = pack("1");
		// An older stored change time makes the next visit treat the list as out of date and
		// replace the book rows, which gives them new ids.
		p.setChangetime(1);
		db().update(p);
		ChooseBookActivity books = Jobs.start(ChooseBookActivity.class, bookIntent()); // OLD
		Jobs.waitFor(() -> !first.equals(bookIds()) && pack("1").getChangetime() == 1700000000);

		final List<Integer> second = bookIds();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) books.findViewById(R.id.swiperefresh);
		// The refresh listener is a private field of SwipeRefreshLayout, so it is read by
		// reflection to simulate a pull.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		Jobs.waitFor(() -> !second.equals(bookIds()) && bookIds().size() == 2);
		// After the pull the selection of book 101 carries over to the new rows.
		assertEquals(Constants.BOOK_STATE_SELECT, book("101").getState());
	}

	@Test
	public void bookListAndBookDetailCopeWithOtherUnitCountsAndBadAnswers() throws Exception {
		loginFresh();
		Jobs.start(ChooseBookActivity.class, bookIntent());
		Jobs.waitFor(() -> pack("1").getChangetime() != null && bookIds().size() == 2);
		// The screen gets a non-JSON package-update answer and is only settled; the test goes on
		// as long as nothing throws.
		Jobs.answer(Constants.JS_UPDATE_PACKAGE, 200, "Not Found");
		Jobs.start(ChooseBookActivity.class, bookIntent());
		settle();
		// A change time stored but no book rows: the list is fetched again.
		clear(CalmeraBook3.class);
		Jobs.answerDirect();
		ChooseBookActivity books = Jobs.start(ChooseBookActivity.class, bookIntent());
		final AdapterView<?> grid = (AdapterView<?>) books.findViewById(R.id.gv_book);
		Jobs.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		// A book of two units is stored whole.
		CalmeraUserInfo u = user();
		JSONObject two = Jobs.post(Constants.JS_BOOK_INFO, "packageid=1&bookid=102&userid=" + u.getUserid()
				+ "&ticket=" + u.getTicket());
		// Removing the third unit from a real book-info reply gives a two-unit book.
		two.getJSONArray("Unit").remove(2);
		Jobs.answer(Constants.JS_BOOK_INFO, 200, two.toString());
		grid.performItemClick(null, 1, 1);
		assertEquals("change", Jobs.nextStarted(books).getStringExtra("changebook"));
		assertEquals(6, db().findAll(Selector.from(CalmeraClassManager.class).where("bookid", "=", "102")).size());

		// A failed request and an answer without JSON close the dialog with a message.
		String[][] bad = { { "404", "0", "请检查网络连接" }, { "200", "1", "获取课程列表失败" } };
		// Each row of bad is {HTTP code, grid position to tap, expected toast}, and both are
		// served for JS_BOOK_INFO.
		for (String[] b : bad) {
			Jobs.answer(Constants.JS_BOOK_INFO, Integer.parseInt(b[0]), "Not Found");
			grid.performItemClick(null, Integer.parseInt(b[1]), 0);
			final Dialog loading = ShadowDialog.getLatestDialog();
			Jobs.waitFor(() -> !loading.isShowing());
			assertEquals(b[2], Jobs.lastToast());
		}
	}

	@Test
	public void packageListStopsOnAFailedOrBadAnswerAndAfterTheScreenIsGone() throws Exception {
		loginFresh();
		Jobs.answer(Constants.JS_GET_PACKAGELIST, 404, "Not Found");
		DiscoveryActivity dis = Jobs.start(DiscoveryActivity.class, null);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) dis.findViewById(R.id.swiperefresh);
		// Refreshing is switched on by hand so the test can see the failed fetch switch it off.
		swipe.setRefreshing(true);
		settle();
		assertFalse(swipe.isRefreshing());
		assertEquals("请检查网络连接", Jobs.lastToast());
		Jobs.answer(Constants.JS_GET_PACKAGELIST, 200, "Not Found");
		Jobs.start(DiscoveryActivity.class, null);
		settle();
		// A second screen is created and torn down at once; the settle after it runs any late
		// reply, which must not throw once the screen is gone.
		Robolectric.buildActivity(DiscoveryActivity.class).setup().pause().stop().destroy();
		settle();
	}

	// ---- helpers ----

	@After
	public void answerDirect() {
		// Runs after every test, even one that never rerouted, where it only resets the proxy
		// selector.
		Jobs.answerDirect();
	}

	private static void clear(Class<?> table) throws Exception {
		for (Object row : db().findAll(table)) {
			db().delete(row);
		}
	}

	/** Registers a fresh phone on the stand-in and logs it in; returns the MainActivity intent. */
	private static Intent loginFresh() throws Exception {
		StandInServer.ensureRunning();
		Random random = new Random();
		while (true) {
			String phone = "139" + String.format("%08d", random.nextInt(100000000));
			// mid is the three digits that the mask hides (positions 4 to 6). A phone is retried
			// until mid occurs only there and registration succeeds. For example, 13912345678
			// gives mid "234", found only at index 4.
			String mid = phone.substring(4, 7);
			if (phone.indexOf(mid) == 4 && phone.lastIndexOf(mid) == 4 && "Success".equals(Jobs.post("E_register.php",
					"type=phone&account=" + phone + "&password=" + PW).getString("Status"))) {
				return Jobs.login(phone, PW);
			}
		}
	}

	/** Uploads study records for the logged-in user, as another device would. */
	private static JSONObject push(JSONObject record) throws Exception {
		CalmeraUserInfo u = user();
		// The whole JSON object is URL-encoded as the body, with an empty lasttime and flag_up set
		// to STUDY_RECORD_HAVE.
		JSONObject body = new JSONObject().put("record", record).put("userid", u.getUserid())
				.put("ticket", u.getTicket()).put("lasttime", "").put("flag_up", Constants.STUDY_RECORD_HAVE);
		return Jobs.post(Constants.JS_STUDY_RECORD, URLEncoder.encode(body.toString(), "UTF-8"));
	}

	/** Waits until no HTTP request of the app is in flight, then runs what it posted. */
	private static void settle() {
		Jobs.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getName().equals("HttpUtils")));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a row with the given field values (name, value, ...). */
	private static void save(Object row, Object... fields) throws Exception {
		// fields alternate between a name and a value; each name must be declared on the row's own
		// class, and a value of the wrong type makes Field.set throw.
		for (int i = 0; i < fields.length; i += 2) {
			Field f = row.getClass().getDeclaredField((String) fields[i]);
			f.setAccessible(true);
			f.set(row, fields[i + 1]);
		}
		db().saveBindingId(row);
	}

	private static Intent mainIntent(String type) {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", type);
	}

	private static Intent bookIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), ChooseBookActivity.class)
				.putExtra("packageid", "1").putExtra("formpackage", "1");
	}

	/** The extras CourseFragment sends for a package of the stand-in's catalogue. */
	private static Intent dis2Intent(String id, int apptype) {
		// Only id "1" is the course; any other id gets the app's extras.
		boolean course = id.equals("1");
		return new Intent(RuntimeEnvironment.getApplication(), Dis2Activity.class).putExtra("id", id)
				.putExtra("name", course ? "小学英语同步课程" : "英语学习助手")
				.putExtra("des", course ? "两册教材的阅读、听力和口语课程" : "配套的学习应用")
				.putExtra("cos", course ? "98" : "0").putExtra("url", "icons/package" + id + ".png")
				.putExtra("apptype", apptype);
	}

	private static DbUtils db() {
		// Each call creates its DbUtils from the application context.
		return DbUtils.create(RuntimeEnvironment.getApplication());
	}

	private static CalmeraUserInfo user() throws Exception {
		// Takes whichever user row comes first; the tests keep only the one saved or logged in.
		return db().findFirst(CalmeraUserInfo.class);
	}

	private static CalmeraPackage pack(String id) throws Exception {
		return db().findFirst(Selector.from(CalmeraPackage.class).where("packageid", "=", id));
	}

	private static CalmeraBook3 book(String id) throws Exception {
		return db().findFirst(Selector.from(CalmeraBook3.class).where("bookid", "=", id));
	}

	private static List<Integer> bookIds() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Ordering by id lets two lists show whether the book rows were replaced (new ids) or
		// kept.
		for (CalmeraBook3 b : db().<CalmeraBook3>findAll(Selector.from(CalmeraBook3.class).orderBy("id"))) {
			ids.add(b.getId());
		}
		return ids;
	}

	private static CalmeraClassManager manager(String bookid, String classid) throws Exception {
		return db().findFirst(Selector.from(CalmeraClassManager.class).where("bookid", "=", bookid)
				.and("classid", "=", classid));
	}

	private static float ring(Activity a, int id) {
		return ((HoloCircularProgressBar) a.findViewById(id)).getProgress();
	}

	private static String title(Activity a) {
		// Screen titles sit in the action bar's custom view, not in the activity's layout.
		return text(a.getActionBar().getCustomView(), R.id.ancionbartext);
	}

	/** The text of a view in row i of a list, as its adapter draws it. */
	private static String row(AdapterView<?> list, int i, int id) {
		// A null convertView makes the adapter inflate a fresh row, so the row need not be on
		// screen.
		return text(list.getAdapter().getView(i, null, list), id);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
