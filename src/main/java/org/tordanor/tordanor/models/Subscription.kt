/*
 * Realm record of a bought subscription: product identifier, auto-renew flag, purchase time, price
 * and currency, purchase token, payload and free-trial days. The payload has neither a getter nor
 * a setter, and price and currency can be set but not read back.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import java.util.Date

open class Subscription(
    private var identifier: String = "",
    private var autoRenewing: Boolean = false,
    private var purchaseTime: Date = Date(),
    private var price: Double = 0.0,
    private var currency: String = "",
    private var purchaseToken: String = "",
    private var payload: String = "",
    private var freeTrialDays: Int = 0
) : RealmObject() {

    // Accessors
    fun getIdentifier(): String = identifier
    fun getIsAutoRenewing(): Boolean = autoRenewing
    fun getPurchaseTime(): Date = purchaseTime
    fun getPurchaseToken(): String = purchaseToken
    fun getFreeTrialDays(): Int = freeTrialDays
    
    fun setAutoRenewing(autoRenewing: Boolean) { this.autoRenewing = autoRenewing }
    fun setCurrency(currency: String) { this.currency = currency }
    fun setFreeTrialDays(freeTrialDays: Int) { this.freeTrialDays = freeTrialDays }
    fun setIdentifier(identifier: String) { this.identifier = identifier }
    fun setPrice(price: Double) { this.price = price }
    fun setPurchaseTime(purchaseTime: Date) { this.purchaseTime = purchaseTime }

    companion object {
        /**
         * freeTrialDays is not passed, so it starts at 0 until setFreeTrialDays changes it.
         */
        fun create(identifier: String, autoRenewing: Boolean, purchaseTime: Date, price: Double, currency: String, purchaseToken: String, payload: String): Subscription {
            return Subscription(identifier, autoRenewing, purchaseTime, price, currency, purchaseToken, payload)
        }
    }
}
