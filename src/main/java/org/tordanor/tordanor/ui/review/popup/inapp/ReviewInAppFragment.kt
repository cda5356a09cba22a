/*
 * Hosts a review screen that holds no logic of its own. inject builds a ReviewInAppComponent from
 * three things: the app's review dependencies, a listener found among the fragment's ancestors,
 * and the host activity. That component fills presenter. onViewCreated then hands the activity to
 * the presenter, and the binding exists only from onCreateView to onDestroyView.
 */
package org.tordanor.tordanor.ui.review.popup.inapp

import reviewinapp.ReviewInAppListener
import reviewinapp.ReviewInAppModule
import reviewinapp.ReviewInAppPresenter
import reviewinapp.ReviewInAppView
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.ReviewInAppBinding
import base.BaseFragment2
import di.AppComponent
import javax.inject.Inject

class ReviewInAppFragment : BaseFragment2(), ReviewInAppView {

    @Inject
    lateinit var presenter: ReviewInAppPresenter

    private var _binding: ReviewInAppBinding? = null
    /**
     * Throws IllegalStateException if read before onCreateView or after onDestroyView, so any
     * caller must stay within the view's lifetime.
     */
    private val binding: ReviewInAppBinding
        get() = checkNotNull(_binding)


    override fun inject() {
        val appComponent = Injector.component<AppComponent>(this).reviewDependencies()

        // Look for the listener up the parent fragment chain, then in the activity
        var parent = parentFragment
        // Stops at the nearest ancestor that implements the listener, so an inner parent wins over
        // an outer one and over the activity. Reaching the top leaves parent null.
        while (parent != null && parent !is ReviewInAppListener) {
            parent = parent.parentFragment
        }
        val interaction = (parent as? ReviewInAppListener)
                ?: (requireActivity() as? ReviewInAppListener)
                ?: throw IllegalStateException("No interaction " + ReviewInAppListener::class.simpleName + " found in parent fragments or parent activity")

        val sellActivity = requireActivity()

        ReviewInAppComponent
                .builder()
                .appComponent(appComponent)
                .module(ReviewInAppModule(this, interaction, sellActivity))
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReviewInAppBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared because the fragment can outlive its view, and a kept binding would hold on to
        // the old view tree.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        // Runs on every view creation, so a recreated view attaches the presenter again.
        presenter.attach(activity)
    }

    companion object {
        fun newInstance(): ReviewInAppFragment {
            return ReviewInAppFragment()
        }
    }

}
