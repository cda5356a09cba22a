// Part of the RevenueCat stand-in (see com.revenuecat.purchases.Purchases): a plain Compose paywall
// with the offering's packages as buttons, a restore button, a close button and the terms link.
package com.revenuecat.purchases.ui.revenuecatui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.utils.Resumable

interface PaywallListener {
    fun onPurchasePackageInitiated(rcPackage: Package, resume: Resumable)
    fun onPurchaseStarted(rcPackage: Package)
    fun onPurchaseCompleted(customerInfo: CustomerInfo, storeTransaction: StoreTransaction)
    fun onPurchaseError(error: PurchasesError)
    fun onPurchaseCancelled()
    fun onRestoreStarted()
    fun onRestoreCompleted(customerInfo: CustomerInfo)
    fun onRestoreError(error: PurchasesError)
}

class PaywallOptions private constructor(
    internal val offering: Offering?,
    internal val listener: PaywallListener?,
    internal val onDismissRequest: () -> Unit,
) {
    class Builder(private val onDismissRequest: () -> Unit) {
        private var offering: Offering? = null
        private var listener: PaywallListener? = null

        fun setOffering(offering: Offering?) = apply { this.offering = offering }

        fun setListener(listener: PaywallListener?) = apply { this.listener = listener }

        fun build() = PaywallOptions(offering, listener, onDismissRequest)
    }
}

@Composable
fun Paywall(options: PaywallOptions) {
    val purchases = Purchases.sharedInstance
    val offerings = remember {
        var read: Offerings? = null
        purchases.getOfferingsWith(onError = {}, onSuccess = { read = it })
        read
    }
    val offering = options.offering ?: offerings?.current
    val listener = options.listener
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(Color.White).padding(24.dp)) {
        BasicText("Upgrade", Modifier.padding(bottom = 16.dp), style = TextStyle(color = Color.Black))
        offering?.availablePackages?.forEach { pkg ->
            PaywallButton(pkg.identifier, Color(0xFF2E7D32)) {
                // With no listener, tapping a package buys nothing in this stub. RevenueCat's
                // paywall makes the purchase itself and only reports it to a listener when one is
                // set.
                listener?.onPurchasePackageInitiated(pkg) { proceed ->
                    if (proceed) {
                        listener.onPurchaseStarted(pkg)
                        purchases.purchase(pkg, onError = listener::onPurchaseError) { transaction, info ->
                            listener.onPurchaseCompleted(info, transaction)
                        }
                    }
                }
            }
        }
        PaywallButton("Restore purchases", Color(0xFF1565C0)) {
            listener?.onRestoreStarted()
            purchases.restorePurchases(onError = { listener?.onRestoreError(it) }) { listener?.onRestoreCompleted(it) }
        }
        PaywallButton("Close", Color(0xFF616161), onClick = options.onDismissRequest)
        offerings?.termsOfServiceUrl?.let { url ->
            PaywallButton("Terms of service", Color(0xFF424242)) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}

@Composable
private fun PaywallButton(label: String, color: Color, onClick: () -> Unit) {
    BasicText(
        label,
        Modifier.fillMaxWidth().padding(vertical = 6.dp).background(color)
            .clickable(role = Role.Button, onClick = onClick).padding(14.dp),
        style = TextStyle(color = Color.White),
    )
}
