/*
 * Lists FAQ entries as the FaqListView of an injected FaqListPresenter. injectDependencies builds
 * a component from the app dependency and from a module that holds this view and the
 * FaqListInteraction of the parent fragment or activity. onViewCreated wires the retry button and
 * asks the presenter to load. The presenter answers through showFaqItems, which uses the binding,
 * so it must call back only while the view exists.
 */
package org.tordanor.tordanor.ui.faq.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.FragmentFaqListBinding
import base.BaseFragment2
import faqlist.FaqListInteraction
import faqlist.FaqListItemDecoration
import faqlist.FaqListModule
import faqlist.FaqListPresenter
import faqlist.FaqListView
import faqentries.FaqItem
import faqentries.FaqListAdapter
import di.AppComponent
import util.Injector
import util.requireParentFragmentOrActivity
import javax.inject.Inject

class FaqListFragment : BaseFragment2(), FaqListView {

    @Inject
    lateinit var presenter: FaqListPresenter

    private var _binding: FragmentFaqListBinding? = null
    private val binding get() = _binding!!

    /**
     * presenter is lateinit, so this must run before onViewCreated calls load or retry.
     */
    override fun injectDependencies() {
        val interaction = requireParentFragmentOrActivity<FaqListInteraction>()

        FaqListComponent.builder()
            .appComponent((Injector.component(this) as AppComponent).appDependency())
            .module(FaqListModule(this, interaction))
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentFaqListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only tablets get the extra item decoration; phones keep the list's default spacing.
        if (Injector.isTablet(requireContext()))
            binding.list.addItemDecoration(FaqListItemDecoration(requireContext()))

        binding.btnRetry.setOnClickListener { presenter.retry() }

        presenter.load()
    }

    override fun showFaqItems(list: List<FaqItem>) {
        // Each call makes a new adapter, so a later call replaces the shown list instead of adding
        // to it. A tapped item goes back to presenter.onItemClicked.
        val adapter = FaqListAdapter(requireContext()) { presenter.onItemClicked(it) }
        binding.list.apply { setAdapter(adapter) }
        adapter.setItems(list)
    }
}
