/*
 * Posts a JSON body asynchronously through one shared OkHttp client. The caller's Callback gets
 * the response or the failure on OkHttp's thread, not on the main thread.
 */
package com.valraren.gamesdk.utils

import android.util.Log
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Asks the Xsolla address for a token; the callback handles the answer. */
object XsollaRequest {
    const val TAG = "XsollaRequest"
    /**
     * One client serves all sends and shares its connection pool.
     */
    private val client = OkHttpClient()

    fun send(api: String, body: JSONObject, callback: Callback) {
        Log.i(TAG, "request = $body")
        val request = Request.Builder().url(api)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).enqueue(callback)
    }
}
