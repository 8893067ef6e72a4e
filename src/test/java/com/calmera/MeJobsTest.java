/*
 * Robolectric tests drive the Me tab, the profile editor and the Settings rows through their real
 * screens, and check what those screens show, store and start. Each test logs in or registers
 * through Jobs, and may seed the xUtils database directly with learn-time or user rows. It then
 * starts a screen, clicks and types into it, and reads views, the latest toast or dialog, the
 * clipboard or the next started intent. Screens are chained with startNext, which starts the
 * requested activity with that very intent, so extras such as type and userid flow on. Checks that
 * follow a server reply wait through Jobs.waitFor instead of reading at once.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.util.Constants;
import com.calmera.eemmww.R;
import com.calmera.login.CalmeraLoginActivity;
import com.calmera.login.SlidingScreenActivity;
import com.calmera.main.MainActivity;
import com.calmera.main.detail.AboutUsActivity;
import com.calmera.main.detail.ChangeEmailActivity;
import com.calmera.main.detail.ChangePasswordActivity;
import com.calmera.main.detail.CommentsActivity;
import com.calmera.main.detail.CommonQuestionActivity;
import com.calmera.main.detail.HomeActivity;
import com.calmera.main.detail.MarkActivity;
import com.calmera.main.detail.SetActivity;
import com.calmera.main.detail.UserInfoActivity;
import com.calmera.main.detail.UserinfoCompleteActivity;
import com.calmera.main.detail.WeChatActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.lidroid.xutils.DbUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Me tab and Settings: J36-J40 and J1 from Settings, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
	/**
	 * Password for accounts these tests register themselves, so the password change in j38 is made
	 * on a fresh account and not on Jobs.PHONE.
	 */
	private static final String PW = "pw2468";

	// ---- the jobs ----

	@Test
	public void j36MeTabShowsTodaysStudyCharts() throws Exception {
		String userid = loggedIn(Jobs.PHONE, Jobs.PASSWORD);
		// One 150-second listening row today gives the pie a single slice of 150. Today's point on
		// the line is 150/60 = 2.5 minutes, and the total reads two minutes thirty seconds.
		learn(userid, 0, "listen", 150);
		UserInfoActivity me = Jobs.start(UserInfoActivity.class, null);
		PieData pie = ((PieChart) me.findViewById(R.id.chart1)).getData();
		assertEquals("[听]", pie.getXVals().toString());
		assertEquals(150f, pie.getDataSet().getYVals().get(0).getVal(), 0f);
		// Index 6 of the line is today and index 0 is six days ago, as the x labels checked in
		// pieAndLineFiguresFromKnownLearnTimeRows show.
		assertEquals(2.5f, line(me).get(6).getVal(), 0.001f);
		assertEquals("2分30秒", text(me, R.id.tv_total_time));
	}

	@Test
	public void j37ProfileEditsReachTheServerAndShow() throws Exception {
		// A fresh account, so the edited name, nickname and email are the only profile values it
		// has.
		String phone = Jobs.register(PW);
		loggedIn(phone, PW);
		UserInfoActivity me = Jobs.start(UserInfoActivity.class, null);
		Jobs.click(me, R.id.rl_face);
		// Tapping the face row opens the profile editor, and each edit below goes from a row to
		// the change screen and back.
		UserinfoCompleteActivity complete = startNext(me, UserinfoCompleteActivity.class);
		edit(complete, R.id.rl_username, "username", "张小明");
		edit(complete, R.id.rl_nikiname, "nikiname", "小明");
		edit(complete, R.id.rl_email, "email", "xm@example.com");
		// The local user row already holds all three values, so each accepted update is also
		// written to the database.
		CalmeraUserInfo user = storedUser();
		assertEquals("张小明/小明/xm@example.com", user.getUsername() + "/" + user.getNikiname() + "/" + user.getEmail());
		// Freshly started screens show the values too, so they read what was stored rather than
		// anything kept in memory.
		complete = Jobs.start(UserinfoCompleteActivity.class, null);
		assertEquals("张小明/小明/xm@example.com", text(complete, R.id.tv_username) + "/"
				+ text(complete, R.id.tv_nikiname) + "/" + text(complete, R.id.tv_email));
		assertEquals("张小明", text(Jobs.start(UserInfoActivity.class, null), R.id.tv_name));
		// a new login stores what the server keeps
		clear(CalmeraUserInfo.class);
		// With the local user row deleted, logging in again rebuilds it from the server's reply,
		// which proves the edits reached the server and not just the database.
		loggedIn(phone, PW);
		user = storedUser();
		assertEquals("张小明/小明/xm@example.com", user.getUsername() + "/" + user.getNikiname() + "/" + user.getEmail());
	}

	@Test
	public void j37PickedAvatarIsShownByHomeMeAndSettings() throws Exception {
		loggedIn(Jobs.register(PW), PW);
		File face = new File(Environment.getExternalStorageDirectory(), "faceImage.jpg");
		// An empty image cache, as after a restart; each screen's icon load is counted when it ends.
		ImageLoader loader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; destroying it drops anything cached earlier, so
		// every screen must load the face anew.
		if (loader.isInited()) {
			loader.destroy();
		}
		ExecutorService pool = Executors.newSingleThreadExecutor();
		AtomicInteger loads = new AtomicInteger();
		// Every load task runs on one background thread and bumps loads only after the task
		// returns, so the count tells how many loads have fully ended.
		loader.init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication()).taskExecutor(task -> pool.execute(() -> {
			task.run();
			loads.incrementAndGet();
		})).build());
		UserinfoCompleteActivity complete = Jobs.start(UserinfoCompleteActivity.class, null);
		Jobs.click(complete, R.id.iv_face);
		// The face click asks for a picked image by result, so the test answers that request
		// itself instead of a gallery app.
		Intent pick = shadowOf(complete).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 7 by 5 solid red image, PNG-encoded and served for the content URI, lets the saved
		// JPEG be recognised by its size and colour wherever it is shown.
		Bitmap picked = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picked.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(complete.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Delivering RESULT_OK with the URI makes the screen read the picture through its content
		// resolver and write faceImage.jpg in external storage.
		shadowOf(complete).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(face.isFile());
		assertFace(((ImageView) complete.findViewById(R.id.iv_face)).getDrawable());
		// Each later screen loads its icon through the fresh loader, and afterIconLoad waits for
		// that one load before the drawable is read.
		assertFace(afterIconLoad(loads, Jobs.start(HomeActivity.class, null), R.id.ci_head));
		assertFace(afterIconLoad(loads, Jobs.start(UserInfoActivity.class, null), R.id.ci_face));
		assertFace(afterIconLoad(loads, Jobs.start(SetActivity.class, null), R.id.circleImageView1));
		loader.destroy();
	}

	@Test
	public void j38ChangePasswordThenTheNewOneLogsIn() throws Exception {
		String phone = Jobs.register(PW);
		loggedIn(phone, PW);
		ChangePasswordActivity change = startNext(fromSettings(R.id.rl_change_password), ChangePasswordActivity.class);
		Jobs.type(change, R.id.et_old, PW);
		Jobs.type(change, R.id.et_nword, "new135");
		Jobs.type(change, R.id.et_confrimword, "new135");
		Jobs.click(change, R.id.ib_tijiao);
		// Success sends the user to the login screen with the phone in the rgstype extra.
		Intent login = Jobs.nextStarted(change);
		assertEquals(CalmeraLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(phone, login.getStringExtra("rgstype"));
		assertEquals("修改密码成功", Jobs.lastToast());
		// Jobs.login returns the intent the login screen started; MainActivity there means the
		// server accepted the new password.
		assertEquals(MainActivity.class.getName(), Jobs.login(phone, "new135").getComponent().getClassName());
	}

	@Test
	public void j39SendAComment() throws Exception {
		loggedIn(Jobs.PHONE, Jobs.PASSWORD);
		CommentsActivity comments = startNext(fromSettings(R.id.rl_comments), CommentsActivity.class);
		Jobs.type(comments, R.id.editText1, "单词发音很清楚");
		// The counter shows typed characters against a limit of 200, and the comment is 7
		// characters long.
		assertEquals("7/200", text(comments, R.id.textView1));
		Jobs.click(comments, R.id.ib_tijiao);
		// The success toast comes only after the server replies, hence the wait.
		waitToast("您的意见提交成功");
		// On success the field is cleared and a thank-you dialog is shown.
		assertEquals("", text(comments, R.id.editText1));
		assertEquals("非常感谢您的建议，我们的客服将会在三个工作日内处理。", dialogMessage());
	}

	@Test
	public void j40FollowWeChat() throws Exception {
		loggedIn(Jobs.PHONE, Jobs.PASSWORD);
		WeChatActivity weChat = startNext(fromSettings(R.id.rl_wechat), WeChatActivity.class);
		Jobs.click(weChat, R.id.btn_wechat);
		// With no WeChat package installed, the button only shows a toast and starts nothing.
		assertEquals("请先安装微信", Jobs.lastToast());
		assertNull(shadowOf(weChat).getNextStartedActivity());
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Installing a package named com.tencent.mm through the shadow package manager is enough
		// for the screen to treat WeChat as present.
		shadowOf(weChat.getPackageManager()).installPackage(wx);
		Jobs.click(weChat, R.id.btn_wechat);
		// Then the public account name goes to the clipboard and WeChat's launcher activity is
		// started.
		ClipboardManager clip = (ClipboardManager) weChat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("示例学堂", clip.getText().toString());
		assertEquals("公众号已经复制到剪贴板", Jobs.lastToast());
		Intent launch = Jobs.nextStarted(weChat);
		assertEquals("com.tencent.mm/com.tencent.mm.ui.LauncherUI", launch.getComponent().flattenToString());
	}

	@Test
	public void j40FaqAboutUsAndRatePagesOpenFromSettings() throws Exception {
		loggedIn(Jobs.PHONE, Jobs.PASSWORD);
		// Each row opens its screen, which is identified by its action-bar title.
		assertEquals("常见问题", text(startNext(fromSettings(R.id.rl_common_question), CommonQuestionActivity.class), R.id.ancionbartext));
		assertEquals("关于我们", text(startNext(fromSettings(R.id.rl_about_us), AboutUsActivity.class), R.id.ancionbartext));
		MarkActivity mark = startNext(fromSettings(R.id.rl_mark), MarkActivity.class);
		assertEquals("评分", text(mark, R.id.ancionbartext));
		// The return button on the rate page starts another screen whose type extra is write.
		Jobs.click(mark, R.id.imbtn_return);
		assertEquals("write", Jobs.nextStarted(mark).getStringExtra("type"));
	}

	@Test
	public void j1GuideFromSettingsGoesBackToSettings() throws Exception {
		loggedIn(Jobs.PHONE, Jobs.PASSWORD);
		SlidingScreenActivity guide = startNext(fromSettings(R.id.rl_guide), SlidingScreenActivity.class);
		// Settings opens the guide with type set, and the start button's behaviour below depends
		// on it.
		assertEquals("set", guide.getIntent().getStringExtra("type"));
		((ViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(2, false);
		// Idling the main looper lets the pager settle on the third page so its start button can
		// be clicked.
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.btn_start).performClick();
		// Opened from Settings, the guide finishes back to Settings instead of starting another
		// screen.
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	// ---- the rules they rest on ----

	@Test
	public void pieAndLineFiguresFromKnownLearnTimeRows() throws Exception {
		String userid = loggedIn(Jobs.PHONE, Jobs.PASSWORD);
		// Today's rows are listen 135, word 30, speak 45, read 90 and an untyped 30, which make
		// 330 s. That gives a today point of 5.5 and a total of five minutes thirty, and the other
		// user's 600 s never counts.
		learn(userid, 0, "listen", 60);
		learn(userid, 0, "listen", 75); // today 135 s of listening
		learn(userid, 0, "word", 30);
		learn(userid, 0, "speak", 45);
		learn(userid, 0, "read", 90);
		learn(userid, 0, null, 30); // counts in the total, has no slice
		learn("99999", 0, "read", 600); // another user's row
		// Yesterday 90 + 45 = 135 s gives 2.25 at index 5, and six days ago 30 s gives 0.5 at
		// index 0; days 2 to 5 have no rows and show 0.
		learn(userid, 1, "read", 90);
		learn(userid, 1, "word", 45);
		learn(userid, 6, "speak", 30);
		learn(userid, 7, "speak", 600); // older than the seven days
		// This row carries today's MM-dd but its times lie a year back, and the totals stay at 330
		// s, so the screen does not match on the date string alone.
		learn(userid, 365, "listen", 600); // today's "MM-dd", a year ago
		UserInfoActivity me = Jobs.start(UserInfoActivity.class, null);
		PieData pie = ((PieChart) me.findViewById(R.id.chart1)).getData();
		// Slices follow the type order word, speak, read, listen, with x indexes 0 to 3.
		assertEquals("[单词, 说, 读, 听]", pie.getXVals().toString());
		assertEquals("[30.0@0, 45.0@1, 90.0@2, 135.0@3]", str(pie.getDataSet().getYVals()));
		assertEquals("[0.5@0, 0.0@1, 0.0@2, 0.0@3, 0.0@4, 2.25@5, 5.5@6]", str(line(me)));
		LineChart chart = (LineChart) me.findViewById(R.id.chart2);
		// The line's labels run from six days ago at index 0 to today at index 6.
		assertEquals(day(6), chart.getData().getXVals().get(0));
		assertEquals(day(0), chart.getData().getXVals().get(6));
		assertEquals("5分30秒", text(me, R.id.tv_total_time));

		// After a refill, types with no time today get no slice, so the remaining two are
		// reindexed 0 and 1, and 45 + 135 = 180 s is 3 minutes.
		clear(CalmeraLearnTime.class);
		learn(userid, 0, "speak", 45);
		learn(userid, 0, "listen", 135);
		me = Jobs.start(UserInfoActivity.class, null);
		pie = ((PieChart) me.findViewById(R.id.chart1)).getData();
		assertEquals("[说, 听]", pie.getXVals().toString());
		assertEquals("[45.0@0, 135.0@1]", str(pie.getDataSet().getYVals()));
		assertEquals(3f, line(me).get(6).getVal(), 0.001f);

		clear(CalmeraLearnTime.class);
		learn(userid, 0, "read", 45);
		me = Jobs.start(UserInfoActivity.class, null);
		// Under one minute the total shows seconds only, and 45 s is 0.75 on the line.
		assertEquals("45秒", text(me, R.id.tv_total_time));
		assertEquals(0.75f, line(me).get(6).getVal(), 0.001f);
	}

	@Test
	public void profileFieldChecks() throws Exception {
		String phone = Jobs.register(PW);
		String userid = loggedIn(phone, PW);
		// Each bad address gets a fresh screen and serves as the failure message, so a failing
		// case names itself. Empty input, a missing @, a missing domain dot, a missing local part
		// and a space are each refused on the spot with a toast and no navigation.
		for (String bad : new String[] { "", "xm", "xm@", "xm@example", "@example.com", "x m@example.com" }) {
			ChangeEmailActivity email = changeScreen("email", userid);
			Jobs.type(email, R.id.tv_phoneoremail, bad);
			Jobs.click(email, R.id.btn_submit);
			assertEquals(bad, "请输入正确的Email", Jobs.lastToast());
			assertNull(bad, shadowOf(email).getNextStartedActivity());
		}
		// One screen serves all three fields, and the type extra picks its title.
		assertEquals("修改邮箱", text(changeScreen("email", userid), R.id.ancionbartext));
		assertEquals("真实姓名", text(changeScreen("username", userid), R.id.ancionbartext));
		assertEquals("修改昵称", text(changeScreen("nikiname", userid), R.id.ancionbartext));
		// a value the server refuses: its Message is shown and the stored user stays
		ChangeEmailActivity nick = changeScreen("nikiname", userid);
		// Three spaces are not refused by the screen itself the way bad emails are, so the refusal
		// comes back from the server and must be awaited.
		Jobs.type(nick, R.id.tv_phoneoremail, "   ");
		Jobs.click(nick, R.id.btn_submit);
		waitToast("Error_Empty_Value");
		assertNull(shadowOf(nick).getNextStartedActivity());
		assertEquals("", storedUser().getNikiname());
		clear(CalmeraUserInfo.class);
		loggedIn(phone, PW);
		// The email is still empty on the server, so none of the refused addresses above was ever
		// saved.
		assertEquals("", storedUser().getEmail());
	}

	@Test
	public void passwordAndCommentFormsRefuseBadInput() throws Exception {
		String phone = Jobs.register(PW);
		loggedIn(phone, PW);
		// Columns are the old, new and confirm passwords plus the expected dialog message; a
		// single space counts as empty.
		String[][] cases = { { "", "a1", "a1", "密码输入不能为空" }, { PW, " ", "a1", "密码输入不能为空" },
				{ PW, "a1", "", "密码输入不能为空" }, { PW, "a1", "a2", "新密码两次输入不相同" } };
		for (String[] c : cases) {
			ChangePasswordActivity change = Jobs.start(ChangePasswordActivity.class, null);
			Jobs.type(change, R.id.et_old, c[0]);
			Jobs.type(change, R.id.et_nword, c[1]);
			Jobs.type(change, R.id.et_confrimword, c[2]);
			Jobs.click(change, R.id.ib_tijiao);
			assertEquals(c[3], dialogMessage());
			assertNull(shadowOf(change).getNextStartedActivity());
		}
		ChangePasswordActivity change = Jobs.start(ChangePasswordActivity.class, null);
		// A wrong old password passes the form checks but the server refuses it. The refusal shows
		// as a toast after the reply and leaves the old password working.
		Jobs.type(change, R.id.et_old, "wrong9");
		Jobs.type(change, R.id.et_nword, "a1");
		Jobs.type(change, R.id.et_confrimword, "a1");
		Jobs.click(change, R.id.ib_tijiao);
		waitToast("修改密码失败");
		assertNull(shadowOf(change).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), Jobs.login(phone, PW).getComponent().getClassName());

		CommentsActivity comments = Jobs.start(CommentsActivity.class, null);
		// A whitespace-only comment is refused as empty.
		Jobs.type(comments, R.id.editText1, "  ");
		Jobs.click(comments, R.id.ib_tijiao);
		assertEquals("输入不能为空", dialogMessage());
	}

	@Test
	public void noStoredUserAndFailedRepliesNeitherCrashNorShowSuccess() throws Exception {
		// Nothing logs in here, and these screens must start anyway.
		Jobs.start(SetActivity.class, null);
		Jobs.start(UserInfoActivity.class, null);
		CommentsActivity comments = Jobs.start(CommentsActivity.class, null);
		Jobs.type(comments, R.id.editText1, "很好");
		Jobs.click(comments, R.id.ib_tijiao);
		// Without a user the submit fails with a toast, and no dialog is left showing.
		waitToast("提交失败");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Jobs.answer gives this endpoint a 200 reply whose body is an HTML error page, and the
		// screen must only close its progress dialog.
		Jobs.answer("E_feedback.php", 200, "<html>502 Bad Gateway</html>");
		Jobs.click(comments, R.id.ib_tijiao);
		closed();

		ChangePasswordActivity change = Jobs.start(ChangePasswordActivity.class, null);
		Jobs.type(change, R.id.et_old, PW);
		Jobs.type(change, R.id.et_nword, "a1");
		Jobs.type(change, R.id.et_confrimword, "a1");
		// An empty 200 body for the password change and an HTML page for the profile update get
		// the same check.
		Jobs.answer(Constants.JS_CHANGE_PASSWORD, 200, "");
		Jobs.click(change, R.id.ib_tijiao);
		closed();
		ChangeEmailActivity name = changeScreen("username", "0");
		Jobs.type(name, R.id.tv_phoneoremail, "张小明");
		Jobs.answer("E_userupdate.php", 200, "<html>502 Bad Gateway</html>");
		Jobs.click(name, R.id.btn_submit);
		closed();
	}

	/** Waits for the latest dialog, the request's progress dialog, to close, with no success alert after it. */
	private static void closed() {
		// A success alert would be the latest dialog and still showing, so the wait ends only when
		// no such alert follows the progress dialog.
		Jobs.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@After
	public void answerDirect() {
		// JUnit runs this after every test, including failed ones.
		Jobs.answerDirect();
	}

	// ---- helpers ----

	/** Logs in from the login screen; returns the stored user's id. */
	private static String loggedIn(String phone, String password) throws Exception {
		// The returned intent is ignored, and the user id comes from the row the login stored.
		Jobs.login(phone, password);
		return storedUser().getUserid();
	}

	private static CalmeraUserInfo storedUser() throws Exception {
		// A new DbUtils handle each time reads the same application database the screens write to.
		return DbUtils.create(RuntimeEnvironment.getApplication()).findFirst(CalmeraUserInfo.class);
	}

	private static void clear(Class<?> table) throws Exception {
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		// Rows are deleted one at a time, which empties the table and leaves the table itself in
		// place.
		for (Object row : db.findAll(table)) {
			db.delete(row);
		}
	}

	private static String day(int daysAgo) {
		// The long literal keeps the product from overflowing: 365 days is 31,536,000,000 ms, past
		// the int range. The label is the local MM-dd of that instant.
		return new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	/** A learn-time row as the study screens save it. */
	private static void learn(String userid, int daysAgo, String type, long seconds) throws Exception {
		CalmeraLearnTime lt = new CalmeraLearnTime();
		lt.setUserid(userid);
		// Taking daysAgo modulo 365 gives a 365-day-old row today's label while its times stay a
		// year back.
		lt.setDate(day(daysAgo % 365));
		// setMin takes the length in seconds, and the screens show it as minutes on the line and
		// as minutes and seconds in the total.
		lt.setMin(seconds);
		// Times are epoch seconds; the row ends daysAgo days before now and starts the given
		// number of seconds earlier.
		long end = System.currentTimeMillis() / 1000 - daysAgo * 86400L;
		lt.setStartTime(end - seconds);
		lt.setEndTime(end);
		lt.setType(type);
		DbUtils.create(RuntimeEnvironment.getApplication()).saveBindingId(lt);
	}

	private static List<Entry> line(UserInfoActivity me) {
		// The first data set is the one line the Me screen draws.
		return ((LineChart) me.findViewById(R.id.chart2)).getData().getDataSets().get(0).getYVals();
	}

	private static String str(List<Entry> entries) {
		List<String> out = new ArrayList<String>();
		for (Entry e : entries) {
			// Value and x index together show both the figure and the slot it landed in.
			out.add(e.getVal() + "@" + e.getXIndex());
		}
		return out.toString();
	}

	private static String text(Activity activity, int id) {
		// EditTexts are TextViews too, so this reads typed fields as well as labels.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails with a clear assertion if no dialog was ever created.
		assertNotNull(dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	private static void waitToast(final String text) {
		Jobs.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled until the latest toast matches, for toasts that follow a server reply
				// rather than the click itself.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Settings, with a row clicked. */
	private static SetActivity fromSettings(int row) {
		SetActivity set = Jobs.start(SetActivity.class, null);
		Jobs.click(set, row);
		return set;
	}

	/** Starts the screen the given one started, checking its class. */
	private static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		// Starting the target with the very intent the click produced carries its extras across.
		Intent next = Jobs.nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Jobs.start(cls, next);
	}

	private static ChangeEmailActivity changeScreen(String type, String userid) {
		return Jobs.start(ChangeEmailActivity.class,
				new Intent().putExtra("type", type).putExtra("userid", userid));
	}

	/** Profile row -> ChangeEmailActivity -> E_userupdate.php -> back to the profile. */
	private static void edit(UserinfoCompleteActivity complete, int row, String type, String value) throws Exception {
		Jobs.click(complete, row);
		ChangeEmailActivity change = startNext(complete, ChangeEmailActivity.class);
		// The change screen must be told which field and which user it edits.
		assertEquals(type, change.getIntent().getStringExtra("type"));
		assertEquals(storedUser().getUserid(), change.getIntent().getStringExtra("userid"));
		Jobs.type(change, R.id.tv_phoneoremail, value);
		Jobs.click(change, R.id.btn_submit);
		// After a successful update the change screen starts the profile editor again.
		assertEquals(UserinfoCompleteActivity.class.getName(), Jobs.nextStarted(change).getComponent().getClassName());
	}

	/** The screen's image once its one icon load has ended and been shown. */
	private static android.graphics.drawable.Drawable afterIconLoad(AtomicInteger loads, Activity screen, int id) {
		// Waits for one finished load and takes it off the count, so the next screen waits for its
		// own. It then idles the main looper so that the display step posted there runs.
		Jobs.waitFor(() -> loads.get() > 0);
		loads.decrementAndGet();
		shadowOf(Looper.getMainLooper()).idle();
		return ((ImageView) screen.findViewById(id)).getDrawable();
	}

	private static void assertFace(android.graphics.drawable.Drawable drawable) {
		assertTrue(String.valueOf(drawable), drawable instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
		assertEquals(7, shown.getWidth());
		assertEquals(5, shown.getHeight());
		// JPEG is lossy, so the centre pixel is checked within a margin rather than for exact red.
		int px = shown.getPixel(3, 2); // red, through JPEG
		assertTrue(Color.red(px) > 240 && Color.green(px) < 16 && Color.blue(px) < 16);
	}
}
