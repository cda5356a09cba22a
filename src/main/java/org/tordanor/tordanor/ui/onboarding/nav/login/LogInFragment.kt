/*
 * Runs the log-in screen as the passive view of an injected presenter: text edits, keyboard
 * actions and button taps are forwarded to it, and it calls back through the LogInView methods to
 * toggle loading, enable the button and show errors. The LogInInteraction handed to the module
 * comes from the nearest ancestor fragment that implements it, else from the activity. Arguments
 * built by createArguments are read in onCreate, before load(). Views are wired in onViewCreated
 * before attach(), and every presenter call made from a listener first checks that the view still
 * exists.
 */
package org.tordanor.tordanor.ui.onboarding.nav.login

import Ye.Injector
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.inSpans
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import el.InputLengthFilter
import el.TextWatcherAdapter
import el.TouchTargetExpander
import javax.inject.Inject
import jl.TouchTarget
import ml.R
import nl.LogInBinding
import of.BaseFragment2
import pi.HelpIntentFactory
import pj.LogInInteraction
import pj.LogInModule
import pj.LogInView
import pj.RedeemSource
import sg.AppComponent

class LogInFragment : BaseFragment2(), LogInView {

    @Inject
    lateinit var presenter: RedeemSource

    private var _binding: LogInBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that span.
     */
    val binding get() = _binding!!

    /**
     * Copied from the arguments in onCreate and used both in setupViews and whenever loading ends.
     */
    private var showSkip = false
    private var showSignUp = true

    companion object {
        fun createArguments(showSkip: Boolean = false,
                            showSignUp: Boolean = true): Bundle {
            // These keys must match the ones read in onCreate; a Bundle not built here reads a
            // missing key as false, so showSignUp would then be false, not true.
            return bundleOf("showSkip" to showSkip, "showSignUp" to showSignUp)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = LogInBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Throws IllegalStateException when neither a parent fragment nor the activity implements
     * LogInInteraction, since the module cannot be built without one.
     */
    override fun injectDependencies() {
        val appComponent = Injector.find(this) as AppComponent

        // Look for the interaction in the parent fragments first, then in the activity
        var parent: Fragment? = parentFragment
        var interaction: LogInInteraction? = null
        // Walks outward from the direct parent, so the nearest implementing ancestor wins over
        // outer ones and over the activity.
        while (parent != null) {
            if (parent is LogInInteraction) {
                interaction = parent
                break
            }
            parent = parent.parentFragment
        }
        if (interaction == null) {
            interaction = requireActivity() as? LogInInteraction
        }
        if (interaction == null) {
            throw IllegalStateException("No interaction ${LogInInteraction::class.simpleName} found in parent fragments or parent activity")
        }

        DaggerLogInComponent.builder()
            .appComponent(appComponent.dependencies())
            .module(LogInModule(this, interaction))
            .build()
            .inject(this)
    }

    private fun setupViews() {
        TouchTargetExpander.expand(binding.root, TouchTarget(binding.backButton))

        setupSignUpLink()

        binding.emailInput.filters = arrayOf(InputLengthFilter())

        binding.emailInput.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(value: String) {
                // The fragment's view is null outside onCreateView to onDestroyView, so edits
                // arriving then are not forwarded to the presenter.
                view?.let { presenter.onEmailChanged(value) }
            }
        })

        binding.passwordInput.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(value: String) {
                view?.let { presenter.onPasswordChanged(value) }
            }
        })

        // Only IME_ACTION_GO is consumed; returning false for other actions leaves them to the
        // default handling.
        binding.passwordInput.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            if (view != null && actionId == EditorInfo.IME_ACTION_GO) {
                presenter.login()

                return@OnEditorActionListener true
            }

            return@OnEditorActionListener false
        })

        binding.backButton.setOnClickListener {
            // The presenter is told before navigating up, while this fragment is still the current
            // destination.
            presenter.onBack()
            findNavController().navigateUp()
        }

        binding.helpButton.setOnClickListener {
            startActivity(HelpIntentFactory.createHelpIntent(requireContext()))
        }

        binding.loginButton.setOnClickListener { presenter.login() }
        binding.forgotPasswordButton.setOnClickListener { presenter.onForgotPassword() }
        binding.btnSkip.setOnClickListener { presenter.onSkip() }

        // Applies the flags read in onCreate; setLoading repeats the same rule when loading ends.
        binding.btnSkip.visibility = if (showSkip) View.VISIBLE else View.GONE
        binding.tvSignupLink.visibility = if (showSignUp) View.VISIBLE else View.GONE
    }

    private fun setupSignUpLink() {
        val signUpSpan = SignUpSpan(this)

        val spannableBuilder = SpannableStringBuilder()

        // Gives text of the form "<prompt> <sign up>", where only the second part carries the
        // spans.
        spannableBuilder.append(getString(R.string.no_account_prompt))
        spannableBuilder.append(' ')

        // Both the bold style and SignUpSpan cover only the sign-up text appended inside the
        // block.
        spannableBuilder.inSpans(StyleSpan(Typeface.BOLD), signUpSpan) {
            append(getString(R.string.sign_up))
        }

        val signUpSpannable = SpannedString(spannableBuilder)

        binding.tvSignupLink.text = signUpSpannable
        // Without LinkMovementMethod, a TextView does not pass taps on to clickable spans in its
        // text.
        binding.tvSignupLink.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onDestroyView() {
        presenter.onDestroyView()
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment was created without arguments.
        showSkip = requireArguments().getBoolean("showSkip")
        showSignUp = requireArguments().getBoolean("showSignUp")

        // Runs before any view exists, so the presenter must already be injected here.
        presenter.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        presenter.attach()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        presenter.onPause()
        super.onPause()
    }

    override fun setLoading(show: Boolean) {
        // INVISIBLE keeps the hidden controls' space, so the layout does not jump while the
        // progress indicator shows.
        val contentVisibility = if (show) View.INVISIBLE else View.VISIBLE

        binding.loginButton.visibility = contentVisibility
        binding.tvSignupLink.visibility = contentVisibility
        binding.forgotPasswordButton.visibility = contentVisibility
        binding.helpButton.visibility = contentVisibility

        binding.progress.visibility = if (show) View.VISIBLE else View.GONE

        binding.emailInput.isEnabled = !show
        binding.passwordInput.isEnabled = !show

        // The sign-up link's final state is set here. While loading it stays INVISIBLE if enabled
        // and GONE if not, so its space follows the showSignUp argument either way.
        if (show) {
            binding.btnSkip.visibility = View.GONE
            binding.tvSignupLink.visibility = if (showSignUp) View.INVISIBLE else View.GONE
        } else {
            binding.btnSkip.visibility = if (showSkip) View.VISIBLE else View.GONE
            binding.tvSignupLink.visibility = if (showSignUp) View.VISIBLE else View.GONE
        }
    }

    override fun showEmail(email: String, allowEdit: Boolean) {
        binding.emailInput.setText(email)
        binding.emailInput.isEnabled = allowEdit
    }

    override fun setLoginEnabled(enabled: Boolean) {
        binding.loginButton.isEnabled = enabled
    }

    override fun clearError() {
        binding.emailLayout.error = null
    }

    override fun showError(msgRes: Int) {
        // msgRes is a string resource id, and errors of every kind are shown on the email field's
        // layout.
        binding.emailLayout.error = resources.getString(msgRes)
    }

}
