/*
 * Handles a server click from a DialogManager dialog by forwarding the chosen server to
 * Utils.sendEventToXsolla.
 */
package com.valraren.gamesdk.utils

import android.app.AlertDialog
import android.content.Context
import android.view.View

import com.valraren.gamesdk.widgets.DialogManager

class OnSuccessListServerClickListener(
    private val otherConfig:String?,
    private val context: Context
)
    : DialogManager.CustomDialogKOLOnClick {

    override fun onClick(view: View, serverSelected: String, dialog: AlertDialog) {
        // otherConfig must be non-null by now, since !! throws otherwise.
        Utils.sendEventToXsolla(otherConfig!!,context,serverSelected)
    }
}
