/*
 * Callback pair for the app moving to the foreground or the background.
 */
package com.valraren.gamesdk.callback

interface AppStateListener {
    fun onAppGoesForeground()
    fun onAppGoesBackground()
}
