/*
 * Performs a blocking HTTP GET or POST and reports through ApiCallback exactly once. execute makes
 * up to retryCount + 1 attempts. The first 2xx answer has its body passed to onSuccess and ends
 * the call. Any other code or IOException is logged as a warning and starts the next attempt.
 * After the last attempt fails, onFailure runs.
 */
package com.igaworks.v2.core.api;

import com.igaworks.v2.core.support.util.SdkLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends an HttpRequest on the calling thread. A 2xx answer's body goes to onSuccess; any other
 * answer or an I/O error is tried again up to the retry count, then onFailure is called.
 */
public class ApiCall {
	private final ApiCallback callback;
	private int connectTimeout = 15000;
	private int retryCount = 0;

	public ApiCall(ApiCallback callback) {
		this.callback = callback;
	}

	public ApiCall setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public ApiCall setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public void execute(HttpRequest request) {
		// retryCount 0 gives one attempt; retryCount 2 gives three.
		for (int attempt = 0; attempt <= retryCount; attempt++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(request.readTimeout);
				// Method 1 sends POST; any other value keeps HttpURLConnection's default, GET.
				if (request.method == 1) {
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						// For a POST, params must be non-null; its JSON text is the whole body.
						out.write(request.params.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				int code = connection.getResponseCode();
				if (code >= 200 && code < 300) {
					try (InputStream in = connection.getInputStream()) {
						// An IOException while reading the body is caught below and leads to
						// another attempt.
						callback.onSuccess(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
					return;
				}
				// Level 5 is Log.WARN.
				SdkLogger.log(request.context, "Adbrix_QA", request.url + " answered " + code, 5, true);
			} catch (IOException e) {
				SdkLogger.log(request.context, "Adbrix_QA", request.url + " failed: " + e, 5, true);
			}
		}
		callback.onFailure();
	}

	public interface ApiCallback {
		void onSuccess(String response);

		void onFailure();
	}
}
