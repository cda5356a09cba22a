/*
 * Shows a welcome screen whose title, body text and Skip/Close buttons come from the argument
 * bundle that createArguments builds. inject assembles a Dagger component from the host's
 * WelcomeInteraction and the app dependency graph, and fills in presenter. The fragment passes its
 * own lifecycle (onCreate with the source, onDestroy) and the continue and skip taps to that
 * presenter. Because onCreate already calls presenter, injection has to happen before it. binding
 * is valid only between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.onboarding.nav.welcome

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import base.BaseFragment2
import databinding.FragmentWelcomeBinding
import di.AppComponent
import injection.daggerAppComponent
import javax.inject.Inject
import res.R
import touchtarget.TouchTarget
import viewutil.TouchTargetExpander
import welcomecontract.WelcomeInteraction
import welcomecontract.WelcomeModule
import welcomecontract.WelcomePresenter
import welcomecontract.WelcomeView

open class WelcomeFragment : BaseFragment2(), WelcomeView {

    /**
     * Falls back to "onboarding" when there are no arguments or no "extra_source" key, which
     * includes every bundle made by createArguments.
     */
    private val source: String
        get() = arguments?.getString("extra_source") ?: "onboarding"

    @Inject
    lateinit var presenter: WelcomePresenter
    private var _binding: FragmentWelcomeBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    protected val binding get() = _binding!!

    override fun inject() {
        val componentBuilder = DaggerWelcomeComponent.builder()

        val itr = lookupInteraction<WelcomeInteraction>()

        componentBuilder
            .navigationModule(WelcomeModule(this, itr))
            .dependencyFacade((daggerAppComponent as AppComponent).dependencyGraph)
            .build()
            .inject(this)
    }

    private fun onRetry() {
        presenter.retry()
    }

    open fun skip() {
        presenter.skip()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must already be injected here.
        presenter.onCreate(source)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentWelcomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so they are not held while the fragment outlives its view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Enlarges the tappable area of these three views inside the root layout.
        TouchTargetExpander.expand(
                binding.root,
                TouchTarget(binding.btnSkip),
                TouchTarget(binding.btnClose),
                TouchTarget(binding.imageView24)

        )
        // requireArguments throws if no bundle was set. Missing strings read as null and missing
        // booleans read as false.
        val title: String? = requireArguments().getString("title")
        val text: String? = requireArguments().getString("text")
        val showSkip: Boolean = requireArguments().getBoolean("showSkip")
        val showClose: Boolean = requireArguments().getBoolean("showClose")
        // A null title or text takes the close or non-close default resource. For example,
        // showClose=true with no title gives defaultTitleClose.
        bindContent(
                title = title ?: if (showClose) getString(R.string.defaultTitleClose) else getString(
                        R.string.defaultTitle
                ),
                text = text ?: if (showClose) getString(R.string.defaultTextClose) else getString(
                        R.string.defaultText
                ),
                showSkip = showSkip,
                showClose = showClose,
        )
        // Each listener goes through a companion function that receives this fragment.
        binding.btnContinue.setOnClickListener { onPrimaryClick(this, it) }
        binding.btnSkip.setOnClickListener { onSkipClick(this, it) }
        binding.btnClose.setOnClickListener { onCloseClick(this, it) }
    }

    protected open fun bindContent(
            title: String,
            text: String,
            showSkip: Boolean,
            showClose: Boolean,
    ) {
        // Builds "prefix linkLabel" with bold and LinkSpan on the label only. If prefix is "Read",
        // start is 5 and the spans cover 5 up to 5 plus the label length.
        val content = SpannableStringBuilder()
        val prefix = getString(R.string.prefix)
        val linkLabel = getString(R.string.linkLabel)
        content.append(prefix)
        content.append(' ')
        val spans: Array<Any> = arrayOf<Any>(
                StyleSpan(Typeface.BOLD),
                LinkSpan(this)
        )
        val start = content.length
        content.append(linkLabel)
        spans.forEach { span ->
            content.setSpan(span, start, content.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Freezes the built text into an immutable copy before it is assigned to the view.
        val finalContent = SpannedString(content)
        binding.tvLink.text = finalContent
        // A transparent highlight stops a tapped span from painting a background.
        binding.tvLink.highlightColor = Color.TRANSPARENT
        // LinkMovementMethod routes touches on the text to clickable spans inside it.
        binding.tvLink.movementMethod = LinkMovementMethod.getInstance()
        // Close takes priority, so showClose=true hides Skip even when showSkip is true.
        if (showClose) {
            binding.btnClose.visibility = View.VISIBLE
            binding.btnSkip.visibility = View.GONE
        } else {
            binding.btnSkip.visibility = if (showSkip) View.VISIBLE else View.GONE
            binding.btnClose.visibility = View.GONE
        }
        binding.tvTitle.text = title
        binding.tvText.text = text
    }

    companion object {
        fun createArguments(
                title: String? = null,
                text: String? = null,
                showSkip: Boolean = false,
                showClose: Boolean = false
        ): Bundle {
            // A null title or text is stored as a null value, and onViewCreated later replaces it
            // with the default string.
            return bundleOf(
                    "title" to title,
                    "text" to text,
                    "showSkip" to showSkip,
                    "showClose" to showClose
            )
        }

        private fun onPrimaryClick(f: WelcomeFragment, view: View) {
            f.presenter.onContinueClick()
        }

        private fun onSkipClick(f: WelcomeFragment, view: View) {
            f.skip()
        }

        private fun onCloseClick(f: WelcomeFragment, view: View) {
            // Obtains this fragment's NavController and calls T on it.
            f.findNavController().T()
        }
    }
}
