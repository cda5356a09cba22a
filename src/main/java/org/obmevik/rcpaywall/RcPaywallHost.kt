package org.obmevik.rcpaywall

import androidx.compose.runtime.Composable
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.ui.revenuecatui.Paywall
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener
import com.revenuecat.purchases.ui.revenuecatui.PaywallOptions

/**
 * Stateless Compose body for the upgrade paywall.
 *
 * It takes no `Activity`: it only renders [Paywall] for the given [offering].
 * All purchase/restore events are delivered to the [listener].
 */
@Composable
fun RcPaywallHost(
    offering: Offering,
    listener: PaywallListener,
    onDismissRequest: () -> Unit,
) {
    // Provide `onDismissRequest` ourselves so the `×` close button always has a handler.
    Paywall(
        options = PaywallOptions.Builder(onDismissRequest = onDismissRequest)
            .setOffering(offering)
            .setListener(listener)
            .build(),
    )
}
