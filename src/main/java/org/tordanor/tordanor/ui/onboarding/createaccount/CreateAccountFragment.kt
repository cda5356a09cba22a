/*
 * Reuses the welcome screen for account creation. It swaps in account-creation title and text
 * strings when the fragment's arguments supply none. Dismissal is forwarded to a presenter that
 * inject wires up.
 */
package org.tordanor.tordanor.ui.onboarding.createaccount

import createaccount.CreateAccountModule
import createaccount.CreateAccountPresenter
import createaccount.CreateAccountView
import res.R
import onboarding.OnboardingInteraction
import org.tordanor.tordanor.ui.onboarding.welcome.WelcomeFragment
import di.AppComponentHolder
import injection.EntryPoints
import javax.inject.Inject

class CreateAccountFragment : WelcomeFragment(), CreateAccountView {
    
    @Inject
    lateinit var caPresenter: CreateAccountPresenter
    
    /**
     * When showSkip is true, the content from super.showContent is left unchanged. Otherwise a
     * missing "title" or "text" argument is replaced with the create-account string, and a present
     * one keeps what the base call set.
     */
    override fun showContent(title: String, text: String, showSkip: Boolean, showBack: Boolean, showClose: Boolean) {
        super.showContent(title, text, showSkip, showBack, showClose)

        if (showSkip) {
            return
        }

        if (requireArguments().getString("title") == null) {
            binding.title.setText(R.string.create_account_title)
        }

        if (requireArguments().getString("text") == null) {
            binding.text.setText(R.string.create_account_text)
        }
    }

    
    /**
     * caPresenter is lateinit, so inject must have run before dismiss is called, or the property
     * access throws.
     */
    override fun dismiss() = caPresenter.dismiss()
    
    override fun inject() {
        val builder = CreateAccountComponent.builder()
            .appComponent((EntryPoints.fromFragment(this) as AppComponentHolder).appComponent())

        // The interaction is taken from the nearest parent fragment, else from the activity
        var parent = parentFragment
        // Stops at the first ancestor that implements the interface. When none does, parent ends
        // as null, the cast below yields null, and the activity is tried next.
        while (parent != null && parent !is OnboardingInteraction) {
            parent = parent.parentFragment
        }
        // If neither a parent fragment nor the activity implements OnboardingInteraction,
        // injection fails with IllegalStateException.
        val interaction = parent as? OnboardingInteraction
            ?: requireActivity() as? OnboardingInteraction
            ?: throw IllegalStateException(
                "No interaction " + OnboardingInteraction::class.simpleName + " found in parent fragments or parent activity"
            )

        builder
            .module(CreateAccountModule(this, interaction))
            .build()
            .inject(this)
    }
}
