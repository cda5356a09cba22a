/*
 * Describes a video paywall and makes it Parcelable by hand. writeToParcel writes five strings in
 * a fixed order, and Creator.createFromParcel reads them back in that same order into the
 * constructor. The enum travels as its name, and both subscription ids are mutable fields.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Parcel
import android.os.Parcelable

import paywall.PaywallType
import paywall.SubscriptionBinding

data class VideoPaywallModel(
    override val source: String,
    override val type: PaywallType = PaywallType.HARD_LOCK,
    override val analyticsName: String,
    @SubscriptionBinding(type = SubscriptionType.VIDEO)
    var subscriptionId: String = "",
    @SubscriptionBinding(type = SubscriptionType.VIDEO_TRIAL)
    var trialSubscriptionId: String = "",
) : PaywallModel {

    class Creator : Parcelable.Creator<VideoPaywallModel> {
        override fun createFromParcel(parcel: Parcel): VideoPaywallModel {
            // The argument order must match writeToParcel exactly. Each !! throws if a null string
            // is read.
            return VideoPaywallModel(
                parcel.readString()!!,
                PaywallType.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<VideoPaywallModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoPaywallModel> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(source)
        dest.writeString(type.name)
        dest.writeString(analyticsName)
        dest.writeString(subscriptionId)
        dest.writeString(trialSubscriptionId)
    }
}
