/*
 * Carries an in-app offer along with the paywall's source, type, analytics name and subscription
 * id, and writes them to a Parcel by hand. writeToParcel and the CREATOR's createFromParcel must
 * use the same field order: the offer, then source, then a presence flag with the type name, then
 * analytics name, then subscription id.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Parcel
import android.os.Parcelable
import offers.InAppOffer
import billing.PaywallType
import billing.SubscriptionBinding

data class OfferPaywallModel(
    val inAppOffer: InAppOffer,
    override val source: String? = null,
    override val type: PaywallType? = null,
    override val analyticsName: String = "OfferSwitcherPW",
    @property:SubscriptionBinding(type = SubscriptionType.IN_APP_OFFER)
    var subscriptionId: String = ""
) : PaywallModel {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OfferPaywallModel> =
            object : Parcelable.Creator<OfferPaywallModel> {
                override fun createFromParcel(parcel: Parcel): OfferPaywallModel {
                    return OfferPaywallModel(
                        inAppOffer = InAppOffer.CREATOR.createFromParcel(parcel),
                        source = parcel.readString(),
                        type = if (parcel.readInt() == 0) null else PaywallType.valueOf(
                            parcel.readString()!!
                        ),
                        analyticsName = parcel.readString()!!,
                        subscriptionId = parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<OfferPaywallModel?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        inAppOffer.writeToParcel(parcel, flags)
        parcel.writeString(source)
        // A null type writes only 0. Otherwise it writes 1 and then the enum name, which
        // createFromParcel turns back with valueOf and which throws on an unknown name.
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(type.name)
        }
        parcel.writeString(analyticsName)
        parcel.writeString(subscriptionId)
    }
}
