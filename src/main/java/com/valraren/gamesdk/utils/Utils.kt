package com.valraren.gamesdk.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.widgets.DialogManager
import org.json.JSONObject

object Utils {
    private const val TAG = "Utils"

    /** The raw (still encoded) value of the link's operationPayload query parameter, or null. */
    fun extractOperationPayloadRaw(url: String): String? =
        Uri.parse(url).encodedQuery?.split('&')?.firstOrNull { it.startsWith("operationPayload=") }
            ?.substringAfter('=')

    /**
     * other_config names the Xsolla address ("api") and the game's servers ("servers"). When it
     * lists servers and a deep link saved an operation payload, the player chooses a server.
     */
    fun checkOtherConfig(context: Context) {
        val prefs = SplayPrefHelper.getInstance(context) ?: return
        val otherConfig = prefs.other_config
        val activity = SplayGameSDK.instance?.activity
        if (otherConfig.isNullOrEmpty() || prefs.operationPayload.isNullOrEmpty() || activity == null) return
        val servers = JSONObject(otherConfig).optJSONArray("servers") ?: return
        if (servers.length() == 0) return
        DialogManager.showListServerDialog(
            activity, List(servers.length()) { servers.getString(it) },
            OnSuccessListServerClickListener(otherConfig, context)
        )
    }

    fun sendEventToXsolla(otherConfig: String, context: Context, serverSelected: String) {
        val api = JSONObject(otherConfig).getString("api")
        val prefs = SplayPrefHelper.getInstance(context)!!
        val body = JSONObject().put("operationPayload", prefs.operationPayload)
            .put("server", serverSelected).put("user_id", prefs.userId)
        XsollaRequest.send(api, body, RequestDataCallback(api))
    }

    fun onSendDataTimePlayerSuccess(context: Context) =
        SplayNetworkHelper.SuccessListener { Log.i(TAG, "play time sent: $it") }

    fun onSendDataTimePlayerError() = SplayNetworkHelper.ErrorListener { Log.e(TAG, "play time not sent: $it") }
}
