/*
 * Paywall model for the countdown hard-lock screen that carries a regular and a trial subscription
 * id, each tagged with its subscription type. It travels between components as a Parcelable.
 * writeToParcel and Creator.createFromParcel must keep the same five-field order.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Parcel
import android.os.Parcelable
import paywall.PaywallType
import paywall.SubscriptionBinding

data class CountdownPaywallModel(
    override val source: String,
    override val type: PaywallType = PaywallType.HARD_LOCK,
    override val analyticsName: String = "countdownPW",

    @property:SubscriptionBinding(type = SubscriptionType.COUNTDOWN)
    var subscriptionId: String = "",

    @property:SubscriptionBinding(type = SubscriptionType.COUNTDOWN_TRIAL)
    var trialSubscriptionId: String = ""

): PaywallModel {

    companion object {
        /**
         * JvmField exposes CREATOR as the static field that the Android Parcelable lookup
         * requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CountdownPaywallModel> = Creator()
    }

    class Creator : Parcelable.Creator<CountdownPaywallModel> {
        override fun createFromParcel(parcel: Parcel): CountdownPaywallModel {
            return CountdownPaywallModel(
                source = parcel.readString()!!,
                type = PaywallType.valueOf(parcel.readString()!!),
                analyticsName = parcel.readString()!!,
                subscriptionId = parcel.readString()!!,
                trialSubscriptionId = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CountdownPaywallModel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(source)
        // Writes the enum name rather than its ordinal, so reordering the constants does not
        // change how values are decoded.
        dest.writeString(type.name)
        dest.writeString(analyticsName)
        dest.writeString(subscriptionId)
        dest.writeString(trialSubscriptionId)
    }
}
