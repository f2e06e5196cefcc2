/*
 * Parses the server's configuration response and its in-app product list into one shared
 * SplayConfig held by the companion object. parseConfiguration reads fields from the "data" object
 * when there is one, otherwise from the top level. It writes some values onto that instance and
 * others (tracking partners, other_config, terms and privacy URLs) through SplayPrefHelper, and it
 * builds the tree of payment methods, options and amounts. parseInAppProduct then attaches the
 * parsed products to each payment method already on that instance, so it only has effect after
 * parseConfiguration has filled paymentMethods. Both parsers return the same object, so callers
 * share it and see every later change.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayPaymentAmount
import com.valraren.gamesdk.models.SplayPaymentMethod
import com.valraren.gamesdk.models.SplayPaymentOption
import org.json.JSONException
import org.json.JSONObject

/**
 * Fields keep their defaults until a parse supplies the key. A key missing from a later response
 * leaves the value from an earlier parse in place.
 */
class SplayConfig {
    var serviceId: Long = 0
    var loginMethods: ArrayList<String>? = null
    var registerMethods: ArrayList<String>? = null
    var clientIp = ""
    var lang = ""
    var minVersionAndroid = 0
    var enableITOXI = 0
    var enablePlayTime = 0
    var isShowLog = false
    var gameCurrency: SplayGameCurrency? = null
    var paymentMethods: List<SplayPaymentMethod>? = null
    var tracking_partners: ArrayList<String>? = null

