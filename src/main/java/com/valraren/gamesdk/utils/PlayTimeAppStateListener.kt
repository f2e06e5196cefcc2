/*
 * Starts and stops a shared play-time ticker as the app changes visibility. Going to the
 * background also reports the whole minutes counted so far through SplayNetworkHelper. The Ref
 * holders let the running flag and the seconds counter be shared with the code that owns the
 * ticker.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.Handler
import android.util.Log

import com.valraren.gamesdk.callback.AppStateListener
import com.valraren.gamesdk.helper.SplayNetworkHelper

import kotlin.jvm.internal.Ref

class PlayTimeAppStateListener(
    private val isRunning: Ref.BooleanRef,
    private val handler: Handler,
    private val runnable: Runnable,
    private val totalPlayTimeInSeconds: Ref.IntRef,
    private val token: String,
    private val context: Context
) : AppStateListener {

    override fun onAppGoesForeground() {
        Log.d("MainActivity", "App vào FOREGROUND")
        // The flag stops the runnable from being posted twice if a second foreground event arrives
        // while it is already running.
        if (!isRunning.element) {
            isRunning.element = true
            handler.post(runnable)
            Log.d("MainActivity", "handler post")
        }
    }

    override fun onAppGoesBackground() {
        Log.d("MainActivity", "App vào BACKGROUND")

        isRunning.element = false
        handler.removeCallbacks(runnable)

        if (totalPlayTimeInSeconds.element > 0) {
            // Integer division drops the leftover seconds, so 150 seconds sends 2 minutes and 59
            // seconds sends nothing. The counter is still zeroed, so those seconds are lost.
            val remainingMinutes = totalPlayTimeInSeconds.element / 60
            if (remainingMinutes > 0) {
                Log.d("MainActivity", "Gửi phần dư: $remainingMinutes phút")
                SplayNetworkHelper.getInstance()?.sendTimeUserPlay(
                    remainingMinutes,
                    token,
                    Utils.onSendDataTimePlayerSuccess(context),
                    Utils.onSendDataTimePlayerError()
                )
            }

            // Reset sau khi gửi
            totalPlayTimeInSeconds.element = 0
        }
    }
}
