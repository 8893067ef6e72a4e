/*
 * Robolectric tests that drive the account screens as a user would, through the Jobs helper: start
 * an activity with an intent, type into fields, click, follow the intent it started next, and read
 * the last toast or alert dialog. Some tests fix the server's reply for one endpoint with
 * Jobs.answer to reach error paths, and answerDirect runs after each test. Database checks read
 * the xUtils database of the Robolectric application. Several tests wait on a condition because
 * replies arrive in HTTP callbacks instead of during the click.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraClass;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUnit;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.util.Constants;
import com.calmera.eemmww.R;
import com.calmera.login.CalmeraLoginActivity;
import com.calmera.login.CalmeraRegisterActivity;
import com.calmera.login.GetPasswordActivity;
import com.calmera.login.ResetPasswordActivity;
import com.calmera.login.ValidateCodeActivity;
import com.calmera.main.MainActivity;
import com.calmera.main.detail.ChangePasswordActivity;
import com.calmera.main.detail.SetActivity;
import com.calmera.main.detail.UserInfoActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J2-J6: log in, register, reset a forgotten password, switch account, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Logging in with the known account must store user 10001, select package 1 and book 101 with
	 * three units, and give every stored class a manager row for the user with score 0.
	 */
	@Test
	public void loginStoresUserPackageBookAndClassesThenOpensHome() throws Exception {
		Intent main = Jobs.login(Jobs.PHONE, Jobs.PASSWORD);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("login", main.getStringExtra("typefirst"));
		DbUtils db = db();
		assertEquals("10001", db.findFirst(CalmeraUserInfo.class).getUserid());
		CalmeraPackage pkg = db.findFirst(Selector.from(CalmeraPackage.class)
				.where("state", "=", Constants.PACKAGE_STATE_SELECT).and("userid", "=", "10001"));
		assertEquals("1", pkg.getPackageid());
		CalmeraBook3 book = db.findFirst(Selector.from(CalmeraBook3.class)
				.where("state", "=", Constants.BOOK_STATE_SELECT).and("userid", "=", "10001"));
		assertEquals("101", book.getBookid());
		assertEquals(3, db.findAll(Selector.from(CalmeraUnit.class).where("bookid", "=", "101")).size());
		int classes = db.findAll(CalmeraClass.class).size();
		assertTrue(classes > 0);
		assertEquals(classes, db.findAll(Selector.from(CalmeraClassManager.class)
				.where("userid", "=", "10001").and("score", "=", "0")).size());
	}

	/**
	 * Registers through the login screen's register button, then checks the returned login screen
	 * is pre-filled with the phone and that the new password logs in.
	 */
	@Test
	public void registerReturnsToLoginWithPhoneAndTheNewAccountLogsIn() throws Exception {
		CalmeraLoginActivity login = Jobs.start(CalmeraLoginActivity.class, null);
		Jobs.click(login, R.id.btn_loginregister);
		CalmeraRegisterActivity register = Jobs.start(CalmeraRegisterActivity.class,
				shadowOf(login).getNextStartedActivity());
		// A random phone keeps the register call from hitting an account made by an earlier run.
		String phone = freshPhone();
		Jobs.type(register, R.id.et_register_phone, phone);
		Jobs.type(register, R.id.et_register_password, "abc123");
		Jobs.click(register, R.id.btn_register);
		Intent back = Jobs.nextStarted(register);
		assertEquals("注册成功", Jobs.lastToast());
		// Starting login with the intent from the register screen is how the pre-filled phone is
		// checked.
		login = Jobs.start(CalmeraLoginActivity.class, back);
		assertEquals(phone, text(login, R.id.tv_phoneoremail));
		Jobs.type(login, R.id.tv_loginpassword, "abc123");
		Jobs.click(login, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), Jobs.nextStarted(login).getComponent().getClassName());
		assertEquals(phone, db().findFirst(CalmeraUserInfo.class).getPhone());
	}

	/**
	 * Walks change password, get password, code check and reset in order, each started from the
	 * intent the previous screen produced.
	 */
	@Test
	public void forgottenPasswordFromChangePasswordSetsANewOne() throws Exception {
		String phone = Jobs.register("old111");
		Jobs.login(phone, "old111");
		ChangePasswordActivity change = Jobs.start(ChangePasswordActivity.class, null);
		Jobs.click(change, R.id.textView2);
		GetPasswordActivity get = Jobs.start(GetPasswordActivity.class, Jobs.nextStarted(change));
		assertEquals(phone, text(get, R.id.tv_phoneoremail));
		Jobs.click(get, R.id.btn_login);
		ValidateCodeActivity validate = Jobs.start(ValidateCodeActivity.class, Jobs.nextStarted(get));
		// The code is read from the server log because the test has no other way to receive it.
		Jobs.type(validate, R.id.et_old, code(phone));
		Jobs.click(validate, R.id.btn_tijiao);
		ResetPasswordActivity reset = Jobs.start(ResetPasswordActivity.class, Jobs.nextStarted(validate));
		Jobs.type(reset, R.id.et_nword, "new222");
		Jobs.type(reset, R.id.et_confrimword, "new222");
		Jobs.click(reset, R.id.btn_tijiao);
		CalmeraLoginActivity login = Jobs.start(CalmeraLoginActivity.class, Jobs.nextStarted(reset));
		assertEquals("修改密码成功", Jobs.lastToast());
		assertEquals(phone, text(login, R.id.tv_phoneoremail));
		// After the reset the old password must be refused before the new one is tried.
		refusedLogin(phone, "old111", "账号或密码错误");
		Jobs.type(login, R.id.tv_loginpassword, "new222");
		Jobs.click(login, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), Jobs.nextStarted(login).getComponent().getClassName());
	}

	/**
	 * Switching account opens login with type "change", whose return button goes back to the main
	 * screen's user tab; a second login must then replace every stored user field.
	 */
	@Test
	public void switchAccountFromMeTabReplacesTheWholeUser() throws Exception {
		Jobs.login(Jobs.PHONE, Jobs.PASSWORD);
		CalmeraUserInfo first = db().findFirst(CalmeraUserInfo.class);
		UserInfoActivity me = Jobs.start(UserInfoActivity.class, null);
		Jobs.click(me, R.id.im_changeuser);
		Intent change = Jobs.nextStarted(me);
		assertEquals("change", change.getStringExtra("type"));
		CalmeraLoginActivity login = Jobs.start(CalmeraLoginActivity.class, change);
		assertEquals(View.VISIBLE, login.findViewById(R.id.imbtn_return).getVisibility());
		Jobs.click(login, R.id.imbtn_return);
		MainActivity main = Jobs.start(MainActivity.class, Jobs.nextStarted(login));
		assertEquals("userinfo", main.getTabHost().getCurrentTabTag());

		// The same login screen is reused, so typing a new phone and password logs in as the other
		// account.
		String phone = Jobs.register("other1");
		Jobs.type(login, R.id.tv_phoneoremail, phone);
		Jobs.type(login, R.id.tv_loginpassword, "other1");
		Jobs.click(login, R.id.btn_login);
		assertEquals("login", Jobs.nextStarted(login).getStringExtra("typefirst"));
		CalmeraUserInfo second = db().findFirst(CalmeraUserInfo.class);
		assertEquals(phone, second.getPhone());
		// A freshly registered phone account has an empty email and a usericon made of the server
		// base URL and a slash.
		assertEquals("", second.getEmail());
		assertNotEquals(first.getSamleListString(), second.getSamleListString());
		assertEquals(Constants.CALMERA_URL + "/", second.getUsericon());
	}

	/**
	 * Logging out must delete the stored user and start login with both new-task and clear-task
	 * flags set.
	 */
	@Test
	public void logoutDeletesTheUserAndStartsLoginInAClearedTask() throws Exception {
		Jobs.login(Jobs.PHONE, Jobs.PASSWORD);
		SetActivity set = Jobs.start(SetActivity.class, null);
		Jobs.click(set, R.id.ib_logout);
		Intent next = Jobs.nextStarted(set);
		assertEquals(CalmeraLoginActivity.class.getName(), next.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking with the two flags ignores any other flags the intent carries.
		assertEquals(flags, next.getFlags() & flags);
		assertNull(db().findFirst(CalmeraUserInfo.class));
	}

	/**
	 * Empty fields and a 5-digit phone are refused by a dialog before any request; a wrong
	 * password gets a toast and stores no user; registering the known phone again is refused by
	 * the server.
	 */
	@Test
	public void loginAndRegisterRefuseEmptyOrBadPhoneWrongPasswordAndTakenPhone() throws Exception {
		CalmeraLoginActivity login = Jobs.start(CalmeraLoginActivity.class, null);
		Jobs.click(login, R.id.btn_login);
		assertEquals("手机号码或密码不能为空", dialogMessage());
		Jobs.type(login, R.id.tv_phoneoremail, "12345");
		Jobs.type(login, R.id.tv_loginpassword, "123456");
		Jobs.click(login, R.id.btn_login);
		assertEquals("请输入合法的手机号", dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		refusedLogin(Jobs.PHONE, "wrong!", "账号或密码错误");
		// A refused login must leave the user table empty.
		assertNull(db().findFirst(CalmeraUserInfo.class));

		CalmeraRegisterActivity register = Jobs.start(CalmeraRegisterActivity.class, null);
		Jobs.type(register, R.id.et_register_phone, Jobs.PHONE);
		Jobs.type(register, R.id.et_register_password, "x");
		Jobs.click(register, R.id.btn_register);
		waitForToast("该手机号已注册");
	}

	/**
	 * Each recovery step is started directly with the extras it reads, so every refusal is tested
	 * without passing the earlier steps.
	 */
	@Test
	public void recoveryRefusesEmptyOrBadPhoneWrongCodeAndMismatchedPasswords() {
		CalmeraLoginActivity login = Jobs.start(CalmeraLoginActivity.class, null);
		Jobs.click(login, R.id.btn_getPasword);
		GetPasswordActivity get = Jobs.start(GetPasswordActivity.class, Jobs.nextStarted(login));
		Jobs.click(get, R.id.btn_login);
		assertEquals("手机号码或邮箱不能为空", dialogMessage());
		Jobs.type(get, R.id.tv_phoneoremail, "1380000");
		Jobs.click(get, R.id.btn_login);
		assertEquals("请输入合法的手机号", dialogMessage());
		assertNull(shadowOf(get).getNextStartedActivity());

		Intent toValidate = new Intent().putExtra("userid", Jobs.PHONE);
		ValidateCodeActivity validate = Jobs.start(ValidateCodeActivity.class, toValidate);
		Jobs.type(validate, R.id.et_old, "wrong");
		Jobs.click(validate, R.id.btn_tijiao);
		// A wrong code shows the "登录失败" toast and no next screen starts.
		waitForToast("登录失败");
		assertNull(shadowOf(validate).getNextStartedActivity());

		Intent toReset = new Intent().putExtra("userid", Jobs.PHONE).putExtra("code", "wrong");
		ResetPasswordActivity reset = Jobs.start(ResetPasswordActivity.class, toReset);
		Jobs.type(reset, R.id.et_nword, "abc");
		Jobs.type(reset, R.id.et_confrimword, "abd");
		Jobs.click(reset, R.id.btn_tijiao);
		// The mismatch is caught on the device, before any request is sent.
		assertEquals("新密码两次输入不相同", dialogMessage());
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	/**
	 * Fetches a real login reply, removes its third unit and serves the edited reply, so a book of
	 * two units must store two units; then non-JSON replies to the code check, the reset and
	 * register must close the progress dialogs, and register must show its JSON toast.
	 */
	@Test
	public void aBookOfTwoUnitsLogsInAndRepliesWithoutJsonCloseTheRecoveryDialogs() throws Exception {
		String phone = Jobs.register("unit22");
		JSONObject reply = Jobs.post(Constants.JS_LOGIN, "type=phone&account=" + phone + "&password=unit22");
		// Index 2 is the third unit of the three the unedited reply holds.
		reply.getJSONObject("Bookinfo").getJSONArray("unit").remove(2);
		Jobs.answer(Constants.JS_LOGIN, 200, reply.toString());
		assertEquals(MainActivity.class.getName(), Jobs.login(phone, "unit22").getComponent().getClassName());
		assertEquals(2, db().findAll(Selector.from(CalmeraUnit.class).where("bookid", "=", "101")).size());

		Jobs.answer(Constants.JS_CHECKCODE, 200, "<html>502 Bad Gateway</html>");
		ValidateCodeActivity validate = Jobs.start(ValidateCodeActivity.class, new Intent().putExtra("userid", phone));
		Jobs.type(validate, R.id.et_old, "wrong");
		Jobs.click(validate, R.id.btn_tijiao);
		// Waiting for the dialog to close shows that the HTML reply reached a callback that
		// dismissed it.
		Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// An empty body is a second non-JSON case, this time for the reset endpoint.
		Jobs.answer(Constants.JS_RESET_PASSWORD, 200, "");
		ResetPasswordActivity reset = Jobs.start(ResetPasswordActivity.class,
				new Intent().putExtra("userid", phone).putExtra("code", "wrong"));
		Jobs.type(reset, R.id.et_nword, "abc");
		Jobs.type(reset, R.id.et_confrimword, "abc");
		Jobs.click(reset, R.id.btn_tijiao);
		Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		Jobs.answer(Constants.JS_REGISTER, 200, "<html>502 Bad Gateway</html>");
		CalmeraRegisterActivity register = Jobs.start(CalmeraRegisterActivity.class, null);
		Jobs.type(register, R.id.et_register_phone, freshPhone());
		Jobs.type(register, R.id.et_register_password, "abc123");
		Jobs.click(register, R.id.btn_register);
		Jobs.waitFor(() -> "注册失败，json解析失败".equals(Jobs.lastToast()));
	}

	/**
	 * Runs after each test so an answer fixed by one test does not reach the next.
	 */
	@After
	public void answerDirect() {
		Jobs.answerDirect();
	}

	/** Logs in from a new login screen and waits for the refusal toast. */
	private void refusedLogin(String phone, String password, String toast) {
		CalmeraLoginActivity login = Jobs.start(CalmeraLoginActivity.class, null);
		Jobs.type(login, R.id.tv_phoneoremail, phone);
		Jobs.type(login, R.id.tv_loginpassword, password);
		Jobs.click(login, R.id.btn_login);
		waitForToast(toast);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private static void waitForToast(final String text) {
		// The toast appears only after the HTTP callback runs, so the check is polled.
		Jobs.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(Jobs.lastToast());
			}
		});
	}

	private static String dialogMessage() {
		// String.valueOf turns a null message into "null", so the equality checks fail instead of
		// throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static DbUtils db() {
		// The same database the app code under test opens, through the Robolectric application
		// context.
		return DbUtils.create(RuntimeEnvironment.getApplication());
	}

	private static String freshPhone() {
		// Always 11 digits: nextInt gives 0 to 99999999 and %08d pads it, so 42 becomes
		// "13900000042".
		return String.format("139%08d", new Random().nextInt(100000000));
	}

	/** The reset code the server logged: in target/server.log when the test started it, else the shared log. */
	private static String code(String phone) throws Exception {
		// Null means no code was logged for this phone, and the assertion stops the test there.
		String code = StandInServer.lastCode(phone);
		assertNotNull(code);
		return code;
	}
}
