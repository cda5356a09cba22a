/*
 * Runs the create-account onboarding step on top of the shared welcome screen. It builds its own
 * injection graph, which gives the presenter this fragment as view and the onboarding interaction
 * found in the fragment hierarchy. It falls back to create-account strings when no title or text
 * arguments were given, and it hands skip to the presenter.
 */
package org.tordanor.tordanor.ui.onboarding.v2.createaccount

import di.AppComponent
import injection.Injector
import javax.inject.Inject
import onboarding.OnboardingInteraction
import org.tordanor.tordanor.ui.onboarding.nav.welcome.WelcomeFragment
import res.R
import signup.CreateAccountModule
import signup.CreateAccountPresenter
import signup.CreateAccountView

class CreateAccountFragment : WelcomeFragment(), CreateAccountView {

    @Inject
    lateinit var caPresenter: CreateAccountPresenter

    override fun inject() {
        CreateAccountComponent.builder()
            .appComponent((Injector.from(this) as AppComponent).provideComponent())
            .module(
                CreateAccountModule(
                    this,
                    findInteractionInHierarchy(OnboardingInteraction::class)
                )
            )
            .build().inject(this)
    }

    override fun bindContent(title: String, text: String, showSkip: Boolean, showClose: Boolean) {
        super.bindContent(title, text, showSkip, showClose)
        // With the skip button showing, the base class content stays as bound; otherwise only a
        // missing "title" or "text" argument is swapped for the create-account string, and
        // supplied arguments are kept.
        if (showSkip) return
        if (requireArguments().getString("title") == null) {
            binding.title.setText(R.string.create_account_title)
        }
        if (requireArguments().getString("text") == null) {
            binding.text.setText(R.string.create_account_text)
        }
    }

    override fun skip() {
        caPresenter.onSkip()
    }
}
