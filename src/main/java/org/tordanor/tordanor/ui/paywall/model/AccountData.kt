/*
 * Holds the account email address for the paywall UI.
 */
package org.tordanor.tordanor.ui.paywall.model

data class AccountData(val email: String)
