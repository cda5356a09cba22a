/*
 * Shows a screen whose continue button passes its click to an injected presenter. The view binding
 * exists only from onCreateView until onDestroyView. inject builds a component from the app
 * component and the nearest FreeActivitiesInteraction, searched first up the parent fragments and
 * then on the activity. It hands this fragment, as the view, and that interaction to the module,
 * which yields the presenter.
 */
package org.tordanor.tordanor.ui.onboarding.freeactivities

import viewutils.applyTop
import freeactivities.FreeActivitiesInteraction
import freeactivities.FreeActivitiesModule
import freeactivities.FreeActivitiesPresenter
import freeactivities.FreeActivitiesView
import insets.PaddingInsetsListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.FragmentFreeActivitiesBinding
import base.BaseOnboardingFragment
import injection.EntryPoints
import di.AppComponentHolder
import javax.inject.Inject

class FreeActivitiesFragment : BaseOnboardingFragment(), FreeActivitiesView {
    
    @Inject
    lateinit var presenter: FreeActivitiesPresenter
    
    private var _binding: FragmentFreeActivitiesBinding? = null
    /**
     * Non-null accessor over _binding. Reading it before onCreateView or after onDestroyView
     * throws from the !! operator.
     */
    private val binding: FragmentFreeActivitiesBinding
        get() = _binding!!
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFreeActivitiesBinding.inflate(inflater, container, false)
        
        return binding.root
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped after the view is destroyed so the fragment keeps no reference to the old view
        // hierarchy. Any later binding read throws.
        _binding = null
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        binding.root.applyTop(PaddingInsetsListener(binding.ivIcon))
        // The click is only forwarded, and the presenter decides what follows.
        binding.continueButton.setOnClickListener { presenter.onButtonClicked() }
    }
    
    override fun inject() {
        val builder = FreeActivitiesComponent.builder()
            .appComponent((EntryPoints.fromFragment(this) as AppComponentHolder).appComponent())

        // The interaction is taken from the nearest parent fragment, else from the activity
        var parent = parentFragment
        // Walks up until an ancestor implements FreeActivitiesInteraction. A null result falls
        // through to the activity check below.
        while (parent != null && parent !is FreeActivitiesInteraction) {
            parent = parent.parentFragment
        }
        // When neither a parent fragment nor the activity implements the interface, this throws
        // IllegalStateException instead of injecting.
        val interaction = parent as? FreeActivitiesInteraction
            ?: requireActivity() as? FreeActivitiesInteraction
            ?: throw IllegalStateException(
                "No interaction " + FreeActivitiesInteraction::class.simpleName + " found in parent fragments or parent activity"
            )

        // inject(this) fills the lateinit presenter, so it must run before onViewCreated attaches
        // the click listener that uses it.
        builder
            .module(FreeActivitiesModule(this, interaction))
            .build()
            .inject(this)
    }
}
