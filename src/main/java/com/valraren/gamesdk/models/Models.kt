/*
 * Plain mutable holders for store products and payment choices, with empty-string and zero
 * defaults; the lists stay null until assigned.
 */
package com.valraren.gamesdk.models

class InAppPurchaseItem {
    var productId = ""
    var price = ""
    var gameCurrencyAmount = 0.0
    var promotion = 0.0
}

class SplayGameCurrency {
    var data = ""
    var type = ""
}

class SplayPaymentAmount {
    var amount = 0.0
    var gameCurrencyAmount = 0.0
    var promotion = 0.0
}

class SplayPaymentMethod {
    var name = ""
    var notice = ""
    var paymentOptions: ArrayList<SplayPaymentOption>? = null
    var gpItems: ArrayList<InAppPurchaseItem>? = null
}

class SplayPaymentOption {
    var amounts: List<SplayPaymentAmount>? = null
    var currency = ""
}
