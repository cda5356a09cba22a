/*
 * Describes a paywall that is a hard lock by default and carries two annotated subscription ids,
 * with Parcelable written by hand. writeToParcel writes five strings in a fixed order, and Creator
 * reads them back in the same order, so both must change together. The type enum is sent as its
 * name and rebuilt with valueOf.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Parcel
import android.os.Parcelable
import paywall.PaywallType
import paywall.SubscriptionBinding

data class VahePaywallModel(
        override val source: String,
        override val type: PaywallType = PaywallType.HARD_LOCK,
        override val analyticsName: String,
        @property:SubscriptionBinding(type = SubscriptionType.VAHE) var subscriptionId: String = "",
        @property:SubscriptionBinding(type = SubscriptionType.VAHE_TRIAL) var trialSubscriptionId: String = ""
) : PaywallModel {
    /**
     * Every field is a non-null String here, which the !! reads in createFromParcel rely on.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(source)
        // The type is written by name, so reading it back needs a PaywallType constant with that
        // exact name.
        dest.writeString(type.name)
        dest.writeString(analyticsName)
        dest.writeString(subscriptionId)
        dest.writeString(trialSubscriptionId)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<VahePaywallModel> {
        override fun createFromParcel(parcel: Parcel): VahePaywallModel {
            return VahePaywallModel(
                    source = parcel.readString()!!,
                    type = PaywallType.valueOf(parcel.readString()!!),
                    analyticsName = parcel.readString()!!,
                    subscriptionId = parcel.readString()!!,
                    trialSubscriptionId = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<VahePaywallModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VahePaywallModel> = Creator()
    }
}
