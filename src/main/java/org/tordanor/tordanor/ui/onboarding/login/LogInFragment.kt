/*
 * Hosts a login form and forwards each user action and lifecycle event to an injected
 * LogInPresenter. The presenter drives the screen back through the LogInView methods, which toggle
 * the log-in button, the email error, the email field and a progress state. Two flags read from
 * the arguments in onCreate decide whether the skip button and sign-up link appear, and
 * showProgress uses them again when progress ends. The binding exists from onCreateView to
 * onDestroyView, and the text and editor listeners check view before calling the presenter.
 */
package org.tordanor.tordanor.ui.onboarding.login

import viewutils.MaxLengthFilter
import viewutils.TextWatcherAdapter
import viewutils.applyTop
import login.LogInInteraction
import login.LogInModule
import login.LogInPresenter
import login.LogInView
import insets.PaddingInsetsListener
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import res.R
import databinding.FragmentLogInBinding
import navigation.HelpNavigator
import base.BaseOnboardingFragment
import injection.EntryPoints
import di.AppComponentHolder
import javax.inject.Inject

class LogInFragment : BaseOnboardingFragment(), LogInView {
    companion object {
        private const val ARG_SHOW_SKIP = "showSkip"
        private const val ARG_SHOW_SIGNUP = "showSignUp"
        
        /**
         * Defaults hide the skip button and show the sign-up link. For example,
         * createArguments(showSkip = true) gives a bundle with showSkip true and showSignUp true.
         */
        fun createArguments(showSkip: Boolean = false, showSignUp: Boolean = true): Bundle {
            return bundleOf(
                ARG_SHOW_SKIP to showSkip,
                ARG_SHOW_SIGNUP to showSignUp
            )
        }
    }
    
    @Inject
    lateinit var presenter: LogInPresenter
    
    private var _binding: FragmentLogInBinding? = null
    /**
     * Public non-null accessor that throws from !! outside the span between onCreateView and
     * onDestroyView.
     */
    val binding: FragmentLogInBinding
        get() = _binding!!
    /**
     * Both flags are kept as fields so that showProgress can restore visibility after progress has
     * hidden the controls.
     */
    private var showSkip: Boolean = false
    private var showSignUp = true
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLogInBinding.inflate(inflater, container, false)
        
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Listeners are attached before the presenter learns the view exists, so they are already
        // in place when it starts updating the fields.
        setupViews()
        presenter.onViewCreated()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // requireArguments throws if no bundle was set. getBoolean returns false for a missing
        // key, so a bundle without showSignUp hides the link even though the field starts as true.
        showSkip = requireArguments().getBoolean(ARG_SHOW_SKIP)
        showSignUp = requireArguments().getBoolean(ARG_SHOW_SIGNUP)
        
