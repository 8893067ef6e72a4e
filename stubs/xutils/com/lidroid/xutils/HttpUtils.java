// Stands in for the xUtils library class com.lidroid.xutils.HttpUtils.
package com.lidroid.xutils;

import java.io.File;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * Starts each request on a new daemon thread, unlike xUtils, which runs requests on a shared
 * thread pool; timeouts are read from the client params at send time.
 */
public class HttpUtils {
	private static final int DEFAULT_TIMEOUT = 15000;

	private final Client client = new Client();

	public Client getHttpClient() {
		return client;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		return start(new HttpHandler<T>(method.name(), url, params, callBack, null, false, false,
				timeout("http.connection.timeout"), timeout("http.socket.timeout")));
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		return start(new HttpHandler<File>("GET", url, null, callback, new File(target), autoResume, autoRename,
				timeout("http.connection.timeout"), timeout("http.socket.timeout")));
	}

	private int timeout(String name) {
		return client.params.getIntParameter(name, DEFAULT_TIMEOUT);
	}

	private static <T> HttpHandler<T> start(HttpHandler<T> handler) {
		Thread thread = new Thread(handler, "HttpUtils");
		thread.setDaemon(true);
		thread.start();
		return handler;
	}

	public static class Client {
		private final HttpParams params = new BasicHttpParams();

		public HttpParams getParams() {
			return params;
		}
	}
}
