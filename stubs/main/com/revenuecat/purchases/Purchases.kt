// Stand-in for RevenueCat's Purchases SDK (a billing service: not rebuilt). Its offerings come from
// its own settings file, offerings.json beside this class, in place of RevenueCat's dashboard. Its
// store answers unpaid: a purchase ends in an error and a restore finds no purchase, unless a
// test's own call sets paidForTests. Only the members that the app calls.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction
import org.json.JSONObject

class Purchases private constructor() {

    /** Set only by a test's own call: the store then takes payment. */
    @Volatile
    var paidForTests = false

    private val purchasedProductIds = mutableSetOf<String>()

    internal fun offerings(): Offerings {
        val text = Purchases::class.java.getResourceAsStream("offerings.json")!!.use { it.readBytes().decodeToString() }
        val settings = JSONObject(text)
        val all = linkedMapOf<String, Offering>()
        val offerings = settings.getJSONObject("offerings")
        for (identifier in offerings.keys()) {
            val packages = offerings.getJSONObject(identifier).getJSONArray("packages")
            all[identifier] = Offering(identifier, (0 until packages.length()).map {
                val pkg = packages.getJSONObject(it)
                Package(pkg.getString("identifier"), pkg.getString("product"))
            })
        }
        return Offerings(all[settings.optString("current")], all, settings.getString("termsOfServiceUrl"))
    }

    internal fun purchase(pkg: Package, onError: (PurchasesError) -> Unit, onSuccess: (StoreTransaction, CustomerInfo) -> Unit) {
        if (!paidForTests) {
            onError(PurchasesError("The store took no payment for ${pkg.product}"))
            return
        }
        synchronized(purchasedProductIds) { purchasedProductIds.add(pkg.product) }
        onSuccess(StoreTransaction(pkg.product), customerInfo())
    }

    internal fun restorePurchases(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
        // With nothing bought, this stub calls onError. RevenueCat's restorePurchases instead
        // succeeds with a CustomerInfo that lists no purchases.
        if (synchronized(purchasedProductIds) { purchasedProductIds.isEmpty() }) {
            onError(PurchasesError("No purchases to restore"))
        } else {
            onSuccess(customerInfo())
        }
    }

    private fun customerInfo(): CustomerInfo = synchronized(purchasedProductIds) {
        CustomerInfo("\$RCAnonymousID:device", purchasedProductIds.toSet(), purchasedProductIds.toSet())
    }

    companion object {
        @JvmStatic
        val sharedInstance: Purchases by lazy { Purchases() }
    }
}

/**
 * This stub answers at once on the calling thread. RevenueCat's getOfferingsWith fetches the
 * offerings and answers later on the main thread.
 */
fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    val offerings = try {
        offerings()
    } catch (e: Exception) {
        onError(PurchasesError("Could not read the offerings: ${e.message}"))
        return
    }
    onSuccess(offerings)
}

class Offerings(val current: Offering?, val all: Map<String, Offering>, internal val termsOfServiceUrl: String)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Package(val identifier: String, internal val product: String)

class CustomerInfo(val originalAppUserId: String, val activeSubscriptions: Set<String>, val allPurchasedProductIds: Set<String>)

class PurchasesError(val message: String)