        presenter.onCreate()
    }
    
    override fun onDestroy() {
        // The presenter is told of destruction before the superclass tears the fragment down.
        presenter.onDestroy()
        
        super.onDestroy()
    }
    
    override fun onDestroyView() {
        // The binding is still non-null while presenter.onDestroyView runs, and only afterwards is
        // it cleared.
        presenter.onDestroyView()
        
        _binding = null
        
        super.onDestroyView()
    }
    
    
    override fun onPause() {
        // Pause reaches the presenter before super.onPause, while resume reaches it after
        // super.onResume.
        presenter.onPause()
        
        super.onPause()
    }
    
    override fun onResume() {
        super.onResume()
        
        presenter.onResume()
    }
    
    private fun setupViews() {
        binding.root.applyTop(PaddingInsetsListener(binding.backButton))

        setupSignUpLink()

        // Assigning the array replaces any filters the field already had with just
        // MaxLengthFilter.
        binding.emailInput.filters = arrayOf(MaxLengthFilter())
        binding.emailInput.addTextChangedListener(object: TextWatcherAdapter() {
            override fun onTextChanged(text: String) {
                // Fragment.view is null once the view is destroyed, so text events arriving then
                // are dropped.
                if (view != null) {
                    presenter.onEmailChanged(text)
                }
            }
        })
        
        binding.passwordInput.addTextChangedListener(object: TextWatcherAdapter() {
            override fun onTextChanged(text: String) {
                if (view != null) {
                    presenter.onPasswordChanged(text)
                }
            }
        })
        
        // Returning true consumes the Go action and starts log-in. Any other action returns false
        // and is left to default editor handling.
        binding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (view != null && actionId == EditorInfo.IME_ACTION_GO) {
                presenter.logIn()
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }
        
        binding.backButton.setOnClickListener {
            // The presenter is notified before the back stack is popped by navigateUp.
            presenter.onBack()
            findNavController().navigateUp()
        }
        
        binding.helpButton.setOnClickListener {
            startActivity(HelpNavigator.createIntent(requireContext()))
        }
        
        binding.logInButton.setOnClickListener {
            presenter.logIn()
        }

        binding.forgotPasswordButton.setOnClickListener {
            presenter.forgotPassword()
        }
        
        binding.btnSkip.setOnClickListener {
            presenter.skip()
        }
        
        // Initial visibility comes from the argument flags, and showProgress(false) applies the
        // same rule again.
        binding.btnSkip.setVisibility(if (showSkip) View.VISIBLE else View.GONE)
        binding.tvSignupLink.setVisibility(if (showSignUp) View.VISIBLE else View.GONE)
    }
    
    private fun setupSignUpLink() {
        val spans = arrayOf(
            StyleSpan(Typeface.BOLD),
            SignUpClickableSpan(this)
        )
        
        val builder = SpannableStringBuilder()
        
        builder.append(getString(R.string.log_in_sign_up_prompt))
        builder.append(' ')
        
        // Marks where the link text begins. For a prompt of length 10 plus the space, start is 11,
        // so bold and clickable styling cover only the link words.
        val start = builder.length
        
        builder.append(getString(R.string.log_in_sign_up_link))
        
        for (span in spans) {
            // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins it but text
            // appended at the end does not.
            builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        
        // SpannedString takes an immutable copy of the builder's text and spans.
        binding.tvSignupLink.text = SpannedString(builder)
        // Without LinkMovementMethod the TextView does not deliver taps to ClickableSpan, so
        // signUp would never be called.
        binding.tvSignupLink.movementMethod = LinkMovementMethod.getInstance()
    }
    
    override fun inject() {
        val builder = LogInComponent.builder()
            .appComponent((EntryPoints.fromFragment(this) as AppComponentHolder).appComponent())

        // The interaction is taken from the nearest parent fragment, else from the activity
        var parent = parentFragment
        while (parent != null && parent !is LogInInteraction) {
            parent = parent.parentFragment
        }
        // If no parent fragment and not the activity implements LogInInteraction, this throws
        // IllegalStateException.
        val interaction = parent as? LogInInteraction
            ?: requireActivity() as? LogInInteraction
            ?: throw IllegalStateException(
                "No interaction " + LogInInteraction::class.simpleName + " found in parent fragments or parent activity"
            )

        builder
            .module(LogInModule(this, interaction))
            .build()
            .inject(this)
    }
    
    override fun setLogInEnabled(enabled: Boolean) {
        binding.logInButton.isEnabled = enabled
    }
    
    override fun showEmail(email: String, allowEdit: Boolean) {
        binding.emailInput.setText(email)
        binding.emailInput.isEnabled = allowEdit
    }
    
    override fun clearError() {
        // Errors live only on the email layout, so clearing there removes any message set by
        // showError.
        binding.emailLayout.error = null
    }
    
    override fun showError(msgRes: Int) {
        // msgRes is a string resource id, and the message appears under the email field whichever
        // input caused it.
        binding.emailLayout.error = resources.getString(msgRes)
    }
    
    override fun showProgress(show: Boolean) {
        // While show is true, the action controls become INVISIBLE and keep their layout space,
        // and the progress bar is shown. When false, the bar is GONE.
        binding.logInButton.visibility = if (show) View.INVISIBLE else View.VISIBLE
        // This unconditional setting is overridden by the branch below, which uses showSignUp.
        binding.tvSignupLink.visibility = if (show) View.INVISIBLE else View.VISIBLE
        binding.forgotPasswordButton.visibility = if (show) android.view.View.INVISIBLE else android.view.View.VISIBLE
        binding.helpButton.visibility = if (show) android.view.View.INVISIBLE else android.view.View.VISIBLE
        binding.progressBar.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        
        // Both fields are locked while progress shows. Note that showProgress(false) re-enables
        // the email field even if showEmail disabled it.
        binding.emailInput.isEnabled = !show
        binding.passwordInput.isEnabled = !show
        
        // For example, show=true with showSignUp=false makes the link GONE and skip GONE.
        // show=false then restores skip only if showSkip is true.
        if (show) {
            binding.btnSkip.visibility = View.GONE
            binding.tvSignupLink.visibility = if (showSignUp) android.view.View.INVISIBLE else View.GONE
        } else {
            binding.btnSkip.visibility = if (showSkip) View.VISIBLE else View.GONE
            binding.tvSignupLink.visibility = if (showSignUp) View.VISIBLE else View.GONE
        }
    }

    private class SignUpClickableSpan(private val fragment: LogInFragment) : ClickableSpan() {
        /**
         * Taps on the link range reach the fragment's lateinit presenter through the held fragment
         * reference.
         */
        override fun onClick(widget: View) {
            fragment.presenter.signUp()
        }
    }
}
