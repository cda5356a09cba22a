/*
 * Handles Back in the survey by popping a step, or by closing the survey on its first step.
 */
package org.tordanor.tordanor.ui.surveys

import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController

internal class BackPressCallback(
    private val navController: NavController,
    private val fragment: SurveyDelegateFragment
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val backStackEntries = navController.currentBackStack.value
        // The root graph entry plus the first step make two entries, so Back on the first step
        // closes the survey.
        if (backStackEntries.size > 2) {
            navController.popBackStack()
        } else {
            fragment.presenter.onCloseClicked()
        }
    }
}
