/*
 * Runs the sign-up screen as a passive view of SignUpPresenter. Arguments from createArgs supply a
 * required source string and the skip flag. The text fields, checkboxes and buttons forward their
 * input to the presenter, which calls back to toggle errors, loading, prefilled email and section
 * visibility. Three rich-text lines are built from spans: a login link, the privacy and terms
 * links, and a newsletter blurb that rebuilds itself between a collapsed and an expanded form.
 * injectDependencies takes SignUpCallbacks from the nearest ancestor fragment, or else the
 * activity, and throws if neither provides them.
 */
package org.tordanor.tordanor.ui.onboarding.signup

import Tl.DebouncedClickListener
import Tl.TextWatcherAdapter
import Tl.ViewInsetsHelper
import Tl.MaxLengthFilter
import Yl.PaddingInsetsListener
import Zj.SignUpCallbacks
import Zj.SignUpModule
import Zj.SignUpPresenter
import Zj.SignUpView
import Bj.LegalUrls
import Uf.EntryPoints
import ph.AppDependencies
import hj.LoginNavigator
import dm.R
import em.SignUpBinding
import jg.BaseOnboardingFragment
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import javax.inject.Inject
import org.tordanor.tordanor.ui.legal.LegalActivity

class SignUpFragment : BaseOnboardingFragment(), SignUpView {

  @Inject
  lateinit var presenter: SignUpPresenter

  private var _binding: SignUpBinding? = null
  // Only valid between onCreateView and onDestroyView.
  val binding get() = _binding!!

  companion object {
    /**
     * These keys must match the ones read in onCreate. For example, createArgs("x") leaves
     * showSkip false, so the skip button stays GONE.
     */
    fun createArgs(source: String, showSkip: Boolean = false): Bundle =
      bundleOf("extra_source" to source, "showSkip" to showSkip)
  }

  /**
   * Read from the arguments in onCreate and consulted only by showLoading.
   */
  private var showSkip = false
  /**
   * Tracks which form of the newsletter text is shown, not the checkbox state, and starts false on
   * every new instance.
   */
  private var newsletterSubscribed = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A bundle without "showSkip" yields false, while a missing bundle makes requireArguments
    // throw.
    showSkip = requireArguments().getBoolean("showSkip")

