/*
 * Shows one onboarding welcome screen whose title, body text and Skip/Back/Close buttons come from
 * the fragment arguments, with fallback strings when no title or text is given. Dependencies are
 * wired in inject() from the nearest parent fragment, or the activity, that implements
 * OnboardingInteraction. The presenter is started in onCreate with a source string and released in
 * onDestroy. User actions are forwarded to it: the primary button, Skip, Back and the terms link.
 */
package org.tordanor.tordanor.ui.onboarding.welcome

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.text.inSpans
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import base.BaseOnboardingFragment
import databinding.WelcomeBinding
import di.AppComponent
import injection.Injector
import insets.ViewInsetsHelper
import javax.inject.Inject
import onboarding.OnboardingInteraction
import onboarding.WelcomeModule
import onboarding.WelcomePresenter
import onboarding.WelcomeView
import resources.R
import windowinsets.PaddingInsetsListener

open class WelcomeFragment : BaseOnboardingFragment(), WelcomeView {

    /**
     * Set by the Dagger component in inject(). Being lateinit, it must be injected before onCreate
     * runs, because onCreate already calls start on it.
     */
    @Inject
    lateinit var presenter: WelcomePresenter

    private var _binding: WelcomeBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView. Reading it outside that window throws,
     * because _binding is null then.
     */
    protected val binding: WelcomeBinding
        get() = _binding!!

    private fun readSource(): String {
        // Falls back to "onboarding" when there are no arguments or the key is absent.
        // createArguments never writes this key.
        return arguments?.getString(EXTRA_SOURCE) ?: "onboarding"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so the presenter starts once per fragment instance, not
        // once per view recreation.
        presenter.start(readSource())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = WelcomeBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroy() {
        // The presenter is released before super.onDestroy, while the fragment is still fully
        // attached.
        presenter.onDestroy()

        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed view hierarchy is not kept alive while the
        // fragment lives on, for example in the back stack.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewInsetsHelper.applyInsets(binding.root,
            PaddingInsetsListener(binding.btnSkip),
            PaddingInsetsListener(binding.btnBack),
            PaddingInsetsListener(binding.btnClose),
            PaddingInsetsListener(binding.imageView24)
        )

        // requireArguments throws if the fragment was created without arguments. A null title or
        // text means the caller left it out.
        var pageTitle = requireArguments().getString(EXTRA_TITLE)
        var subtitle = requireArguments().getString(EXTRA_TEXT)

        val showSkip: Boolean = requireArguments().getBoolean(EXTRA_SHOW_SKIP)
        val showBack: Boolean = requireArguments().getBoolean(EXTRA_SHOW_BACK)
        val showClose: Boolean = requireArguments().getBoolean(EXTRA_SHOW_CLOSE)

        if (pageTitle == null) {
            // Fallback example: createArguments(showBack = true) with no title gives
            // onboarding_favs_title and onboarding_favs_sub. With no buttons flagged,
            // onboarding_favs_head and onboarding_favs_body are used instead.
            pageTitle = if (showClose || showBack) {
                getString(R.string.onboarding_favs_title)
            } else {
                getString(R.string.onboarding_favs_head)
            }
        }

        if (subtitle == null) {
            subtitle = if (showClose || showBack) {
                getString(R.string.onboarding_favs_sub)
            } else {
                getString(R.string.onboarding_favs_body)
            }
        }

        showContent(pageTitle, subtitle, showSkip, showBack, showClose)

        binding.primary.setOnClickListener { presenter.onPrimary() }
        // Skip and Back both route through dismiss(), which reports presenter.onClose. Close only
        // pops the navigation stack and never notifies the presenter.
        binding.btnSkip.setOnClickListener { dismiss() }
        binding.btnClose.setOnClickListener { findNavController().navigateUp() }
        binding.btnBack.setOnClickListener { dismiss() }
    }

    /**
     * Reached only from the clickable terms link in the note text.
     */
    private fun requestSkip() {
        presenter.onSkip()
    }

    override fun inject() {
        // Look up the interaction in the parent fragments first, then in the activity
        var fragment: Fragment? = parentFragment
        // Walks up to the closest ancestor fragment that implements the interaction, so nested
        // hosts take priority over the activity.
        while (fragment != null && fragment !is OnboardingInteraction) {
            fragment = fragment.parentFragment
        }
        val listener = fragment as? OnboardingInteraction
            ?: requireActivity() as? OnboardingInteraction
            ?: throw IllegalStateException(
                "No interaction ${OnboardingInteraction::class.simpleName} found in parent fragments or parent activity"
            )

        // The module receives this fragment as the view and the resolved listener. The app-level
        // component is taken from the Injector for this fragment.
        DaggerWelcomeComponent.builder()
            .welcomeModule(WelcomeModule(this, listener))
            .appComponent((Injector.get(this) as AppComponent).component())
            .build()
            .inject(this)
    }

    /**
     * Builds the note as the note string, a space, then the terms string styled bold and
     * clickable. For example, "…note terms" where only "terms" reacts to taps.
     */
    protected open fun showContent(title: String, text: String, showSkip: Boolean, showBack: Boolean, showClose: Boolean) {
        val linkSpan = LinkClickSpan(this)
        val noticeText = SpannableStringBuilder()
            .append(getString(R.string.onboarding_favs_note))
            .append(' ')
            .inSpans(StyleSpan(Typeface.BOLD), linkSpan) {
                append(getString(R.string.terms_of_use))
            }

        // SpannedString takes an immutable copy of the builder's text and spans.
        this.binding.note.text = SpannedString(noticeText)
        // Setting the highlight to 0 stops the link from flashing a colored highlight when tapped.
        this.binding.note.highlightColor = 0 // Transparent
        // Without LinkMovementMethod, the TextView never delivers taps to the ClickableSpan.
        this.binding.note.movementMethod = LinkMovementMethod.getInstance() // needed to allow links

        this.binding.btnSkip.visibility = if (showSkip) View.VISIBLE else View.GONE
        this.binding.btnBack.visibility = if (showBack) View.VISIBLE else View.GONE
        this.binding.btnClose.visibility = if (showClose) View.VISIBLE else View.GONE

        binding.title.text = title
        binding.text.text = text
    }

    /**
     * Open so subclasses can replace the default behaviour of reporting the close to the
     * presenter.
     */
    open fun dismiss() {
        presenter.onClose()
    }

    private class LinkClickSpan(private val fragment: WelcomeFragment) : ClickableSpan() {
        override fun onClick(widget: View) {
            // A tap on the terms text is treated as a skip request, not as opening the terms.
            fragment.requestSkip()
        }
    }

    companion object {
        private const val EXTRA_SHOW_SKIP = "showSkip"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"

        private const val EXTRA_SHOW_BACK = "showBack"
        private const val EXTRA_SHOW_CLOSE = "showClose"
        private const val EXTRA_SOURCE = "extra_source"

        fun createArguments(
            title: String? = null,
            text: String? = null,
            showSkip: Boolean = false,
            showBack: Boolean = false,
            showClose: Boolean = false,
        ): Bundle {
            // Null title or text is stored as null, which makes onViewCreated pick the fallback
            // strings.
            return bundleOf(EXTRA_TITLE to title, EXTRA_TEXT to text,
                EXTRA_SHOW_SKIP to showSkip,
                EXTRA_SHOW_BACK to showBack,
                EXTRA_SHOW_CLOSE to showClose
            )
        }
    }
}
