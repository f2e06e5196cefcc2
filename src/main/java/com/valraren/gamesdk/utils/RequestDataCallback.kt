/*
 * Handles the OkHttp reply by logging its status and body, then builds a URL from api and the
 * token in the JSON body. The URL and all failures are only logged.
 */
package com.valraren.gamesdk.utils

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class RequestDataCallback(
    private val api: String
): Callback {


    override fun onFailure(call: Call, e: IOException) {
        Log.e(XsollaRequest.TAG, "Request failed", e)
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, so its result is kept in responseBody and read from there.
        val responseBody = response.body?.string()
        Log.i(XsollaRequest.TAG, "response = " + response.code)
        Log.i(XsollaRequest.TAG, "body = " + response.message)
        Log.i(XsollaRequest.TAG, "✅ Response Body = $responseBody")

        if (responseBody != null) {
            try {
                val json = JSONObject(responseBody)
                // A missing key falls back to the empty default and reaches the warning branch.
                val token = json.optString("token", "")

                if (token.isNotEmpty()) {
                    // For example, api "base" and token "abc" give "base/?token=abc".
                    val finalUrl = "$api/?token=$token"
                    Log.i(XsollaRequest.TAG, "Final URL = $finalUrl")
                } else {
                    Log.w(XsollaRequest.TAG, "Token not found in response")
                }
            } catch (e: JSONException) {
                Log.e(XsollaRequest.TAG, "Failed to parse JSON", e)
            }
        }
    }
}
