/*
 * Builds a vertical column of three buttons in code. Two buttons open the saved terms and privacy
 * addresses with an ACTION_VIEW intent; the third closes the screen.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager

/** The in-game button screen: terms of service and privacy policy in the current language, and close. */
class IngameButtonActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = SplayPrefHelper.getInstance(this)!!
        // vi and km pick their own saved pairs; any other code, such as fr, falls back to the en
        // pair.
        val (tos, privacy) = when (LocaleManager.language(this)) {
            "vi" -> prefs.tos_url_vi to prefs.privacy_url_vi
            "km" -> prefs.tos_url_km to prefs.privacy_url_km
            else -> prefs.tos_url_en to prefs.privacy_url_en
        }
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Appends one button labelled from a string resource, so the buttons appear in call order.
        fun addButton(text: Int, onClick: () -> Unit) =
            buttons.addView(Button(this).apply { setText(text); setOnClickListener { onClick() } })
        addButton(R.string.splay_terms) { open(tos) }
        addButton(R.string.splay_privacy) { open(privacy) }
        addButton(R.string.splay_close) { finish() }
        setContentView(buttons)
    }

    private fun open(url: String?) {
        // A null or empty address does nothing, so an unsaved address leaves its button without
        // effect.
        if (!url.isNullOrEmpty()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
