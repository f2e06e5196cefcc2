/*
 * Keeps SDK-wide state in a lazily created singleton: the application context and app key from
 * setUp, an executor that runs submitted work, and the deeplink listeners that
 * deliverDeferredDeeplink calls in the order they were added.
 */
package com.igaworks.v2.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.igaworks.v2.core.api.AdbrixApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's core: the context and app key it was set up with, one background thread for requests,
 * and the listeners of the deferred deeplink.
 */
public class SdkCore {
	public static String appKey;
	private static SdkCore instance;

	/**
	 * Has one worker thread, so tasks run one at a time in submission order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Copy-on-write lets listeners be added during a delivery loop without a
	 * ConcurrentModificationException; a running loop sees the list as it was when it started.
	 */
	private final List<AdbrixApiClient.DeeplinkCallback> deeplinkListeners = new CopyOnWriteArrayList<>();
	private Context context;
	public String deferredDeeplink;
	public final AdvertisingIdProvider advertisingIdProvider = new AdvertisingIdProvider();

	public static synchronized SdkCore getInstance() {
		if (instance == null) {
			instance = new SdkCore();
		}
		return instance;
	}

	public void setUp(Context context, String appKey) {
		// Stores the application context rather than the caller's, so an activity passed here is
		// not held.
		this.context = context.getApplicationContext();
		SdkCore.appKey = appKey;
	}

	public Context getContext() {
		return context;
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	public void addDeeplinkListener(AdbrixApiClient.DeeplinkCallback listener) {
		deeplinkListeners.add(listener);
	}

	public void deliverDeferredDeeplink(String deeplink) {
		for (AdbrixApiClient.DeeplinkCallback listener : deeplinkListeners) {
			listener.onResult(deeplink);
		}
	}

	public class AdvertisingIdProvider {
		public String getAdvertisingId() {
			// Uses the context from setUp. AdvertisingIdClient must not be called on the main
			// thread, so run this through execute.
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		}
	}
}
