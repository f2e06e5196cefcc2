/*
 * Shows a single-choice dialog of server names and passes the chosen name to
 * CustomDialogKOLOnClick.
 */
package com.valraren.gamesdk.widgets

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.valraren.gamesdk.R

object DialogManager {
    interface CustomDialogKOLOnClick {
        fun onClick(view: View, serverSelected: String, dialog: AlertDialog)
    }

    /** The server list; the confirm button hands the chosen server to the listener. */
    fun showListServerDialog(activity: Activity, servers: List<String>, listener: CustomDialogKOLOnClick): AlertDialog {
        // Index 0 is preselected, so pressing OK without tapping a name picks the first server.
        var selected = 0
        // lateinit lets the OK lambda refer to the dialog built by this same expression; it is
        // assigned before show, so it is always set by the time OK is clicked.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(activity).setTitle(R.string.splay_choose_server)
            .setSingleChoiceItems(servers.toTypedArray(), selected) { _, which -> selected = which }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener.onClick(dialog.getButton(AlertDialog.BUTTON_POSITIVE), servers[selected], dialog)
            }
            .create()
        dialog.show()
        return dialog
    }
}