    val extraSource = requireArguments().getString("extra_source")
    // A missing source throws here. The presenter must already be injected, otherwise the lateinit
    // access throws.
    presenter.setSource(extraSource!!)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = SignUpBinding.inflate(inflater, container, false)
    val root: View = binding.root
    return root
  }

  override fun onDestroy() {
    // This fires once per fragment, after possibly several view cycles, each of which ends in
    // onDestroyView.
    presenter.onDestroy()
    super.onDestroy()
  }

  override fun onDestroyView() {
    // Stops any animation still running on loginText while the binding is still reachable.
    binding.loginText.animate().cancel()

    presenter.onDestroyView()
    _binding = null
    super.onDestroyView()
  }

  override fun onPause() {
    // The presenter pauses before the fragment and resumes after it, so it acts only while the
    // fragment is resumed.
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
    presenter.onViewCreated()
  }

  override fun setSignUpEnabled(enabled: Boolean) {
    binding.signUpButton.isEnabled = enabled
  }

  private fun openTerms() {
    startActivity(LegalActivity.createIntent(requireContext(), LegalUrls.terms()))
  }

  private fun openPrivacy() {
    startActivity(LegalActivity.createIntent(requireContext(), LegalUrls.privacy()))
  }

  private fun openLogin() {
    startActivity(LoginNavigator.createIntent(requireContext()))
  }

  private fun setupTermsText() {
    // Debounced click object that is set as a span over the link text.
    val loginSpan = object : DebouncedClickListener() {
      override fun onClick() {
        openLogin()
      }
    }

    val builder = SpannableStringBuilder()

    builder.append(getString(R.string.terms_text_prefix))
    builder.append(' ')

    val spans = arrayOf<Any>(StyleSpan(Typeface.BOLD), loginSpan)

    // start is taken after the space, so the spans cover only the link words. For example, a
    // 13-character prefix plus the space gives start = 14.
    val start = builder.length

    builder.append(getString(R.string.terms_text_link))

    for (span in spans) {
      // Each iteration attaches a fresh span object over the same range.
      builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    // Copies the builder into immutable text, so the spans are fixed from here on.
    val spashString = SpannedString(builder)

    binding.termsText.text = spashString
    // A link movement method is required for taps to reach the click spans. The other two text
    // views get theirs in setupListeners.
    binding.termsText.movementMethod = LinkMovementMethod.getInstance()
  }

  private fun setupNewsletterText() {
    // Switches between the short and the expanded newsletter text
    val toggleSpan = object : DebouncedClickListener() {
      override fun onClick() {
        newsletterSubscribed = !newsletterSubscribed
        // Rebuilds the whole text, which creates new span objects for the other state.
        setupNewsletterText()
      }
    }

    val spanText = binding.newsletterText
    // Expanded form: the expanded text, a bold address that opens a mail composer through a mailto
    // URI, ". ", and a bold toggle link back to the collapsed form.
    val spanString = if (newsletterSubscribed) {
      val emailSpan = object : DebouncedClickListener() {
        override fun onClick() {
          startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:hello@newsletter.example")))
        }
      }

      val builder = SpannableStringBuilder()

      builder.append(getString(R.string.newsletter_text_expanded))
      builder.append(' ')

      // spans and start are vars because they are reused for the second link below.
      var spans = arrayOf<Any>(StyleSpan(Typeface.BOLD), emailSpan)

      var start = builder.length

      builder.append("hello@newsletter.example")

      for (span in spans) {
        builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      }

      // Appended after the address span closes, so the period stays plain text.
      builder.append(". ")

      spans = arrayOf<Any>(StyleSpan(Typeface.BOLD), toggleSpan)

      start = builder.length

      builder.append(getString(R.string.newsletter_link_expanded))

      for (span in spans) {
        builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      }

      SpannedString(builder)
    } else {
      // Collapsed form: the collapsed text followed by one bold toggle link.
      val builder = SpannableStringBuilder()

      builder.append(getString(R.string.newsletter_text_collapsed))
      builder.append(' ')

      val spans = arrayOf<Any>(StyleSpan(Typeface.BOLD), toggleSpan)

      val start = builder.length

      builder.append(getString(R.string.newsletter_link_collapsed))

      for (span in spans) {
        builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      }

      SpannedString(builder)
    }

    // Assigning replaces the previous text together with all of its spans.
    spanText.text = spanString
  }

  private fun setupLoginText() {
    val privacyClickListener = object : DebouncedClickListener() {
      override fun onClick() {
        openPrivacy()
      }
    }

    val termsClickListener = object : DebouncedClickListener() {
      override fun onClick() {
        openTerms()
      }
    }

    val spanText = binding.loginText
    val builder = SpannableStringBuilder()

    // Layout: prefix, privacy link, separator, terms link, with each link carrying its own bold
    // and click spans.
    builder.append(getString(R.string.legal_text_prefix))
    builder.append(' ')

    var spans = arrayOf<Any>(StyleSpan(Typeface.BOLD), privacyClickListener)

    var start = builder.length

    builder.append(getString(R.string.legal_text_privacy_link))

    for (span in spans) {
      builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    // The spaces and the separator lie outside both spans, so only the link words respond to taps.
    builder.append(' ')
    builder.append(getString(R.string.legal_text_separator))
    builder.append(' ')

    spans= arrayOf<Any>(StyleSpan(Typeface.BOLD), termsClickListener)

    start = builder.length

    builder.append(getString(R.string.legal_text_terms_link))

    for (span in spans) {
      builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    val spanString = SpannedString(builder)

    spanText.text = spanString
  }

  private fun setupListeners() {
    ViewInsetsHelper.applyPaddingInsets(binding.root, PaddingInsetsListener(binding.backButton))

    // Set before the text is built, because setupNewsletterText runs again on every toggle and
    // never sets this itself.
    binding.newsletterText.movementMethod = LinkMovementMethod.getInstance()
    binding.loginText.movementMethod = LinkMovementMethod.getInstance()

    setupTermsText()
    setupLoginText()
    setupNewsletterText()

    binding.emailInput.filters = arrayOf(MaxLengthFilter())
    binding.emailInput.addTextChangedListener(object : TextWatcherAdapter() {
      override fun onTextChanged(text: String) {
        if (view != null) {
          presenter.onEmailChanged(text)
        }
      }
    })

    // The name and password fields report each edit under the same view guard as email.
    binding.nameInput.addTextChangedListener(object : TextWatcherAdapter() {
      override fun onTextChanged(text: String) {
        if (view != null) {
          presenter.onNameChanged(text)
        }
      }
    })

    binding.passwordInput.addTextChangedListener(object : TextWatcherAdapter() {
      override fun onTextChanged(text: String) {
        if (view != null) {
          presenter.onPasswordChanged(text)
        }
      }
    })

    // Only the name field submits on GO. `this.view` is the fragment's view, not the lambda's edit
    // text.
    binding.nameInput.setOnEditorActionListener { view, actionId, event ->
      if (this.view != null && actionId == EditorInfo.IME_ACTION_GO) {
        presenter.onSignUpClicked()
        true
      } else {
        false
      }
    }

    // Raw checkbox states go to the presenter, which decides enablement through setSignUpEnabled.
    binding.newsletterCheckBox.setOnCheckedChangeListener { button, isChecked ->
      presenter.onNewsletterToggled(isChecked)
    }

    binding.privacyCheckBox.setOnCheckedChangeListener { button, isChecked ->
      presenter.onPrivacyToggled(isChecked)
    }

    binding.signUpButton.setOnClickListener {
      presenter.onSignUpClicked()
    }

    binding.loginButton.setOnClickListener {
      openLogin()
    }

    binding.backButton.setOnClickListener {
      // The presenter hears about the back press before navigation leaves the screen.
      presenter.onBack()
      findNavController().navigateUp()
    }

    binding.btnSkip.setOnClickListener {
      presenter.onSkip()
    }
  }

  override fun refreshLoginText(emphasize: Boolean) {
    // emphasize is ignored; the privacy and terms text is simply rebuilt with fresh spans.
    setupLoginText()
  }

  override fun clearEmailError() {
    binding.emailLayout.error = null
  }

  override fun showEmailError(msgRes: Int) {
    binding.emailLayout.error = resources.getString(msgRes)
  }

  override fun hideNewsletter() {
    binding.newsletterContainer.visibility = View.GONE
  }

  override fun hidePrivacy() {
    binding.privacyContainer.visibility = View.GONE
  }

  override fun fillEmail(email: String, allowEdit: Boolean) {
    // setText fires the email text watcher, so the presenter also receives this value through
    // onEmailChanged. allowEdit false locks the field.
    binding.emailInput.setText(email)
    binding.emailInput.isEnabled = allowEdit
  }

  override fun setEmailHint() {
    binding.emailLayout.setHint(R.string.email_hint)
  }

  override fun clearNameError() {
    binding.nameLayout.error = null
  }

  override fun showNameError(msgRes: Int) {
    binding.nameLayout.error = resources.getString(msgRes)
  }

  override fun showLoading(show: Boolean) {
    // Show Progress Bar, hide button
    binding.loadingView.visibility = if (show) View.VISIBLE else View.GONE
    binding.signUpButton.visibility = if (show) View.INVISIBLE else View.VISIBLE

    // Also hide few other Views if there is activity
    binding.termsText.visibility = if (show) View.INVISIBLE else View.VISIBLE
    binding.loginButton.visibility = if (show) View.INVISIBLE else View.VISIBLE

    // Disable few interactive views also
    binding.emailInput.isEnabled = !show
    binding.nameInput.isEnabled = !show

    binding.privacyCheckBox.isEnabled = !show
    binding.newsletterText.isEnabled = !show
    binding.newsletterCheckBox.isEnabled = !show

    binding.loginText.isEnabled = !show

    // In the shown code btnSkip visibility is set only here. show = true hides it, and show =
    // false restores VISIBLE only when showSkip is true, otherwise GONE.
    binding.btnSkip.visibility = if (show) View.INVISIBLE else if (showSkip) View.VISIBLE else View.GONE
  }

  override fun injectDependencies() {
    val builder = SignUpComponent.builder()
            .dependencies(EntryPoints.get<AppDependencies>(this).appComponent())

    // Walks up the parent chain and stops at the first fragment implementing SignUpCallbacks. If
    // none does, the loop ends with parent null.
    var parent = this.parentFragment

    while (parent != null) {
      if (parent is SignUpCallbacks) {
        break
      }
      parent = parent.parentFragment
    }

    // Falls back to the activity when no parent fragment matched. A failed safe cast leads to
    // IllegalStateException, and a detached fragment makes requireActivity throw.
    val callbacks = (parent ?: requireActivity()) as? SignUpCallbacks
      ?: throw IllegalStateException(
              "No interaction ${SignUpCallbacks::class.simpleName} found in parent fragments or parent activity"
      )

    // The module receives both this fragment and the resolved callbacks.
    builder.module(SignUpModule(this, callbacks))
            .build()
            .inject(this)
  }
}
