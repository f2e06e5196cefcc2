package com.valraren.gamesdk.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.valraren.gamesdk.helper.SplayPrefHelper
import java.util.Locale

object LocaleManager {
    /** The saved language, else the device's. */
    fun language(context: Context): String =
        SplayPrefHelper.getInstance(context)?.language.takeUnless { it.isNullOrEmpty() }
            ?: Resources.getSystem().configuration.locales[0].language

    /** Applies the language to the context's resources and returns the context to use. */
    fun setLocale(context: Context): Context {
        val locale = Locale(language(context))
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }
}
