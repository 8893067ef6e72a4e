// Stands in for the xUtils library class com.lidroid.xutils.http.ResponseInfo.
package com.lidroid.xutils.http;

import org.apache.http.Header;

public final class ResponseInfo<T> {
	public final T result;
	public final Header contentType;

	ResponseInfo(T result, Header contentType) {
		this.result = result;
		this.contentType = contentType;
	}
}
