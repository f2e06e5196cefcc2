package com.igaworks.v2.core.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * One request for ApiCall: method 0 is GET, 1 is POST with params as its JSON body.
 */
public class HttpRequest {
	public final Context context;
	public final int method;
	public final String url;
	public final JSONObject params;
	public final int readTimeout;
	public final boolean flag;

	public HttpRequest(Context context, int method, String url, JSONObject params, int readTimeout, boolean flag) {
		this.context = context;
		this.method = method;
		this.url = url;
		this.params = params;
		this.readTimeout = readTimeout;
		this.flag = flag;
	}
}
