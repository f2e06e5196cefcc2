/*
 * Sets the foreground flag before each notification, so a listener that calls isAppInForeground
 * sees the new state. It holds at most one listener; setListener replaces it, and events before
 * any listener is set only change the flag.
 */
package com.valraren.gamesdk.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.valraren.gamesdk.callback.AppStateListener

/** Tells its listener when the observed (process) lifecycle starts and stops. */
class AppLifecycleObserver : DefaultLifecycleObserver {
    private var listener: AppStateListener? = null
    private var inForeground = false

    override fun onStart(owner: LifecycleOwner) {
        inForeground = true
        listener?.onAppGoesForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        inForeground = false
        listener?.onAppGoesBackground()
    }

    fun isAppInForeground() = inForeground

    fun setListener(listener: AppStateListener) {
        this.listener = listener
    }
}
