/*
 * Sealed, parcelable contract that gives each paywall model a source, a type and an analytics
 * name.
 */
package org.tordanor.tordanor.ui.paywall.model

import android.os.Parcelable
import billing.PaywallType

sealed interface PaywallModel : Parcelable {

    val source: String?

    val type: PaywallType?

    val analyticsName: String
}
