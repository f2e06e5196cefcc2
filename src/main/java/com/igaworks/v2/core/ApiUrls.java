package com.igaworks.v2.core;

/**
 * The Adbrix endpoints, below one base address: the system property adbrix.base.url, by default
 * the stand-in server on this machine.
 */
public final class ApiUrls {
	public static final String BASE_URL = System.getProperty("adbrix.base.url", "http://127.0.0.1:18080/adbrix");
	public static final String GDPR_URL = BASE_URL + "/gdpr";
	public static final String DEFERRED_DEEPLINK_URL = BASE_URL + "/deeplink";
	public static final String APP_CONFIG_URL_FORMAT = BASE_URL + "/config/%s";

	private ApiUrls() {
	}
}
