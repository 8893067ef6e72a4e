// Stands in for the xUtils library class com.lidroid.xutils.http.client.HttpRequest.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
