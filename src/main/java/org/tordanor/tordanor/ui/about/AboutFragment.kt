/*
 * Shows the about screen. Its presenter is built through a component that receives this fragment
 * as the view, and is started once the binding is inflated. Buttons open the social pages and the
 * website externally, and open the legal documents in LegalActivity. The binding exists only
 * between onCreateView and onDestroyView, so every read of binding must fall inside that window.
 */
package org.tordanor.tordanor.ui.about

import about.AboutModule
import about.AboutPresenter
import about.AboutView
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import databinding.FragmentAboutBinding
import di.AppComponent
import injection.injector
import javax.inject.Inject
import legal.LegalDocuments
import org.tordanor.tordanor.ui.legal.LegalActivity
import touchtarget.TouchTarget
import viewutils.TouchTargetExpander

class AboutFragment : BaseFragment(), AboutView {

    private var _binding: FragmentAboutBinding? = null
    /**
     * Throws if read before onCreateView sets the backing field or after onDestroyView clears it.
     */
    private val binding: FragmentAboutBinding get() = _binding!!

    @Inject
    lateinit var presenter: AboutPresenter

    override fun injectDependencies() {
        AboutComponent
            .builder()
            .coreComponent(injector<AppComponent>().coreComponent())
            .aboutModule(AboutModule(this as AboutView))
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAboutBinding.inflate(inflater, container, false)

        // Started after _binding is assigned, so binding is already readable if the presenter
        // calls back into the view. This runs on every view creation, including when the fragment
        // returns from the back stack.
        presenter.start()

        return binding.root
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment holds no reference to the destroyed view hierarchy.
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Increase Layout Clickables Area.
        TouchTargetExpander.expandTouchTargets(
                binding.root,
                TouchTarget(binding.backButton),
                TouchTarget(binding.layContent),
        )

        binding.instagramButton.setOnClickListener {
            openInstagram()
        }

        binding.websiteButton.setOnClickListener {
            openWebsite()
        }

        binding.facebookButton.setOnClickListener {
            openFacebook()
        }

        binding.termsButton.setOnClickListener {
            openTerms()
        }

        binding.privacyPolicyButton.setOnClickListener {
            openPrivacyPolicy()
        }

        binding.backButton.setOnClickListener {
            // Routed through the dispatcher so any registered back callbacks receive the press
            // before the activity's default handling.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun openTerms() {
        // Terms and the privacy policy open inside the app through LegalActivity rather than an
        // external browser.
        startActivity(
            LegalActivity.Companion.createIntent(
                requireContext(),
                LegalDocuments.terms
            )
        )
    }

    private fun openFacebook() {
        // Tries the Facebook app's page link first. If starting it throws, for example with
        // ActivityNotFoundException when nothing handles the fb scheme, the catch opens the web
        // page instead.
        try {
            val facebookAppIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("fb://page/100000000000000"))
            startActivity(facebookAppIntent)
        } catch (ex: Exception) {
            val webIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/samplekids/"))
            startActivity(webIntent)
        }
    }

    private fun openInstagram() {
        // Unlike openFacebook, there is no app-specific link and no fallback: only the web address
        // is launched.
        val webIntent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.instagram.com/samplekids/"))
        startActivity(webIntent)
    }

    private fun openPrivacyPolicy() {
        startActivity(
            LegalActivity.Companion.createIntent(
                requireContext(),
                LegalDocuments.privacyPolicy
            )
        )
    }

    private fun openWebsite() {
        val webIntent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://samplekids.example/"))
        startActivity(webIntent)
    }

    companion object
}
