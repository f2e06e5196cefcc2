/*
 * Keeps nullable strings in the splay_sdk preferences file through one delegate object, so a
 * property's key is fixed by its Kotlin name.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * The SDK's saved values, one SharedPreferences file; each property is stored under its own name.
 */
class SplayPrefHelper private constructor(private val prefs: SharedPreferences) {
    /**
     * Renaming any of these properties changes its key and loses its saved value.
     */
    var operationPayload by Value
    var onesignal_key by Value
    var tracking_partners by Value
    var other_config by Value
    var privacy_url_vi by Value
    var privacy_url_en by Value
    var privacy_url_km by Value
    var tos_url_vi by Value
    var tos_url_en by Value
    var tos_url_km by Value
    var token by Value
    var userId by Value
    var language by Value

    private object Value {
        /**
         * A key that was never written reads as null.
         */
        operator fun getValue(helper: SplayPrefHelper, property: KProperty<*>): String? =
            helper.prefs.getString(property.name, null)

        operator fun setValue(helper: SplayPrefHelper, property: KProperty<*>, value: String?) =
            helper.prefs.edit().putString(property.name, value).apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): SplayPrefHelper? =
            SplayPrefHelper(context.getSharedPreferences("splay_sdk", Context.MODE_PRIVATE))
    }
}
