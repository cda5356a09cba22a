/*
 * Runs the reset-password screen as a passive view: it forwards email edits, the keyboard GO
 * action and the button taps to the injected presenter, and the presenter drives the screen back
 * through setSubmitEnabled, showError, clearError, showLoading and close. injectDependencies
 * builds the component with this fragment in the module. onViewCreated attaches the listeners
 * before calling presenter.onViewCreated. onDestroyView tells the presenter before dropping the
 * binding, because any view method called after that would throw in the binding getter.
 */
package org.tordanor.tordanor.ui.onboarding.reset

import Tl.MaxLengthFilter
import Tl.TextWatcherAdapter
import Tl.ViewInsetsHelper
import Yj.ResetPasswordModule
import Yj.ResetPasswordPresenter
import Yj.ResetPasswordView
import Yl.PaddingInsetsListener
import Uf.EntryPoints
import ph.AppDependencies
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.navigation.fragment.findNavController
import eg.InputManager
import em.ResetPasswordBinding
import javax.inject.Inject
import jg.BaseOnboardingFragment

class ResetPasswordFragment : BaseOnboardingFragment(), ResetPasswordView {

  @Inject
  lateinit var presenter: ResetPasswordPresenter

  @Inject
  lateinit var inputManager: InputManager

  private var _binding: ResetPasswordBinding? = null
  // Only valid between onCreateView and onDestroyView.
  val binding get() = _binding!!

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Pan mode shifts the window so the focused email field stays above the soft keyboard instead
    // of resizing the layout.
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the fragment manager adds the returned root to the container
    // itself.
    _binding = ResetPasswordBinding.inflate(inflater, container, false)
    val root: View = binding.root
    return root
  }

  override fun onDestroyView() {
    // The presenter is notified while the binding is still set, so it can stop pending work before
    // the views are released.
    presenter.onDestroyView()
    _binding = null
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    setupListeners()
    presenter.onViewCreated()
  }

  override fun setSubmitEnabled(show: Boolean) {
    binding.submitButton.isEnabled = show
  }

  private fun setupListeners() {
    ViewInsetsHelper.applyPaddingInsets(binding.root, PaddingInsetsListener(binding.backButton))

    // Replaces any filters already on the field with this single one.
    binding.emailInput.filters = arrayOf(MaxLengthFilter())
    binding.emailInput.addTextChangedListener(object : TextWatcherAdapter() {
      override fun onTextChanged(text: String) {
        // Edits reach the presenter only while the fragment has a view.
        if (view != null) {
          presenter.onEmailChanged(text)
        }
      }
    })

    binding.emailInput.setOnEditorActionListener { view, actionId, event ->
      if (this.view != null && actionId == EditorInfo.IME_ACTION_GO) {
        presenter.submit()
        true
      } else {
        false
      }
    }

    binding.backButton.setOnClickListener {
      findNavController().navigateUp()
    }

    binding.submitButton.setOnClickListener {
      presenter.submit()
    }

    binding.cancelButton.setOnClickListener {
      close()
    }
  }

  override fun close() {
    findNavController().navigateUp()
  }

  override fun clearError() {
    binding.emailLayout.error = null
  }

  override fun showError(msgRes: Int) {
    binding.emailLayout.error = resources.getString(msgRes)
  }

  override fun showLoading(show: Boolean) {
    // INVISIBLE keeps the button's space, so the layout does not shift while the loading view
    // takes its place.
    binding.submitButton.visibility= if (show) View.INVISIBLE else View.VISIBLE
    binding.loadingView.visibility= if (show) View.VISIBLE else View.INVISIBLE

    if (show) {
      // The keyboard is hidden only when loading starts, and only if the fragment still has a
      // view.
      view?.let {
        inputManager.hideKeyboard(it)
      }
    }
  }

  override fun injectDependencies() {
    // App-wide dependencies come from the entry point, and the module is built around this
    // fragment.
    ResetPasswordComponent.builder()
      .dependencies(EntryPoints.get<AppDependencies>(this).appComponent())
      .module(ResetPasswordModule(this))
      .build()
      .inject(this)
  }
}
