/*
 * Declares the SDK's network operations: GDPR forget, deferred deeplink, app scanning against
 * matchers and app configuration.
 */
package com.igaworks.v2.core.api;

import android.content.Context;

import org.json.JSONArray;

public interface AdbrixApi {
	void requestGdprForget(Context context, boolean onceFlag);

	void requestDeferredDeeplink(Context context);

	void scanApplications(Context context, JSONArray matcherArray, AdbrixApiClient.DeeplinkCallback callbackListener);

	void requestAppConfig(AdbrixApiClient.ConfigCallback callbackListener);
}
