/*
 * Sealed marker interface with no members, implemented by paywall display-state classes.
 */
package org.tordanor.tordanor.ui.paywall.model

sealed interface PaywallUiModel
