/*
 * Forwards login-success and logout-success broadcasts to one static listener and logs any other
 * action with its message extra.
 */
package com.evrabex.cuongma2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives SplayGameSDK's login and logout broadcasts and hands the successes to the listener.
 */
public class SampleReceiver extends BroadcastReceiver {
    private static final String TAG = SampleReceiver.class.getName();
    /**
     * Static, so it is shared by every receiver instance. It must be set before a success
     * broadcast arrives, because onReceive calls it without a null check.
     */
    private static onLoginSdkListener listener;

    public static void setonLoginSdkSuccessListener(onLoginSdkListener loginSdkListener) {
        listener = loginSdkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.splay.login.success".equals(action)) {
            listener.onLoginSdkSuccess(intent.getStringExtra("user_id"));
        } else if ("com.splay.logout.success".equals(action)) {
            listener.onLogoutSdkSuccess();
        } else {
            // Cancel and error actions end here; a cancel broadcast carries a null message extra.
            Log.w(TAG, action + ": " + intent.getStringExtra("message"));
        }
    }

    public interface onLoginSdkListener {
        void onLoginSdkSuccess(String user_id);

        void onLogoutSdkSuccess();
    }
}