    companion object {
        /**
         * The only instance the parsers write to and return. It lives as long as the process, so
         * values persist across parses.
         */
        private val config = SplayConfig()
        private val TAG = "SplayConfig"

        fun parseConfiguration(json: JSONObject, mContext: Context): SplayConfig {
            // Starts as the whole response, so an object that is not wrapped in "data" is read
            // directly.
            var data = json
            try {
                // If "data" exists but is not an object, getJSONObject throws, and the catch
                // returns the config with nothing from this response applied.
                if (json.has("data")) {
                    data = json.getJSONObject("data")
                }
                if (data.has("showLog")) {
                    config.isShowLog = data.getBoolean("showLog")
                }
                if (data.has("serviceId")) {
                    config.serviceId = data.getLong("serviceId")
                }
                if (data.has("lang")) {
                    config.lang = data.getString("lang")
                }
                if (data.has("ip_client")) {
                    config.clientIp = data.getString("ip_client")
                }
                if (data.has("minVersionAndroid")) {
                    config.minVersionAndroid = data.getInt("minVersionAndroid")
                }
                if (data.has("enableITOXI")) {
                    config.enableITOXI = data.getInt("enableITOXI")
                }
                if (data.has("enable_play_time")) {
                    config.enablePlayTime = data.getInt("enable_play_time")
                }
                if (data.has("loginMethods")) {
                    val loginMethodArray = data.getJSONArray("loginMethods")
                    val loginMethods = ArrayList<String>()
                    // An empty array gives an empty login list, unlike registerMethods, which fall
                    // back to defaults.
                    for (i in 0 until loginMethodArray.length()) {
                        loginMethods.add(loginMethodArray.getString(i))
                    }
                    config.loginMethods = loginMethods
                }
                if (data.has("tracking_partners")) {
                    val tracking_partner_array = data.getJSONArray("tracking_partners") // danh sách đối tác
                    // Stored through SplayPrefHelper as the array's JSON text, not on the config
                    // instance.
                    Log.i(TAG, "tracking_partner_array = $tracking_partner_array")
                    SplayPrefHelper.getInstance(mContext)!!.tracking_partners =
                        tracking_partner_array.toString()
                }
                if (data.has("other_config")) {
                    val other_config = data.getString("other_config")
                    Log.i(TAG, "other_config = " + other_config)
                    SplayPrefHelper.getInstance(mContext)!!.other_config =
                        other_config
                }
                if (data.has("registerMethods")) {
                    val registerMethodArray = data.getJSONArray("registerMethods")
                    // Example: ["MOBILE"] yields [MOBILE] only, while [] takes the default branch
                    // and yields [USERNAME, MOBILE].
                    if (registerMethodArray.length() > 0) {
                        val registerMethods = ArrayList<String>()
                        for (i in 0 until registerMethodArray.length()) {
                            registerMethods.add(registerMethodArray.getString(i))
                        }
                        config.registerMethods = registerMethods
                    } else {
                        config.registerMethods = addRegisterMethodDefault()
                    }
                } else {
                    // When "registerMethods" is absent or empty, the defaults USERNAME and MOBILE
                    // replace any list from an earlier parse.
                    config.registerMethods = addRegisterMethodDefault()
                }
                if (data.has("gameCurrency")) {
                    val gameCurrencyJson = data.getJSONObject("gameCurrency")
                    val gameCurrency = SplayGameCurrency()
                    // optString returns an empty string for a missing key, so data and type are
                    // never null here.
                    gameCurrency.data = gameCurrencyJson.optString("data")
                    gameCurrency.type = gameCurrencyJson.optString("type")
                    config.gameCurrency = gameCurrency
                }
                if (data.has("term_info")) {
                    val termsLinksObject = data.getJSONObject("term_info")
                    // Each URL is overwritten, with an empty string when its key is absent. A
                    // term_info object that lacks a key therefore clears the URL stored for it.
                    SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi = termsLinksObject.optString("privacy_url_vi")
                    SplayPrefHelper.getInstance(mContext)!!.privacy_url_en = termsLinksObject.optString("privacy_url_en")
                    SplayPrefHelper.getInstance(mContext)!!.privacy_url_km = termsLinksObject.optString("privacy_url_km")
                    SplayPrefHelper.getInstance(mContext)!!.tos_url_vi = termsLinksObject.optString("tos_url_vi")
                    SplayPrefHelper.getInstance(mContext)!!.tos_url_en = termsLinksObject.optString("tos_url_en")
                    SplayPrefHelper.getInstance(mContext)!!.tos_url_km = termsLinksObject.optString("tos_url_km")
                }
                if (data.has("paymentMethods")) {
                    val paymentsJson = data.getJSONArray("paymentMethods")
                    // A non-object element throws JSONException and aborts the parse before
                    // config.paymentMethods is assigned, so the previous list stays.
                    val payments: MutableList<SplayPaymentMethod> = ArrayList()
                    for (i in 0 until paymentsJson.length()) {
                        val paymentJson = paymentsJson.getJSONObject(i)
                        val payment = SplayPaymentMethod()
                        payment.name = paymentJson.optString("method")
                        if (paymentJson.has("notice")) {
                            payment.notice = paymentJson.getString("notice")
                        }
                        // Without "options", the method's paymentOptions stay as the model
                        // initialises them.
                        if (paymentJson.has("options")) {
                            val paymentOptionsJson = paymentJson.getJSONArray("options")
                            val paymentOptions: MutableList<SplayPaymentOption> =
                                ArrayList()
                            for (j in 0 until paymentOptionsJson.length()) {
                                val paymentOption = SplayPaymentOption()
                                val paymentOptionJson = paymentOptionsJson.getJSONObject(j)
                                val amountsJson = paymentOptionJson.optJSONArray("amounts")
                                val amounts: MutableList<SplayPaymentAmount> =
                                    ArrayList()
                                // A missing or non-array "amounts" gives a null array, so the loop
                                // runs zero times and the option gets an empty list.
                                for (k in 0 until (amountsJson?.length() ?: 0)) {
                                    val amountJson = amountsJson.getJSONObject(k)
                                    val amount = SplayPaymentAmount()
                                    // optDouble returns NaN when the key is missing or not
                                    // numeric, so an absent amount shows up as NaN rather than
                                    // zero.
                                    amount.amount = amountJson.optDouble("amount")
                                    amount.gameCurrencyAmount = amountJson.optDouble("gameCurrency")

                                    // The promotion is set only when present; otherwise it keeps
                                    // the model's default.
                                    if (amountJson.has("promotion"))
                                        amount.promotion = amountJson.getDouble("promotion")
                                    amounts.add(amount)
                                }
                                paymentOption.amounts = amounts
                                val otherConfig = ""
                                if (TextUtils.isEmpty(otherConfig)) {
                                    paymentOption.currency = paymentOptionJson.optString("currency")
                                } else {
                                    paymentOption.currency = ""
                                }
                                paymentOptions.add(paymentOption)
                            }
                            // The cast holds because paymentOptions was created as an ArrayList.
                            payment.paymentOptions = paymentOptions as ArrayList<SplayPaymentOption>
                        }
                        payments.add(payment)
                    }
                    config.paymentMethods = payments
                }
            } catch (e: JSONException) {
                Log.e(TAG, "#parseConfiguration " + e.message)
            }

            // Returned even after a JSONException, with every field read before the failing key
            // already applied.
            return config
        }

        /**
         * Builds a new list on each call, so the defaults are never shared between parses.
         */
        private fun addRegisterMethodDefault(): ArrayList<String> {
            val registerMethodArrayDefault = ArrayList<String>()
            registerMethodArrayDefault.add("USERNAME")
            registerMethodArrayDefault.add("MOBILE")
            return registerMethodArrayDefault
        }

        /**
         * Expects "data" to be an array of product objects. The broad catch stops the loop at a
         * bad element, but products parsed before it are still attached.
         */
        fun parseInAppProduct(json: JSONObject): SplayConfig {
            val gpProducts: MutableList<InAppPurchaseItem> = ArrayList()
            try {
                if (json.has("data")) {
                    val dataJson = json.getJSONArray("data")
                    for (i in 0 until dataJson.length()) {
                        val productJson = dataJson.getJSONObject(i)
                        val product = InAppPurchaseItem()
                        // Read from the lowercase "productid" key; a missing key gives an empty
                        // string.
                        product.productId = productJson.optString("productid")
                        product.price = productJson.optString("price")
                        product.gameCurrencyAmount = productJson.optDouble("gameCurrency")

                        if (productJson.has("promotion"))
                            product.promotion = productJson.getDouble("promotion")
                        gpProducts.add(product)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "#parseInAppProduct " + e.message)
            }
            // When parseConfiguration has produced no payment methods, or an empty list, nothing
            // is attached and the parsed products are dropped.
            val paymentMethods = config.paymentMethods ?: return config
            if (paymentMethods.isEmpty()) return config
            for (splayPaymentMethod in paymentMethods) {
                // Every method receives the same list object, so a change made through one
                // method's gpItems shows in all of them.
                splayPaymentMethod.gpItems = gpProducts as ArrayList<InAppPurchaseItem>
            }
            config.paymentMethods = paymentMethods
            return config
        }
    }
}
