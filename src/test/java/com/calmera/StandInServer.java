package com.calmera;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: starts the stand-in backend (stubs/server/server.py) when nothing answers on
 * localhost:8090, and reads the reset codes it writes to its log.
 */
public class StandInServer {

	public static final int PORT = 8090;
	public static final String LOG = "target/server.log";
	private static Process process;

	public static synchronized void ensureRunning() {
		if (answers()) {
			return;
		}
		File root = new File(System.getProperty("user.dir"));
		new File(root, "target").mkdirs();
		ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server/server.py",
				"--port", String.valueOf(PORT), "--log", LOG);
		builder.directory(root).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new IllegalStateException("cannot start stubs/server/server.py", e);
		}
		final Process started = process;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				started.destroy();
			}
		});
		long end = System.currentTimeMillis() + 15000;
		while (!answers()) {
			if (!started.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("the stand-in server did not start, see " + LOG);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The last reset code the server logged for this phone, or null: from the log of a server
	 * the tests started, else from the default log of one started by hand.
	 */
	public static String lastCode(String phone) {
		String code = null;
		Pattern p = Pattern.compile("sendcode phone=" + Pattern.quote(phone) + " code=(\\d+)");
		for (File log : new File[] { new File(System.getProperty("user.dir"), LOG), new File("/tmp/calmera-server.log") }) {
			try {
				for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
					Matcher m = p.matcher(line);
					if (m.find()) {
						code = m.group(1);
					}
				}
			} catch (IOException e) {
				continue;
			}
			if (code != null) {
				return code;
			}
		}
		return null;
	}

	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/").openConnection();
			c.setConnectTimeout(500);
			c.setReadTimeout(2000);
			c.getResponseCode();
			c.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
