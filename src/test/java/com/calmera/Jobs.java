package com.calmera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bribera.util.Constants;
import com.calmera.login.CalmeraLoginActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Test helper: drives screens as a person would, against the stand-in backend. */
public class Jobs {
	public static final String PHONE = "13800000000";
	public static final String PASSWORD = "123456";

	/** Runs the main looper until the condition holds (HTTP answers arrive on a worker thread). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		StandInServer.ensureRunning();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** The next activity the screen started, waiting for it. */
	public static Intent nextStarted(final Activity activity) {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(activity).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in from the login screen and returns the MainActivity intent it starts. */
	public static Intent login(String phone, String password) {
		CalmeraLoginActivity login = start(CalmeraLoginActivity.class, null);
		type(login, com.calmera.eemmww.R.id.tv_phoneoremail, phone);
		type(login, com.calmera.eemmww.R.id.tv_loginpassword, password);
		click(login, com.calmera.eemmww.R.id.btn_login);
		return nextStarted(login);
	}

	/** POSTs a body to the stand-in's api (Constants.JS_STRAT) and returns its JSON reply. */
	public static JSONObject post(String api, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.CALMERA_URL + Constants.JS_STRAT + api).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers a fresh random phone with this password on the stand-in; the seed account stays as it is. */
	public static String register(String password) throws Exception {
		StandInServer.ensureRunning();
		String phone = String.format("139%08d", new Random().nextInt(100000000));
		JSONObject reply = post(Constants.JS_REGISTER, "type=phone&account=" + phone + "&password=" + password);
		if (!"Success".equals(reply.getString("Status"))) {
			throw new AssertionError(reply.toString());
		}
		return phone;
	}

	/** Runs each service started so far, as the host would: the class its intent names. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static final ProxySelector DIRECT = ProxySelector.getDefault();
	private static HttpServer fake;

	/**
	 * From now until answerDirect(), the app's requests whose URL path ends with api get this
	 * status and body, half a second later, from a local proxy, as a failing server or a gateway's
	 * error page would answer; all other requests reach the stand-in directly.
	 */
	public static void answer(final String api, final int code, final String body) throws IOException {
		answerDirect();
		fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", x -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		fake.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, fake.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPath().endsWith(api) ? proxy : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Every request reaches the stand-in again; the test classes that use answer call it after each test. */
	public static void answerDirect() {
		ProxySelector.setDefault(DIRECT);
		if (fake != null) {
			fake.stop(0);
			fake = null;
		}
	}
}
