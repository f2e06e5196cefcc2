/*
 * Runs the game's account, purchase, analytics and play-time features around one activity. init
 * picks the API key by the debuggable flag, sets up the network helper, starts an asynchronous
 * configuration fetch that then fetches products, and publishes the instance at once, so config
 * keeps its default until the answer arrives. showLoginForm leads to login, which saves the token
 * and user id and may start the play-time counter; logout and deleteUser clear both through
 * endSession. Results go out as local broadcasts, purchase outcomes as toasts, and events to
 * Firebase Analytics.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.IngameButtonActivity
import com.valraren.gamesdk.R
import com.valraren.gamesdk.SplayApplication
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.PlayTimeAppStateListener
import kotlin.jvm.internal.Ref

/**
 * The game's entry to the Splay SDK. Login and logout results reach the game as local broadcasts
 * (com.splay.login.* and com.splay.logout.*).
 */
class SplayGameSDK private constructor(val activity: Activity, private val network: SplayNetworkHelper) {
    /**
     * The shown getInstance never returns null, so !! does not throw; this holds the token, user
     * id and language.
     */
    private val prefs = SplayPrefHelper.getInstance(activity)!!
    /**
     * Replaced only in init's configuration callback, so reads before that answer see a default
     * SplayConfig.
     */
    var config = SplayConfig()
        private set

