/*
 * Application subclass that, at process start, registers activity callbacks that read deep links,
 * sets up OneSignal from manifest meta-data, and adds a shared AppLifecycleObserver to the process
 * lifecycle. Each created or resumed activity hands its intent to handleDeepLink. That method
 * stores the extracted operation payload through SplayPrefHelper and uses the isOpenAppByDeeplink
 * flag to tell an open by link from a later resume. The same observer backs setAppStateListener
 * and isAppInForeground. The locale is applied when the base context is attached and again on
 * every configuration change.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.onesignal.OneSignal
import com.valraren.gamesdk.callback.AppStateListener
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.AppLifecycleObserver
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils

class SplayApplication : MultiDexApplication() {
    /**
     * Created with the application and added to ProcessLifecycleOwner in onCreate, so foreground
     * state is tracked only from then on.
     */
    val appLifecycleObserver = AppLifecycleObserver()
    private val TAG = "SplayApplication"
    /**
     * Set by a create whose intent carried a payload and cleared by the next resume, so that first
     * resume skips Utils.checkOtherConfig.
     */
    var isOpenAppByDeeplink = false
    private var showingConsentDialog: Boolean = false
    private var lastDeepLink: Uri? = null

    /**
     * Application.onCreate runs before any activity is created, so the callbacks registered here
     * also see the intent of the first activity.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SplayApplication")
        registerCallBack()
        setUpOneSignalAppId()
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    private fun registerCallBack() {
        Log.i(TAG, "registerCallBack")
        // Both callbacks pass the activity's current intent. An activity that is created and then
        // resumed is therefore handled twice with the same intent, first with fromCreate true and
        // then false.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.i(TAG, "onActivityCreated")
                handleDeepLink(activity.intent, activity, true)
            }

            override fun onActivityResumed(activity: Activity) {
                Log.i(TAG, "onActivityResumed")
                handleDeepLink(activity.intent, activity, false)
            }

            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }

    /**
     * Example: a link with a payload opens the app, and onActivityCreated stores the payload and
     * sets the flag. The following onActivityResumed clears the flag without calling
     * checkOtherConfig. A later resume of that activity, still holding the same intent, does call
     * checkOtherConfig.
     */
    private fun handleDeepLink(intent: Intent?, activity: Activity, fromCreate: Boolean) {
        val data: Uri? = intent?.data
        Log.i(TAG, "deeplink: $data")
        if (data != null) {
            val operationPayloadRaw = Utils.extractOperationPayloadRaw(data.toString())
            if (!operationPayloadRaw.isNullOrEmpty()) {
                SplayPrefHelper.getInstance(applicationContext)?.operationPayload = operationPayloadRaw
                if (fromCreate) {
                    isOpenAppByDeeplink = true
                    Log.i(TAG, "Opened app by deeplink")
                } else {
                    if (isOpenAppByDeeplink) {
                        Log.i(TAG, "isOpenAppByDeeplink handled, reset flag")
                        isOpenAppByDeeplink = false
                    } else {
                        Utils.checkOtherConfig(applicationContext)
                    }
                }
            } else {
                // A URI with no extractable payload leaves the stored payload as it was.
                Log.i(TAG, "operationPayload null")
            }
        } else {
            // An intent without a URI clears the stored payload, so a plain launch does not reuse
            // one from an earlier link.
            SplayPrefHelper.getInstance(applicationContext)?.operationPayload = ""
            Log.i(TAG, "data intent null")
        }
    }


    override fun attachBaseContext(base: Context) {
        // The base context is passed through LocaleManager.setLocale, and its result is what gets
        // attached, so resources resolve with it from the start.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
        Log.d(TAG, "onConfigurationChanged: ${newConfig.locale.language}")
    }

    fun setAppStateListener(listener: AppStateListener) {
        appLifecycleObserver.setListener(listener)
    }

    fun isAppInForeground(): Boolean {
        return appLifecycleObserver.isAppInForeground()
    }

    private fun setUpOneSignalAppId() {
        var oneSignalAppId = ""
        try {
            val ai = this.packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
            val bundle = ai.metaData
            if (bundle != null) {
                // If the key is missing, getString returns null and the !! throws
                // NullPointerException. The outer catch logs it and leaves the id empty, so
                // OneSignal is not initialised.
                oneSignalAppId = bundle.getString("onesignal_app_id")!!
                try {
                    // If SplayPrefHelper gives no instance, the inner catch only logs it, and
                    // OneSignal is still set up with the id read above.
                    SplayPrefHelper.getInstance(applicationContext)!!.onesignal_key =
                        oneSignalAppId
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
                } catch (e: NullPointerException) {
                    Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            oneSignalAppId = ""
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            oneSignalAppId = ""
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
        Log.i(TAG, "onesignal_app_id = $oneSignalAppId")
        if (!TextUtils.isEmpty(oneSignalAppId)) {
            // OneSignal is initialised with the context before the app id is set and before the
            // push permission prompt is shown.
            OneSignal.initWithContext(this)
            OneSignal.setAppId(oneSignalAppId)
            OneSignal.promptForPushNotifications()
        } else {
            Log.e(TAG, "onesignal_app_id not exist")
        }
    }


}
