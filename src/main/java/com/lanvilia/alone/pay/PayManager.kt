package com.lanvilia.alone.pay

import android.content.Context
import android.content.SharedPreferences
import com.lanvilia.alone.MxApplication

/**
 * Purchases recorded on this device and the paySuccess body still to be delivered, kept in
 * SharedPreferences.
 */
object PayManager {
    private const val PREFS = "pay_manager"
    private const val KEY_PAY_TOKEN = "pay_token"
    private const val KEY_PURCHASED = "purchased_"

    private fun prefs(): SharedPreferences =
        MxApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isPurchased(goodsId: String?): Boolean = prefs().getBoolean(KEY_PURCHASED + goodsId, false)

    fun recordPurchase(goodsId: String?) {
        prefs().edit().putBoolean(KEY_PURCHASED + goodsId, true).apply()
    }

    /**
     * Stores the paySuccess body to resend ("" clears it); getPayToken answers it.
     */
    fun saveQueryMessage(message: String?) {
        prefs().edit().putString(KEY_PAY_TOKEN, message ?: "").apply()
    }

    fun getPayToken(): String = prefs().getString(KEY_PAY_TOKEN, "") ?: ""
}
