/*
 * Shows a two-button choice and remembers which button was picked. Each click marks that button
 * activated, deactivates the other, stores the button's view id and tells the presenter which
 * choice was made. buttons is filled in onViewCreated and emptied in onDestroyView, and setUpViews
 * restores the stored choice on a new view. The presenter comes from inject, which builds a
 * ReviewStartComponent with a listener taken from the nearest implementing ancestor or the
 * activity.
 */
package org.tordanor.tordanor.ui.review.popup.start

import reviewstart.ReviewStartListener
import reviewstart.ReviewStartModule
import reviewstart.ReviewStartPresenter
import reviewstart.ReviewStartView
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.ReviewStartBinding
import base.BaseFragment2
import di.AppComponent
import javax.inject.Inject

class ReviewStartFragment : BaseFragment2(), ReviewStartView {

    @Inject
    lateinit var presenter: ReviewStartPresenter

    private var _binding: ReviewStartBinding? = null
    private val binding: ReviewStartBinding
        get() = checkNotNull(_binding)

    /**
     * Kept across view destruction so the choice survives a rebuilt view. Null means nothing has
     * been picked yet.
     */
    private var selectedViewId: Int? = null

    private fun onFirstButtonClick(view: View) {
        updateSelection(view)
        presenter.onFirstButtonSelected()
    }

    private fun onSecondButtonClick(view: View) {
        updateSelection(view)
        presenter.onSecondButtonSelected()
    }

    /**
     * Only the clicked view ends up activated: with firstButton picked, firstButton gets true and
     * secondButton gets false.
     */
    private fun updateSelection(selectedView: View) {
        buttons.forEach {
            it.isActivated = selectedView == it
        }

        selectedViewId = selectedView.id
    }

    override fun setUpViews() {
        binding.firstButton.setOnClickListener { onFirstButtonClick(it) }
        binding.secondButton.setOnClickListener { onSecondButtonClick(it) }

        // Re-applies the stored choice by id after the view is recreated. The lookup starts from
        // binding.root, so the id must belong to a view in this layout.
        selectedViewId?.let {
            val view = binding.root.findViewById<View>(it)
            updateSelection(view)
        }
    }

    override fun inject() {
        val appComponent = Injector.component<AppComponent>(this).reviewDependencies()

        // Look for the listener up the parent fragment chain, then in the activity
        var parent = parentFragment
        while (parent != null && parent !is ReviewStartListener) {
            parent = parent.parentFragment
        }
        val interaction = (parent as? ReviewStartListener)
                ?: (requireActivity() as? ReviewStartListener)
                ?: throw IllegalStateException("No interaction " + ReviewStartListener::class.simpleName + " found in parent fragments or parent activity")

        ReviewStartComponent
                .builder()
                .appComponent(appComponent)
                .module(ReviewStartModule(this, interaction))
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReviewStartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared together with the binding, so the list never holds views of a destroyed layout
        // and does not grow with each recreation.
        buttons.clear()
        _binding = null
    }

    /**
     * Holds the choice buttons while a view exists; updateSelection walks this list to toggle
     * activation.
     */
    private val buttons = mutableListOf<View>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttons += binding.firstButton
        buttons += binding.secondButton

        presenter.onViewReady()
    }

    companion object
}
