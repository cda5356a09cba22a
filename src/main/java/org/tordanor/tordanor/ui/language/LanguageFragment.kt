/*
 * Shows the list of languages and lets the user pick one, while LanguagePresenter does the loading
 * and the selection. Injection builds the presenter's module from this view and from the
 * interaction listener of the nearest InteractionHost above it. onViewCreated attaches the
 * presenter to the view lifecycle scope, and onStart then calls start. The presenter calls back
 * through showLoading and showLanguages, which need the binding between onCreateView and
 * onDestroyView, and through close.
 */
package org.tordanor.tordanor.ui.language

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import base.BaseFragment2
import databinding.FragmentLanguageBinding
import di.AppComponent
import injection.Injector
import interaction.InteractionHost
import languages.LanguageModule
import languages.LanguagePresenter
import languages.LanguageView
import org.tordanor.tordanor.models.responses.LanguageResponse
import resources.R
import touch.TouchTarget
import viewutils.TouchTargetExpander

class LanguageFragment : BaseFragment2(), LanguageView {

    lateinit var presenter: LanguagePresenter

    private var binding: FragmentLanguageBinding? = null
    /**
     * This getter throws NullPointerException when it is read outside the view's lifetime, because
     * binding is non-null only between onCreateView and onDestroyView.
     */
    private val requireBinding: FragmentLanguageBinding get() = binding!!

    override fun injectDependencies() {
        LanguageComponent.builder()
            .appComponent((Injector.get(this) as AppComponent).component())
            .module(
                LanguageModule(
                    this,
                    run {
                        // Walk up the parent fragments, then fall back to the activity
                        var fragment: Fragment? = parentFragment
                        while (fragment != null && fragment !is InteractionHost) {
                            fragment = fragment.parentFragment
                        }
                        // If neither a parent fragment nor the activity is a host, injection fails
                        // with IllegalStateException.
                        val host = fragment as? InteractionHost
                            ?: requireActivity() as? InteractionHost
                            ?: throw IllegalStateException(
                                "No interaction " +
                                        "${InteractionHost::class.simpleName} found in parent " +
                                        "fragments or parent activity"
                            )
                        host.findInteractionListener()
                    },
                )
            )
            .build()
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLanguageBinding.inflate(inflater, container, false)

        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Running animations are cancelled before the binding is dropped, so they stop acting on
        // the released views.
        with(requireBinding) {
            scrollView.animate().cancel()
            loader.animate().cancel()
        }
        binding = null
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(requireBinding) {
            TouchTargetExpander.expand(
                root,
                TouchTarget(btnBack),
                TouchTarget(layContent),
            )
            btnBack.setOnClickListener(::onBackClicked)
        }
        // Attaching to the view lifecycle scope, rather than the fragment's own scope, ties
        // presenter work to this view instance. onStart runs after onViewCreated, so start follows
        // attach.
        presenter.attach(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Handles back button click.
     */
    private fun onBackClicked(view: View) {
        close()
    }

    override fun showLanguages(current: LanguageResponse, languages: List<LanguageResponse>) {
        requireBinding.txtCurrentLanguage.text = current.name
        val layoutInflater = LayoutInflater.from(requireContext())
        // Old buttons are removed first, so each call replaces the list instead of appending to
        // it. An empty list leaves the container empty.
        requireBinding.layLanguages.removeAllViews()
        for (i in languages.indices) {
            val language = languages[i]
            val button = layoutInflater.inflate(
                R.layout.item_language_button, requireBinding.layLanguages, false
            ) as Button
            // The lambda captures this iteration's language, so each button selects its own entry.
            button.setOnClickListener { onLanguageClicked(language, it) }
            button.text = language.name
            // Index i keeps the buttons in list order; for example, the third language is added at
            // position 2.
            requireBinding.layLanguages.addView(button, i)
        }
    }

    /**
     * Handles language click.
     */
    private fun onLanguageClicked(language: LanguageResponse, view: View) {
        presenter.selectLanguage(language)
    }

    override fun showLoading(show: Boolean) {
        TouchTargetExpander.animateVisibility(requireBinding.loader, show)
        // The loader and the scroll view are toggled in opposite directions on every call.
        TouchTargetExpander.animateVisibility(requireBinding.scrollView, !show)
    }

    override fun close() {
        // Closing goes through the back dispatcher; if no activity is attached, the call does
        // nothing.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }
}
