/*
 * Wraps an OkHttp client for the SDK's server calls. Each public method builds a JSON body and
 * hands it to post, which adds apiKey, appends the path to serverUrl and enqueues the call on
 * OkHttp's threads. Answers are parsed there and posted to the main looper, so listeners run on
 * the main thread. setUp creates and stores the instance that getInstance returns, so getInstance
 * is null until setUp runs.
 */
package com.valraren.gamesdk.helper

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The calls to the Splay server. Each one posts a JSON object with the game's API key; the answer
 * reaches its listener on the main thread, an error with the server's message.
 */
class SplayNetworkHelper private constructor(private val serverUrl: String, private val apiKey: String) {
    /**
     * As fun interfaces, both listeners accept Kotlin lambdas directly, as SplayGameSDK passes
     * them.
     */
    fun interface SuccessListener {
        fun onSuccess(json: JSONObject)
    }

    fun interface ErrorListener {
        fun onError(message: String)
    }

    /**
     * One client per helper; every setUp creates a new helper and client.
     */
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getConfiguration(success: SuccessListener, error: ErrorListener) =
        post("config", JSONObject(), success, error)

    fun getInAppProducts(success: SuccessListener, error: ErrorListener) =
        post("products", JSONObject(), success, error)

    fun login(userName: String, password: String, success: SuccessListener, error: ErrorListener) =
        post("login", JSONObject().put("username", userName).put("password", password), success, error)

    fun logout(token: String?, success: SuccessListener, error: ErrorListener) =
        post("logout", JSONObject().put("token", token), success, error)

    fun deleteUser(token: String?, success: SuccessListener, error: ErrorListener) =
        post("user/delete", JSONObject().put("token", token), success, error)

    fun deliverPurchase(
        token: String?, productId: String, purchaseToken: String, cardData: String,
        success: SuccessListener, error: ErrorListener
    ) = post(
        "purchase", JSONObject().put("token", token).put("productId", productId)
            .put("purchaseToken", purchaseToken).put("cardData", cardData), success, error
    )

    fun sendTimeUserPlay(minutes: Int, token: String, success: SuccessListener, error: ErrorListener) =
        post("playtime", JSONObject().put("token", token).put("minutes", minutes), success, error)

    private fun post(path: String, body: JSONObject, success: SuccessListener, error: ErrorListener) {
        // The path is appended without a separator, so serverUrl must end with a slash: a base
        // ending in /api/ plus login gives /api/login.
        val request = Request.Builder().url(serverUrl + path)
            .post(body.put("apiKey", apiKey).toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connection failures and timeouts report the exception text rather than a server
                // message.
                mainHandler.post { error.onError(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Runs on OkHttp's thread. An empty or non-JSON body becomes an empty object
                // instead of an error.
                val json = try {
                    JSONObject(response.body?.string() ?: "")
                } catch (e: JSONException) {
                    JSONObject()
                }
                mainHandler.post {
                    // Any 2xx code succeeds whatever the body says. Otherwise the JSON message is
                    // used, falling back to the HTTP reason phrase: a 401 with {"message":"bad
                    // password"} reports bad password.
                    if (response.isSuccessful) success.onSuccess(json)
                    else error.onError(json.optString("message", response.message))
                }
            }
        })
    }

    companion object {
        private var instance: SplayNetworkHelper? = null

        @JvmStatic
        fun getInstance(): SplayNetworkHelper? = instance

        /**
         * Each call replaces the stored instance.
         */
        fun setUp(serverUrl: String, apiKey: String): SplayNetworkHelper =
            SplayNetworkHelper(serverUrl, apiKey).also { instance = it }
    }
}
