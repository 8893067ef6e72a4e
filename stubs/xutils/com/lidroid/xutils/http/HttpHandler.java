// Stands in for the xUtils library class com.lidroid.xutils.http.HttpHandler.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * Runs one request with HttpURLConnection on the thread that calls run and posts every callback to
 * the main looper, where the finished flag and the cancelled check let only one of success,
 * failure or cancellation reach the callback, and only once.
 */
public class HttpHandler<T> implements Runnable {
	/**
	 * The progress interval is fixed at one second here, whereas xUtils takes it from the
	 * callback's rate setting.
	 */
	private static final long RATE = 1000;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final String method;
	private final String url;
	private final RequestParams params;
	private final RequestCallBack<T> callback;
	private final File target;
	private final boolean autoResume;
	private final boolean autoRename;
	private final int connectTimeout;
	private final int readTimeout;
	private volatile boolean cancelled;
	private volatile HttpURLConnection conn;
	private boolean finished;

	public HttpHandler(String method, String url, RequestParams params, RequestCallBack<T> callback, File target,
			boolean autoResume, boolean autoRename, int connectTimeout, int readTimeout) {
		this.method = method;
		this.url = url;
		this.params = params != null ? params : new RequestParams();
		this.callback = callback;
		this.target = target;
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public void cancel() {
		if (cancelled) {
			return;
		}
		cancelled = true;
		HttpURLConnection c = conn;
		if (c != null) {
			c.disconnect();
		}
		main.post(new Runnable() {
			public void run() {
				if (!finished) {
					finished = true;
					callback.onCancelled();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void run() {
		main.post(new Runnable() {
			public void run() {
				if (!cancelled) {
					callback.onStart();
				}
			}
		});
		try {
			String query = RequestParams.encode(params.queryParams);
			String fullUrl = query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			HttpURLConnection c = (HttpURLConnection) new URL(fullUrl).openConnection();
			conn = c;
			if (cancelled) {
				return;
			}
			c.setConnectTimeout(connectTimeout);
			c.setReadTimeout(readTimeout);
			c.setRequestMethod(method);
			for (String[] header : params.headers) {
				c.addRequestProperty(header[0], header[1]);
			}
			long start = 0;
			if (target != null) {
				File parent = target.getAbsoluteFile().getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				if (autoResume && target.length() > 0) {
					start = target.length();
					c.setRequestProperty("Range", "bytes=" + start + "-");
				}
			}
			if ("POST".equals(method)) {
				writeBody(c);
			}
			int code = c.getResponseCode();
			if (code >= 300) {
				String msg = target != null && autoResume && code == 416 ? "maybe the file has downloaded completely"
						: code + " " + c.getResponseMessage();
				postResult(null, new HttpException(msg), msg);
				return;
			}
			Header contentType = c.getContentType() == null ? null : new BasicHeader("Content-Type", c.getContentType());
			Object result;
			if (target == null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(c, out, 0);
				result = new String(out.toByteArray(), "UTF-8");
			} else {
				boolean append = start > 0 && code == 206;
				OutputStream out = new FileOutputStream(target, append);
				try {
					copy(c, out, append ? start : 0);
				} finally {
					out.close();
				}
				result = autoRename ? rename(c.getHeaderField("Content-Disposition")) : target;
			}
			postResult(new ResponseInfo<T>((T) result, contentType), null, null);
		} catch (IOException e) {
			postResult(null, new HttpException(e), e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void writeBody(HttpURLConnection c) throws IOException {
		HttpEntity entity = params.bodyEntity;
		boolean typeSet = false;
		for (String[] header : params.headers) {
			typeSet |= "Content-Type".equalsIgnoreCase(header[0]);
		}
		if (!typeSet) {
			c.setRequestProperty("Content-Type", entity == null ? "application/x-www-form-urlencoded; charset=UTF-8"
					: entity.getContentType() == null ? null : entity.getContentType().getValue());
		}
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		try {
			if (entity != null) {
				entity.writeTo(out);
			} else {
				out.write(RequestParams.encode(params.bodyParams).getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
	}

	private void copy(HttpURLConnection c, OutputStream out, long start) throws IOException {
		int length = c.getContentLength();
		long total = length < 0 ? -1 : length + start;
		long current = start;
		InputStream in = c.getInputStream();
		try {
			postLoading(total, current);
			long last = System.currentTimeMillis();
			byte[] buffer = new byte[8192];
			int n;
			while (!cancelled && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				current += n;
				if (System.currentTimeMillis() - last >= RATE) {
					last = System.currentTimeMillis();
					postLoading(total, current);
				}
			}
			postLoading(total < 0 ? current : total, current);
		} finally {
			in.close();
		}
	}

	private File rename(String disposition) {
		int i = disposition == null ? -1 : disposition.indexOf("filename=");
		if (i < 0) {
			return target;
		}
		String name = disposition.substring(i + 9).replace("\"", "").trim();
		File renamed = new File(target.getParentFile(), new File(name).getName());
		return name.length() > 0 && target.renameTo(renamed) ? renamed : target;
	}

	private void postLoading(final long total, final long current) {
		main.post(new Runnable() {
			public void run() {
				if (!cancelled) {
					callback.onLoading(total, current, false);
				}
			}
		});
	}

	private void postResult(final ResponseInfo<T> info, final HttpException error, final String msg) {
		main.post(new Runnable() {
			public void run() {
				if (cancelled || finished) {
					return;
				}
				finished = true;
				if (info != null) {
					callback.onSuccess(info);
				} else {
					callback.onFailure(error, msg);
				}
			}
		});
	}
}
