/*
 * Runs the password-reset screen as the view of an injected ResetPresenter. Email edits go to the
 * presenter, and the GO key or the reset button triggers submit. The presenter drives the screen
 * through setResetEnabled, setLoading, the error methods and close. Views are wired in
 * onViewCreated before attach(), and the presenter is destroyed in onDestroyView before the
 * binding is released.
 */
package org.tordanor.tordanor.ui.onboarding.nav.reset

import Ye.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import el.InputLengthFilter
import el.TextWatcherAdapter
import el.TouchTargetExpander
import if_.InputManager
import javax.inject.Inject
import jl.TouchTarget
import nl.ResetPasswordBinding
import of.BaseFragment2
import qj.ResetPasswordModule
import qj.ResetPasswordView
import qj.ResetPresenter
import sg.AppComponent

class ResetPasswordFragment : BaseFragment2(), ResetPasswordView {

    @Inject
    lateinit var presenter: ResetPresenter

    @Inject
    lateinit var inputManager: InputManager

    private var _binding: ResetPasswordBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets pan mode on the activity's window, so it lasts after this fragment; the window pans
        // to keep the focused field visible instead of resizing.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = ResetPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun injectDependencies() {
        val appComponent = Injector.find(this) as AppComponent

        DaggerResetPasswordComponent.builder()
            .appComponent(appComponent.dependencies())
            .module(ResetPasswordModule(this))
            .build()
            .inject(this)
    }

    private fun setupViews() {
        TouchTargetExpander.expand(binding.root, TouchTarget(binding.backButton))

        binding.emailInput.filters = arrayOf(InputLengthFilter())

        binding.emailInput.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(value: String) {
                // Edits are forwarded only while the fragment has a view.
                view?.let { presenter.onEmailChanged(value) }
            }
        })

        // Pressing GO on the email field submits the form like the reset button does; other editor
        // actions return false and are not consumed.
        binding.emailInput.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            if (view != null && actionId == EditorInfo.IME_ACTION_GO) {
                presenter.submit()

                return@OnEditorActionListener true
            }

            return@OnEditorActionListener false
        })

        binding.backButton.setOnClickListener {
            findNavController().navigateUp()
        }

        binding.resetButton.setOnClickListener { presenter.submit() }

        // Close and back both end the same way, by navigating up.
        binding.closeButton.setOnClickListener { close() }
    }

    override fun setResetEnabled(show: Boolean) {
        binding.resetButton.isEnabled = show
    }

    override fun close() {
        findNavController().navigateUp()
    }

    override fun onDestroyView() {
        // The presenter is destroyed while the binding is still set, so any view calls it makes
        // during teardown still find the views.
        presenter.destroy()
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        presenter.attach()
    }

    override fun setLoading(show: Boolean) {
        binding.resetButton.visibility = if (show) View.INVISIBLE else View.VISIBLE
        // The progress indicator is made INVISIBLE rather than GONE, so its space is kept when it
        // is hidden.
        binding.progress.visibility = if (show) View.VISIBLE else View.INVISIBLE

        if (show) {
            // Hides the keyboard as soon as loading begins; when there is no view, nothing is
            // passed to the input manager.
            view?.let { inputManager.hideKeyboard(it) }
        }
    }

    override fun clearError() {
        binding.emailLayout.error = null
    }

    override fun showError(msgRes: Int) {
        binding.emailLayout.error = resources.getString(msgRes)
    }

}
