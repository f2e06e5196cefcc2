/*
 * Builds and sends adbrix HTTP requests on the SdkCore executor. These are a GDPR erasure request
 * for the device's advertising id, a deferred-deeplink lookup keyed by the app key, and an
 * app-config fetch whose body goes to a ConfigCallback. Each request builds a JSON body, wraps an
 * ApiCall with success and failure callbacks, and runs it with setConnectTimeout(15000) and
 * setRetryCount(3). Results are written to PreferenceStore flags, SdkCore fields or the caller's
 * callback. Exceptions while building or sending are logged, not rethrown.
 */
package com.igaworks.v2.core.api;

import android.content.Context;
import android.util.Log;

import com.igaworks.v2.core.ApiUrls;
import com.igaworks.v2.core.PreferenceStore;
import com.igaworks.v2.core.SdkCore;
import com.igaworks.v2.core.support.util.CommonUtils;
import com.igaworks.v2.core.support.util.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdbrixApiClient extends PreferenceStore implements AdbrixApi {

	/**
	 * Basic GDPR requesting API
	 * Request remastering for current user
	 */
	@Override
	public void requestGdprForget(final Context context, boolean onceFlag){
		// When CommonUtils.isRequestAllowed returns false, nothing is queued and no preference
		// changes.
		if(CommonUtils.isRequestAllowed(context)) {
			SdkCore.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Success sets both GdprForgetMe and the sync flag to 1. Failure only
						// resets the sync flag to 0 and leaves GdprForgetMe unchanged.
						ApiCall apiCall = new ApiCall(new ApiCall.ApiCallback() {
							@Override
							public void onSuccess(String response) {
								PreferenceStore.getInstance(context, null).putLong("GdprForgetMe", 1L);
								PreferenceStore.getInstance(context, null).putLong("GdprForgetMeSererSync", 1L);
							}

							@Override
							public void onFailure() {
								PreferenceStore.getInstance(context, null).putLong("GdprForgetMeSererSync", 0L);
							}
						});

						JSONObject paramObj = new JSONObject();
						// A new SimpleDateFormat is built inside the task because SimpleDateFormat
						// is not thread-safe. With the zone set to GMT+0, the literal 'Z' suffix
						// matches the formatted UTC time.
						SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

						String requestTime = simpleFormat.format(new Date());

						// A fresh random UUID per call gives every submission its own request id,
						// even when repeated.
						paramObj.put("subject_request_id", UUID.randomUUID().toString());
						paramObj.put("subject_request_type", "erasure");
						paramObj.put("submitted_time", requestTime);
						JSONArray subjectIdentitiesObj = new JSONArray();
						JSONObject subjectIdentitiesTypeObj = new JSONObject();
						subjectIdentitiesTypeObj.put("identity_type",	"android_advertising_id");
						// The advertising id passes through CommonUtils.toJsonValue before it goes
						// into the identity entry.
						subjectIdentitiesTypeObj.put("identity_value",	CommonUtils.toJsonValue(SdkCore.getInstance().advertisingIdProvider.getAdvertisingId()));
						subjectIdentitiesTypeObj.put("identity_format",	"raw");

						subjectIdentitiesObj.put(subjectIdentitiesTypeObj);
						paramObj.put("api_version", "1.0");
						paramObj.put("status_callback_urls", "");
						JSONObject extensionObj = new JSONObject();
						JSONObject adbrixObj = new JSONObject();
						// The adbrix extension carries the app key and a remaster type under the
						// gdpr.adbrix.io key.
						adbrixObj.put("appkey", SdkCore.appKey);
						adbrixObj.put("type",	"remaster");
						extensionObj.put("gdpr.adbrix.io",	adbrixObj);
						paramObj.put("extensions",	extensionObj);

						paramObj.put("subject_identities", subjectIdentitiesObj);
						apiCall.setConnectTimeout(15000).setRetryCount(3).execute(new HttpRequest(SdkCore.getInstance().getContext(), 1, ApiUrls.GDPR_URL, paramObj,
								60000, false));
					} catch (final Exception e) {
						// If logging the error itself throws, the fallback records the inner
						// exception's message through SdkLogger.
						try{
							Log.e("Adbrix_QA", "API Error: " + e.getMessage());
						} catch (Exception innerE) {
							SdkLogger.log(SdkCore.getInstance().getContext(),"Adbrix_QA", "GDPR Request Error: " + innerE.getMessage(), Log.WARN,true);
						}
					}
				}
			});
		}
	}

	/**
	 * Deferred deeplink API
	 * Requires the app key
	 * Get deferred deeplink for the device's advertising id
	 */
	@Override
	public void requestDeferredDeeplink(final Context context) {
		if(CommonUtils.isRequestAllowed(context)){
			// The app key is part of the URL path below, so the request is skipped entirely when
			// it is null.
			if(SdkCore.appKey != null) {
				SdkCore.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						try {
							ApiCall apiCall = new ApiCall(new ApiCall.ApiCallback() {
								@Override
								public void onSuccess(String response) {
									Log.i("Adbrix_QA", "API getDeferredDeeplink connectSuccess !! " + response);
									// The response is stored on SdkCore before listeners are
									// notified, so it is already readable when delivery happens.
									SdkCore.getInstance().deferredDeeplink = response;
									SdkCore.getInstance().deliverDeferredDeeplink(response);
								}

								@Override
								public void onFailure() {
									Log.w("Adbrix_QA","API getDeferredDeeplink connectFail !! ");
									// On failure, listeners still get a call, with the literal
									// text "null" rather than a null reference.
									SdkCore.getInstance().deliverDeferredDeeplink("null");
								}
							});

							JSONObject paramObj = new JSONObject();

							paramObj.put("platform", "and");
							paramObj.put("device_id", SdkCore.getInstance().advertisingIdProvider.getAdvertisingId());

							apiCall.setConnectTimeout(15000).setRetryCount(3).execute(new HttpRequest(SdkCore.getInstance().getContext(), 1, ApiUrls.DEFERRED_DEEPLINK_URL + "/"+SdkCore.appKey, paramObj,
									60000, false));
						} catch (final Exception e) {
							try{
								Log.e("Adbrix_QA", "API Error: " + e.getMessage());
							} catch (Exception innerE) {
								SdkLogger.log(SdkCore.getInstance().getContext(),"Adbrix_QA", "Deferred Deeplink Request Error: " + innerE.getMessage(), Log.WARN,true);
							}
						}
					}
				});
			}
		}
	}

	/**********************************************************************************************
	 										INSTALLED APPLICATIONS
	 **********************************************************************************************/
	/**
	 * Deprecated
	 */
	@Override
	public void scanApplications(Context context, JSONArray matcherArray, DeeplinkCallback callbackListener){
		// Only logs and returns; callbackListener is never invoked.
		SdkLogger.log(SdkCore.getInstance().getContext(), "Adbrix_QA", "AbxApplicationScan: Deprecated!!! ", Log.INFO, true);
	}

	/**********************************************************************************************
	 										APP-CONFIG
	 **********************************************************************************************/
	/**
	 * Get App-Config
	 */
	@Override
	public void requestAppConfig(final ConfigCallback callbackListener){
		// Unlike the two requests above, this one has no isRequestAllowed gate and no app-key null
		// check.
		SdkCore.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
						Log.d("Adbrix_QA","Trying to get application settings..");
					SdkLogger.log(SdkCore.getInstance().getContext(), "Adbrix_QA", "requestAppConfig API called!", Log.VERBOSE, true);

					// The inner catch logs request errors, and the outer one silently swallows
					// anything thrown by the logging calls.
					try {
						ApiCall apiCall = new ApiCall(new ApiCall.ApiCallback() {
							@Override
							public void onSuccess(final String response) {
								SdkLogger.log(SdkCore.getInstance().getContext(), "Adbrix_QA", "App-Config : connectSuccess ! : " +response, Log.VERBOSE, true);
								callbackListener.onConfigLoaded(response);
							}

							@Override
							public void onFailure() {
								// On failure, callbackListener is not called, so callers get no
								// signal at all.
								SdkLogger.log(SdkCore.getInstance().getContext(),"Adbrix_QA", "AppSyncConfig Failed : Can not get S3 config.json file....  ", Log.VERBOSE, true);
							}
						});

						JSONObject paramObj = new JSONObject();
						// The app key is substituted into APP_CONFIG_URL_FORMAT. This request
						// passes 0 where the other two pass 1, and it sends an empty JSON body.
						apiCall.setConnectTimeout(15000).setRetryCount(3).execute(new HttpRequest(SdkCore.getInstance().getContext(), 0, String.format(ApiUrls.APP_CONFIG_URL_FORMAT, SdkCore.appKey), paramObj,
								60000, false));
					} catch (Exception e) {
						Log.e("Adbrix_QA", "API Error: " + e.getMessage());
					}
				} catch (Exception e) {
					// ignored
				}

			}
		});

	}


	public final static String SAMPLE_EVENT_PAYLOAD = "{\"common\":{\"request_datetime\":\"2019-01-14T07:04:05.426Z\",\"identity\":{\"adid\":\"9f54f5bd-b019-430c-be32-00a76d53f79d\",\"idfv\":\"9f54f5bd-b019-430c-be32-00a76d53f79d\",\"ad_id_opt_out\":false,\"user_hash\":null,\"device_id\":null},\"device_info\":{\"os\":\"8.0.0\",\"model\":\"SM-G955N\",\"vendor\":\"samsung\",\"resolution\":\"1080x2094\",\"is_portrait\":true,\"platform\":\"and\",\"network\":\"mobile\",\"carrier\":\"LG U+\",\"language\":\"ko\",\"country\":\"KR\"},\"package_name\":\"com.igaworks\",\"appkey\":\"<APP_KEY>\",\"api_version\":\"1\",\"sdk_version\":\"1.0.2.6\",\"installer\":\"\",\"app_version\":\"1.0\",\"build_id\":\"R16NW\",\"last_firstopen_id\":\"1547448413129:acb4819b-06cc-4e50-b7c1-aa049cd5c9f5\",\"last_deeplink_id\":null},\"evts\":[{\"prev_id\":\"1547448783372:6b2417a6-4d83-4883-9b48-4aef902d560f\",\"event_datetime\":\"2019-01-14T07:04:05.280Z\",\"group\":\"abx\",\"event_name\":\"start_session\",\"param\":null,\"session_interval\":721967,\"session_length\":0,\"log_id\":\"1547449445280:b71f0da7-3595-4b3d-97d5-3787a533d788\",\"session_id\":\"1547449445210:954c6a98-ee11-4737-90fe-b94843e07dc7\",\"session_type\":0,\"location\":null,\"user_snapshot_id\":null,\"user_properties\":{}}]}";

	public final static String PROXY_CONFIG_JSON = "{\"proxy_protocol\":\"HTTP\",\"auth_protocol\":\"HTTP\",\"auth_ip\":\"127.0.0.1\",\"period\":\"180000\",\"auth_port\":\"5000\",\"region\":\"\",\"account\":\"service\",\"user_name\":\"swift\",\"password\":\"<PASSWORD>\"}";

	/**
	 * Callback type taken by scanApplications.
	 */
	public interface DeeplinkCallback{
		void onResult(String requestResult);
	}

	/**
	 * Receives the raw response body from a successful app-config request.
	 */
	public interface ConfigCallback{
		void onConfigLoaded(String jsonStr);
	}
}