    fun showLoginForm() {
        val userName = EditText(activity).apply { setHint(R.string.splay_user_name) }
        val password = EditText(activity).apply {
            setHint(R.string.splay_password)
            // The text class plus the password variation masks the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(userName)
            addView(password)
        }
        // The Cancel button and a dismissal by back or an outside touch each broadcast
        // login.cancel once. login runs only from the positive button, with the fields as typed,
        // even when they are empty.
        AlertDialog.Builder(activity).setTitle(R.string.splay_login).setView(form)
            .setPositiveButton(R.string.splay_login) { _, _ -> login(userName.text.toString(), password.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> broadcast("com.splay.login.cancel") }
            .setOnCancelListener { broadcast("com.splay.login.cancel") }
            .show()
    }

    private fun login(userName: String, password: String) {
        // SplayNetworkHelper posts both callbacks to the main thread, so the broadcasts and the
        // Handler below run there.
        network.login(userName, password, { json ->
            val data = json.getJSONObject("data")
            val token = data.getString("token")
            val userId = data.getString("user_id")
            prefs.token = token
            prefs.userId = userId
            broadcast("com.splay.login.success", "user_id", userId)
            // Only config.enablePlayTime 1 starts counting. Each successful login builds a new
            // counter and listener.
            if (config.enablePlayTime == 1) startPlayTime(token)
        }, { message -> broadcast("com.splay.login.error", "message", message) })
    }

    /** Counts the seconds the app spends in the foreground; PlayTimeAppStateListener reports them. */
    private fun startPlayTime(token: String) {
        val app = activity.application as SplayApplication
        // These Ref cells are passed by reference to both the runnable and
        // PlayTimeAppStateListener, so both see the same flag and total.
        val isRunning = Ref.BooleanRef()
        val totalPlayTimeInSeconds = Ref.IntRef()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                // While isRunning is true, each run adds one and reschedules itself 1000 ms later,
                // so 90 runs give 90 seconds. Once the flag is false, the chain stops at the next
                // run.
                if (isRunning.element) {
                    totalPlayTimeInSeconds.element++
                    handler.postDelayed(this, 1000)
                }
            }
        }
        val listener = PlayTimeAppStateListener(isRunning, handler, runnable, totalPlayTimeInSeconds, token, activity)
        app.setAppStateListener(listener)
        // When the app is already in the foreground, counting begins now rather than at the next
        // lifecycle change.
        if (app.isAppInForeground()) listener.onAppGoesForeground()
    }

    fun logout(showLoginForm: Boolean) {
        // With no saved token, put("token", null) leaves token out of the request body.
        network.logout(prefs.token, { endSession(showLoginForm) }, { broadcast("com.splay.logout.error", "message", it) })
    }

    fun deleteUser() {
        // Unlike logout, this never reopens the login form; a failure is still broadcast as a
        // logout error.
        network.deleteUser(prefs.token, { endSession(false) }, { broadcast("com.splay.logout.error", "message", it) })
    }

    /**
     * Clears the saved session before broadcasting, so receivers that read preferences see it
     * signed out.
     */
    private fun endSession(showLoginForm: Boolean) {
        prefs.token = null
        prefs.userId = null
        broadcast("com.splay.logout.success")
        if (showLoginForm) showLoginForm()
    }

    /**
     * Always adds one string extra, named message by default; a null value adds the key with null.
     * Only receivers registered with LocalBroadcastManager in this process get it.
     */
    private fun broadcast(action: String, name: String = "message", value: String? = null) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(action).putExtra(name, value))
    }

    fun buyInAppItem(productId: String, cardData: String) {
        // A null purchase token reports failure at once. Otherwise the purchase goes to the server
        // with cardData, and the server's answer picks the toast.
        BillingClient.getInstance().launchBillingFlow(activity, productId) { id, purchaseToken ->
            if (purchaseToken == null) {
                tell(R.string.splay_purchase_failed)
            } else {
                network.deliverPurchase(prefs.token, id, purchaseToken, cardData,
                    { tell(R.string.splay_purchase_done) }, { tell(R.string.splay_purchase_failed) })
            }
        }
    }

    private fun tell(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    fun trackEvent(context: Context, name: String) = report(context, name)

    fun trackFirstCompleteLevel(context: Context, userId: String, flag: Boolean) =
        report(context, "first_complete_level", userId, flag)

    fun trackCompleteTutorial(context: Context, userId: String, flag: Boolean) =
        report(context, "complete_tutorial", userId, flag)

    fun trackCompleteOverTutorial(context: Context, userId: String, flag: Boolean) =
        report(context, "complete_over_tutorial", userId, flag)

    /**
     * user_id and flag are added only when given, so trackEvent logs with an empty bundle.
     */
    private fun report(context: Context, name: String, userId: String? = null, flag: Boolean? = null) {
        val params = Bundle()
        if (userId != null) params.putString("user_id", userId)
        if (flag != null) params.putBoolean("flag", flag)
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    fun showIngameButtonActivity() {
        activity.startActivity(Intent(activity, IngameButtonActivity::class.java))
    }

    companion object {
        private const val TAG = "SplayGameSDK"

        /** The SDK that the game activity started, null before init. */
        var instance: SplayGameSDK? = null
            private set

        /**
         * Fetches the configuration, then the store products; a debuggable app uses the sandbox key.
         */
        @JvmStatic
        fun init(activity: Activity, apiKey: String, sandboxApiKey: String): SplayGameSDK {
            // != binds looser than infix and, so this is (flags and FLAG_DEBUGGABLE) != 0. flags
            // holding bit 2 selects sandboxApiKey.
            val debuggable = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            // Replaces the helper stored by setUp, so later getInstance calls see this server and
            // key.
            val network = SplayNetworkHelper.setUp(
                activity.getString(R.string.splay_server_url), if (debuggable) sandboxApiKey else apiKey
            )
            val sdk = SplayGameSDK(activity, network)
            // Asynchronous: init returns before this callback runs.
            network.getConfiguration({ json ->
                Log.i(TAG, "configuration: $json")
                sdk.config = SplayConfig.parseConfiguration(json, activity)
                // Saves the configured language, which LocaleManager prefers over the device's.
                sdk.prefs.language = sdk.config.lang
                // Products are requested only after a configuration success; a configuration error
                // skips them.
                network.getInAppProducts({
                    Log.i(TAG, "products: $it")
                    SplayConfig.parseInAppProduct(it)
                }, { Log.e(TAG, "products: $it") })
            }, { Log.e(TAG, "configuration: $it") })
            // Set before the configuration arrives; a second init replaces it.
            instance = sdk
            return sdk
        }
    }
}
