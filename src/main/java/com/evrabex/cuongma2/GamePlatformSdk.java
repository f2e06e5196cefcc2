/*
 * Bridges the game's IQdSDKAbstract hooks onto SplayGameSDK. _Qdinit, called from the constructor,
 * stores the activity and reads both API keys from resources. It also registers a SampleReceiver
 * for five Splay login/logout broadcast actions and puts the SDK into static fields that the other
 * methods use. Login, logout and payment requests go straight to the SDK, and Lua-side keys map to
 * SDK tracking calls. SampleReceiver callbacks record the logged-in user id and clear the login
 * flag, and _QdsetUserInfo uses both to fire one-time role-level milestone events.
 */
package com.evrabex.cuongma2;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valraren.gamesdk.core.SplayGameSDK;
import com.xzg.x3dgame.X3DGameActivity;
import com.xzg.x3dgame.lib.IQdSDKAbstract;
import com.xzg.x3dgame.lib.LogHelper;

public class GamePlatformSdk extends IQdSDKAbstract implements SampleReceiver.onLoginSdkListener {
    private static final String TAG = GamePlatformSdk.class.getName();
    // mContext = activity
    public static X3DGameActivity mContext;
    /**
     * Assigned only in _Qdinit, and every forwarding method dereferences it, so _Qdinit must run
     * before any of them.
     */
    public static SplayGameSDK sdk;
    public static SampleReceiver receiver;
    private String apiKey;
    private String sandboxApiKey;
    SharedPreferences sharedPreferences;

    private int role_level = 0;
    /**
     * The first _QdsetUserInfo after login sets these flags for thresholds the role has not
     * reached yet. Each milestone then fires at most once, and its flag is cleared when it does.
     */
    private boolean can_track30 = false;
    private boolean can_track80 = false;
    private boolean can_track120 = false;
    private String user_id = "";
    /**
     * Cleared by onLogoutSdkSuccess, so the next _QdsetUserInfo call sets the milestone flags
     * again instead of tracking.
     */
    private boolean has_login = false;
    public GamePlatformSdk(Activity activity) {
        _Qdinit(activity);
    }
    @Override
    public void _Qdinit(Activity activity) {
        Log.i(TAG, "_Qdinit..");
        mContext = (X3DGameActivity) activity;

        apiKey = mContext.getString(R.string.api_Key);
        sandboxApiKey = mContext.getString(R.string.sandbox_ApiKey);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
//         setup SplayGameSDK listener
        receiver = new SampleReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.splay.login.success");
        filter.addAction("com.splay.login.error");
        filter.addAction("com.splay.logout.success");
        filter.addAction("com.splay.login.cancel");
        filter.addAction("com.splay.logout.error");
        // Registration is paired with the unregister in _QdonDestory, which uses the same static
        // receiver field.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        sdk = SplayGameSDK.init(mContext, apiKey, sandboxApiKey);
        // Makes this instance the static listener; without it user_id stays empty and logout never
        // resets has_login.
        SampleReceiver.setonLoginSdkSuccessListener(this);
    }

    @Override
    public void _QdopenLogin() {
        sdk.showLoginForm();
    }

    @Override
    public void _QdopenUserPanel() {

    }

    @Override
    public void _QdopenYYBLogin(int i) {

    }

    @Override
    public void _Qdlogout(String s) {
        sdk.logout(false);
    }
    @Override
    public void _QdopenPay(
            final String payId,
            int i,
            int i1,
            int i2,
            int i3,
            int customLv,
            String role_name,
            String puid,
            String trandId, String s3,
            float m, String s5,
            final String cardData,
            String s7,
            String packageName, String s9) {
        Log.i(TAG,"_QdopenPay_.." + payId + "..." + cardData);
        // buyInAppItem runs later on the UI thread, not on the caller's thread. Of the sixteen
        // arguments, only payId and cardData reach the SDK.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdk.buyInAppItem(payId,cardData);
            }
        });
    }

    @Override
    public void _Qdexit() {

    }

    @Override
    public void _QdonPause() {

    }

    @Override
    public void _QdonResume() {

    }

    @Override
    public void _QdonRestart() {

    }

    @Override
    public void _QdonStart() {

    }

    @Override
    public void _QdonStop() {

    }

    @Override
    public void _QdonDestory() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    @Override
    public void _QdonNewIntent(Intent intent) {

    }

    @Override
    public boolean _QdisSdkQuit() {
        return false;
    }

    @Override
    public void _QddoSdkQuit(Runnable runnable) {

    }

    @Override
    public void _QdonActivityResult(int i, int i1, Intent intent) {

    }

    @Override
    public void _QdshowDialog(String s, String s1) {

    }

    @Override
    public void _QdsetUserInfo(
            int uuid,
            int i1,
            int i2,
            String userName,
            String level,
            String serverId,
            String openId,
            int roleLevel,
            String roleName) {
        // Example: a first call after login at level 25 sets all three flags and tracks nothing. A
        // later call at 85 fires the 30 and 80 milestones, and the 120 milestone waits for a call
        // at 120 or above. A first call at level 90 sets only can_track120.
        this.role_level = roleLevel;
        if(!has_login){
            has_login = true;
            if (roleLevel < 30) {
                can_track30 = true;
            }
            if (roleLevel < 80) {
                can_track80 = true;
            }
            if (roleLevel < 120) {
                can_track120 = true;
            }
        }else{
            if (roleLevel >= 30 && can_track30) {
                Log.e(TAG, "track30");
                sdk.trackEvent(mContext, "vtc_complete_create_role");
                // The level-30 milestone sends both a named event and trackFirstCompleteLevel,
                // using the user id from the last login callback.
                sdk.trackFirstCompleteLevel(mContext, user_id, true);
                can_track30 = false;
            }
            if (role_level >= 80 && can_track80) {
                Log.e(TAG, "track80");
                sdk.trackCompleteTutorial(mContext, user_id, true);
                can_track80 = false;
            }
            if (role_level >= 120 && can_track120) {
                Log.e(TAG, "track120");
                sdk.trackCompleteOverTutorial(mContext, user_id, true);
                can_track120 = false;
            }
        }
    }

    @Override
    public void _QdCallSdkFuncFromLua(String key, String arg, String callback) {
        LogHelper.i("_QdCallSdkFuncFromLua", "key = " + key + "&arg = " + arg + "&callback= "+ callback);
        // Unknown keys do nothing; arg and callback are only logged, never used.
        switch (key) {
            case "vtcCompleteLoadServerList":
                sdk.trackEvent(mContext,"vtc_complete_load_server_list");
                break;
            case "vtcCompleteLoadRole":
                sdk.trackEvent(mContext, "vtc_complete_load_role");
                break;
            case "vtcCompleteFirstUpdate":
                sdk.trackEvent(mContext, "vtc_complete_first_update");
                break;
            case "vtcDeleteUser":
                sdk.deleteUser();
                break;
            case "vtcShowImageButtonActivity":
                sdk.showIngameButtonActivity();
                break;
        }
    }
    @Override
    public void onLoginSdkSuccess(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public void onLogoutSdkSuccess() {
        has_login = false;
    }
}
