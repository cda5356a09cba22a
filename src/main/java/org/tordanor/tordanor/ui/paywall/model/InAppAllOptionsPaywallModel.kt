/*
 * Parcelable soft-lock paywall model offering monthly, annual and lifetime subscriptions. Its
 * three SKU ids are filled after construction through their SubscriptionBinding annotations.
 * writeToParcel and Creator must keep the same field order: three header strings, then the three
 * ids.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Parcel
import android.os.Parcelable
import paywall.PaywallType
import paywall.SubscriptionBinding

data class InAppAllOptionsPaywallModel(
    override val source: String,
    override val type: PaywallType = PaywallType.SOFT_LOCK,
    override val analyticsName: String = "oldSoftlockReviewsPW",

    @property:SubscriptionBinding(SubscriptionType.MONTHLY) var monthlySubscriptionId: String = "",
    @property:SubscriptionBinding(SubscriptionType.ANNUAL) var annualSubscriptionId: String = "",
    @property:SubscriptionBinding(SubscriptionType.LIFETIME) var lifetimeSubscriptionId: String = ""

) : PaywallModel {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(source)
        // The enum is written by name and restored with valueOf, so renaming a PaywallType
        // constant breaks reading parcels written before the rename.
        dest.writeString(type.name)
        dest.writeString(analyticsName)

        dest.writeString(monthlySubscriptionId)
        dest.writeString(annualSubscriptionId)
        dest.writeString(lifetimeSubscriptionId)
    }

    class Creator : Parcelable.Creator<InAppAllOptionsPaywallModel> {
        override fun createFromParcel(parcel: Parcel): InAppAllOptionsPaywallModel {
            return InAppAllOptionsPaywallModel(
                parcel.readString()!!,
                PaywallType.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<InAppAllOptionsPaywallModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which Android's Parcelable mechanism
         * looks up by that exact name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<InAppAllOptionsPaywallModel> = Creator()
    }
}
