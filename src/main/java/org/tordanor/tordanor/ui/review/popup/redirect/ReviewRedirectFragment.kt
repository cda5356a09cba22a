/*
 * Hosts a review screen that only wires up its presenter. inject resolves a ReviewRedirectListener
 * from the nearest parent fragment that implements it, or else from the activity, and builds a
 * ReviewRedirectComponent with it to fill presenter. Nothing in this class calls the presenter
 * after injection, and the binding is held only between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.review.popup.redirect

import reviewredirect.ReviewRedirectListener
import reviewredirect.ReviewRedirectModule
import reviewredirect.ReviewRedirectPresenter
import reviewredirect.ReviewRedirectView
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.ReviewRedirectBinding
import base.BaseFragment2
import di.AppComponent
import javax.inject.Inject

class ReviewRedirectFragment : BaseFragment2(), ReviewRedirectView {

    @Inject
    lateinit var presenter: ReviewRedirectPresenter

    private var _binding: ReviewRedirectBinding? = null
    /**
     * Fails with IllegalStateException outside the window from onCreateView to onDestroyView.
     */
    private val binding: ReviewRedirectBinding
        get() = checkNotNull(_binding)


    override fun inject() {
        val appComponent = Injector.component<AppComponent>(this).reviewDependencies()

        // Look for the listener up the parent fragment chain, then in the activity
        var parent = parentFragment
        while (parent != null && parent !is ReviewRedirectListener) {
            parent = parent.parentFragment
        }
        // If no parent implements the listener, the activity is tried next. If the activity does
        // not implement it either, injection fails with IllegalStateException instead of going on
        // without a receiver.
        val interaction = (parent as? ReviewRedirectListener)
                ?: (requireActivity() as? ReviewRedirectListener)
                ?: throw IllegalStateException("No interaction " + ReviewRedirectListener::class.simpleName + " found in parent fragments or parent activity")

        ReviewRedirectComponent
                .builder()
                .appComponent(appComponent)
                .module(ReviewRedirectModule(this, interaction))
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReviewRedirectBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object

}
