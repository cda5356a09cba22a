/*
 * Shows a sign-up form (email, password, newsletter and privacy checkboxes, legal and sign-in
 * links) and acts as the passive SignUpView for a presenter injected as RedeemSource. User input
 * flows one way: text watchers, the keyboard action, checkbox and click listeners forward each
 * event to the presenter. The presenter answers through the SignUpView overrides, which toggle
 * loading state, fill the email, enable submit and show or clear field errors. injectDependencies
 * finds an Interaction in the parent fragments or the activity and builds SignUpComponent to
 * inject the presenter. Lifecycle callbacks are forwarded to the presenter, and the view binding
 * is only usable between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.onboarding.nav.signup

import legal.LegalLinks
import injection.Injector
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import widget.LinkAction
import widget.SimpleTextWatcher
import widget.TextLengthFilter
import widget.TouchTargetExpander
import touch.TouchTarget
import javax.inject.Inject
import resources.R
import databinding.SignUpBinding
import base.BaseFragment2
import org.tordanor.tordanor.ui.legal.LegalActivity
import navigator.Navigator
import signupflow.Interaction
import signupflow.RedeemSource
import signupflow.SignUpModule
import signupflow.SignUpView
import di.AppComponent

class SignUpFragment : BaseFragment2(), SignUpView {

    /**
     * Filled by injectDependencies; onCreate already calls it, so injection must happen before
     * onCreate runs or the lateinit access throws.
     */
    @Inject
    lateinit var presenter: RedeemSource

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws a NullPointerException if
     * read outside that window.
     */
    private var _binding: SignUpBinding? = null
    val binding get() = _binding!!

    /**
     * Read from the arguments in onCreate; setLoading uses it to decide whether the skip button
     * comes back after loading ends.
     */
    private var showSkip = false
    /**
     * Chooses which of the two newsletter wordings setupNewsletterText builds.
     */
    private var emailSignup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment was created without arguments; createArguments
        // always supplies both keys.
        showSkip = requireArguments().getBoolean(EXTRA_SHOW_SKIP)
        // The !! fails fast with a NullPointerException when the source key is absent.
        val source = requireArguments().getString(EXTRA_SOURCE)!!
        presenter.setSource(source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SignUpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // The presenter is told before the superclass tears the fragment down.
        presenter.onDestroy()

        super.onDestroy()
    }

    override fun onDestroyView() {
        // Cancels any running animation on the legal text while the binding is still set; the
        // presenter is notified next, and only then is the binding dropped.
        binding.legalText.animate().cancel()

        presenter.onDestroyView()
        _binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        presenter.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        presenter.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()

        presenter.start()
    }

    /**
     * Example: show=true shows the spinner, hides submit and the sign-in views as INVISIBLE
     * (keeping their layout space) and disables both inputs. With show=false, the skip button
     * becomes VISIBLE only if showSkip is set, otherwise GONE.
     */
    override fun setLoading(show: Boolean) {
        binding.loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
        binding.submitButton.visibility = if (show) View.INVISIBLE else View.VISIBLE
        binding.signInText.visibility = if (show) View.INVISIBLE else View.VISIBLE
        binding.signInButton.visibility = if (show) View.INVISIBLE else View.VISIBLE

        binding.emailInput.isEnabled = !show
        binding.passwordInput.isEnabled = !show

        if (show) {
            binding.btnSkip.visibility = View.INVISIBLE
        } else {
            binding.btnSkip.visibility = if (showSkip) View.VISIBLE else View.GONE
        }
    }

    /**
     * allowEdit=false shows a prefilled email that the user cannot change.
     */
    override fun setEmail(email: String, allowEdit: Boolean) {
        binding.emailInput.setText(email)
        binding.emailInput.isEnabled = allowEdit
    }

    override fun updateLegalText(emphasize: Boolean) {
        // Rebuilds the whole legal text from resource strings.
        setupLegalText()
    }

    private fun setupListeners() {
        // Enlarges the tappable area of the back button within the root view.
        TouchTargetExpander.expand(binding.root, TouchTarget(binding.backButton))

        // Without a LinkMovementMethod the clickable spans in these texts would not react to taps.
        binding.newsletterText.movementMethod = LinkMovementMethod.getInstance()
        binding.legalText.movementMethod = LinkMovementMethod.getInstance()

        setupSignInText()
        setupLegalText()
        setupNewsletterText()

        with(binding) {
            // Length limit on the email input comes from TextLengthFilter.
            emailInput.filters = arrayOf(TextLengthFilter())

            emailInput.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: String) {
                    // Events are forwarded only while the fragment still has a view; otherwise
                    // they are dropped.
                    if (view != null) presenter.onEmailChanged(s)
                }
            })

            passwordInput.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: String) {
                    if (view != null) presenter.onPasswordChanged(s)
                }
            })

            // A second watcher on the same field: each password change triggers onPasswordChanged
            // and then onPasswordEdited, in registration order.
            passwordInput.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: String) {
                    if (view != null) presenter.onPasswordEdited(s)
                }
            })

            passwordInput.setOnEditorActionListener { _, actionId, _ ->
                if (view != null) {
                    // Only IME_ACTION_GO submits and consumes the event; any other action returns
                    // false so the default editor handling continues.
                    when (actionId) {
                        EditorInfo.IME_ACTION_GO -> {
                            presenter.submit()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }

            newsletterCheckbox.setOnCheckedChangeListener { _, isChecked -> presenter.onNewsletterChecked(isChecked) }
            privacyCheckbox.setOnCheckedChangeListener { button, isChecked -> presenter.onPrivacyChecked(isChecked) }

            submitButton.setOnClickListener { presenter.submit() }
            signInButton.setOnClickListener { openSignIn() }
            // The presenter is notified before the navigation call runs.
            backButton.setOnClickListener {
                presenter.onBackClick()
                findNavController().T()
            }
            btnSkip.setOnClickListener { presenter.onSkipClick() }
        }
    } // end setupListeners

    private fun openSignIn() {
        startActivity(Navigator.signInIntent(requireContext()))
    }

    override fun setEmailHint() {
        binding.emailLayout.setHint(R.string.email_hint)
    }

    private fun openPrivacyPolicy() {
        startActivity(LegalActivity.createIntent(requireContext(), LegalLinks.privacyPolicy()))
    }

    private fun openTermsOfService() {
        startActivity(LegalActivity.createIntent(requireContext(), LegalLinks.termsOfService()))
    }

    /**
     * Builds "prompt link": the link part gets bold and SignInSpan. Example: a 10-character prompt
     * plus the space gives len=11, so a 7-character link is spanned over [11, 18).
     */
    private fun setupSignInText() {
        val signInSpan = SignInSpan(this)

        val signInText = SpannableStringBuilder().apply {
            append(getString(R.string.sign_in_prompt))
            append(' ')

            val t = arrayOf(
                StyleSpan(Typeface.BOLD),
                signInSpan
            )
            // len marks where the link starts, captured before appending it so the spans cover
            // only the link text.
            val len = length
            append(getString(R.string.sign_in_link))
            for (value in t) {
                setSpan(value, len, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        // Copies the builder into an immutable SpannedString before handing it to the TextView.
        val signInTextSpanned = SpannedString(signInText)

        binding.signInText.text = signInTextSpanned
        binding.signInText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Both branches append a prompt and a space, then bold clickable links; the privacy link
     * always uses PrivacySpan.
     */
    private fun setupNewsletterText() {
        val privacySpan = PrivacySpan(this)

        val newsletterText = binding.newsletterText

        if (emailSignup) {
            val emailSpan = EmailSpan(this)

            val s = SpannableStringBuilder().apply {
                append(getString(R.string.newsletter_email_prompt))
                append(' ')

                var t = arrayOf(
                    StyleSpan(Typeface.BOLD),
                    emailSpan
                )
                // Start offset of the contact text, which gets bold and EmailSpan.
                var len = length
                append("hi@support.example")
                for (value in t) {
                    setSpan(value, len, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Appended after setSpan; with an exclusive end, text added at the span end is not
                // covered, so ". " stays plain.
                append(". ")

                t = arrayOf(
                    StyleSpan(Typeface.BOLD),
                    privacySpan
                )
                len = length
                append(getString(R.string.newsletter_email_privacy_link))
                for (value in t) {
                    setSpan(value, len, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            newsletterText.text = SpannedString(s)
        } else {
            val s = SpannableStringBuilder().apply {
                append(getString(R.string.newsletter_prompt))
                append(' ')

                val t = arrayOf(
                    StyleSpan(Typeface.BOLD),
                    privacySpan
                )
                val len = length
                append(getString(R.string.newsletter_privacy_link))
                for (value in t) {
                    setSpan(value, len, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            newsletterText.text = SpannedString(s)
        }
    }

    private fun setupLegalText() {
        // Each LinkAction opens LegalActivity with the matching link from LegalLinks when its span
        // is tapped.
        val termsAction: LinkAction = object : LinkAction() {
            override fun run() {
                openTermsOfService()
            }
        }
        val privacyAction: LinkAction = object : LinkAction() {
            override fun run() {
                openPrivacyPolicy()
            }
        }

        val legalText = binding.legalText

        val s = SpannableStringBuilder().apply {
            append(getString(R.string.legal_prompt))
            append(' ')
            var t = arrayOf(
                StyleSpan(Typeface.BOLD),
                termsAction
            )
            var len = length
            append(getString(R.string.terms_of_service_link))
            for (value in t) {
                setSpan(value, len, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            // The separator and conjunction are appended after the terms span is set and stay
            // unlinked because the span end is exclusive.
            append(' ')
            append(getString(R.string.legal_conjunction))
            append(' ')

            t = arrayOf(
                StyleSpan(Typeface.BOLD),
                privacyAction
            )
            // New start offset for the privacy link, so its spans do not overlap the terms link.
            len = length
            append(getString(R.string.privacy_policy_link))
            for (value in t) {
                setSpan(value, len, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        val spannedString = SpannedString(s)
        legalText.text = spannedString
    }

    override fun setSubmitEnabled(enabled: Boolean) {
        binding.submitButton.isEnabled = enabled
    }

    override fun showPasswordError(msgRes: Int) {
        // msgRes is resolved to text here; clearPasswordError removes it by setting the error to
        // null.
        binding.passwordLayout.error = resources.getString(msgRes)
    }

    override fun clearPasswordError() {
        binding.passwordLayout.error = null
    }

    override fun hideNewsletterContainer() {
        binding.newsletterContainer.visibility = View.GONE
    }

    override fun hidePrivacyContainer() {
        binding.privacyContainer.visibility = View.GONE
    }

    override fun showEmailError(msgRes: Int) {
        binding.emailLayout.error = resources.getString(msgRes)
    }

    override fun clearEmailError() {
        binding.emailLayout.error = null
    }

    /**
     * Example: inside a navigation host fragment hosted by an activity that implements
     * Interaction, the loop checks the host fragment (not an Interaction), reaches a null parent,
     * then casts the activity.
     */
    override fun injectDependencies() {
        val appDependencies = (Injector.component(this) as AppComponent).appDependencies()

        // Look for the interaction in the parent fragments first, then in the activity.
        var parent: Fragment? = parentFragment
        var interaction: Interaction? = null
        while (true) {
            if (parent == null) {
                // The safe cast yields null when the activity does not implement Interaction.
                interaction = requireActivity() as? Interaction
                break
            }
            if (parent is Interaction) {
                interaction = parent
                break
            }
            parent = parent.parentFragment
        }
        if (interaction == null) {
            // Fails when neither any ancestor fragment nor the activity provides an Interaction,
            // since SignUpModule needs one.
            throw IllegalStateException("No interaction ${Interaction::class.simpleName} found in parent fragments or parent activity")
        }

        // Builds the component from the app dependencies and a module holding this view and the
        // found Interaction, then injects the presenter into this fragment.
        SignUpComponent.builder()
            .appComponent(appDependencies)
            .module(SignUpModule(this, interaction))
            .build()
            .inject(this)
    }

    companion object {
        private const val EXTRA_SOURCE = "extra_source"
        private const val EXTRA_SHOW_SKIP = "showSkip"

        /**
         * showSkip defaults to false, so the skip button stays GONE unless a caller asks for it.
         */
        fun createArguments(source: String, showSkip: Boolean = false): Bundle {
            return bundleOf(EXTRA_SOURCE to source, EXTRA_SHOW_SKIP to showSkip)
        }
    }
}
