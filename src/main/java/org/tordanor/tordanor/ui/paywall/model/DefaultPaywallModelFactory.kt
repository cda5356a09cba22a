/*
 * Builds the paywall model for an entry point, then fills its SKU-id properties by reflection.
 * getPaywall picks the model from the source and two config flags, while getOffer and
 * getSubscription each build one fixed type. All three pass the new model through bind before
 * returning it, so the ids come from skuProvider rather than the constructor defaults.
 */
package org.tordanor.tordanor.ui.paywall.model

import offers.InAppOffer
import reflection.MutableProperty
import introspection.ClassMemberProvider
import paywall.SubscriptionBinding
import sku.SkuProvider
import org.tordanor.tordanor.models.VahePaywallConfig
import org.tordanor.tordanor.models.VideoPaywallConfig

class DefaultPaywallModelFactory(
    private val skuProvider: SkuProvider,
    private val videoPaywallConfig: VideoPaywallConfig,
    private val vahePaywallConfig: VahePaywallConfig
) : PaywallModelFactory {

    // Fills every mutable property annotated with SubscriptionBinding with the SKU id of its subscription type.
    private fun bind(model: PaywallModel) {
        // A property is kept only if it carries the annotation and is mutable. The annotation is
        // looked up again for each property, so the !! relies on the first filter having found it.
        ClassMemberProvider.properties(model::class)
            .filter { memberProperty -> memberProperty.annotations.any { it is SubscriptionBinding } }
            .filterIsInstance<MutableProperty<*>>()
            .forEach { property ->
                val annotation = property.annotations.firstOrNull { it is SubscriptionBinding } as SubscriptionBinding?

                property.setter.call(model, skuProvider.getSkuId(annotation!!.type))
            }
    }

    override fun getPaywall(source: String): PaywallModel {
        // Only the exact string "Onboarding" gets the config-driven choice, and Vahe wins when
        // both flags are enabled. Any other source, including a different letter case, falls
        // through to the soft-lock model.
        val model = when (source) {
            "Onboarding" -> if (vahePaywallConfig.isEnabled()) {
                VahePaywallModel(source, analyticsName = "vaheSwitcher")
            } else if (videoPaywallConfig.isEnabled()) {
                // The analytics name keeps the ES variant apart from the default video paywall in
                // tracking.
                VideoPaywallModel(
                    source,
                    analyticsName = if (videoPaywallConfig.isEsVariant()) "countdownVideoPW_ES" else "countdownVideoPW"
                )
            } else {
                CountdownPaywallModel(source)
            }
            else -> SoftLockPaywallModel(source)
        }

        // Binding must follow construction, since it writes into the instance just created.
        bind(model)

        return model
    }

    override fun getOffer(inAppOffer: InAppOffer): PaywallModel {
        val model = OfferPaywallModel(inAppOffer)

        bind(model)

        return model
    }

    override fun getSubscription(source: String): PaywallModel {
        val model = SubscriptionsPaywallModel(source)

        bind(model)

        return model
    }
}
