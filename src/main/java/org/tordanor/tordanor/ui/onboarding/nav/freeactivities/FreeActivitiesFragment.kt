/*
 * Presents the free-activities screen through a view binding and forwards the action button to an
 * injected presenter. The module receives the fragment itself as FreeActivitiesView, together with
 * the nearest FreeActivitiesHost, found by walking up the parent fragments and then the activity.
 * The binding exists only between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.onboarding.nav.freeactivities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import base.BaseFragment2
import databinding.FreeActivitiesBinding
import di.AppComponent
import extensions.TouchTargetExpander
import freeactivities.FreeActivitiesHost
import freeactivities.FreeActivitiesModule
import freeactivities.FreeActivitiesPresenter
import freeactivities.FreeActivitiesView
import injection.injector
import javax.inject.Inject
import touch.TouchTarget

class FreeActivitiesFragment : BaseFragment2(), FreeActivitiesView {

    @Inject
    lateinit var presenter: FreeActivitiesPresenter

    private var binding: FreeActivitiesBinding? = null
    /**
     * The getter throws NullPointerException when used before onCreateView or after onDestroyView,
     * so view access must stay within those callbacks.
     */
    private val requiredBinding: FreeActivitiesBinding
        get() = binding!!

    override fun injectDependencies() {
        val builder = DaggerFreeActivitiesComponent.builder()
            .appComponent(injector<AppComponent>().appComponent())

        // Closest parent fragment implementing FreeActivitiesHost, otherwise the activity
        var fragment: Fragment? = parentFragment
        while (fragment != null && fragment !is FreeActivitiesHost) {
            fragment = fragment.parentFragment
        }
        // A missing host throws IllegalStateException, and injection stops before presenter is
        // set.
        val host = fragment as? FreeActivitiesHost
            ?: requireActivity() as? FreeActivitiesHost
            ?: throw IllegalStateException(
                "No interaction ${FreeActivitiesHost::class.simpleName} found in parent fragments or parent activity"
            )

        builder
            .module(FreeActivitiesModule(this, host))
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FreeActivitiesBinding.inflate(inflater, container, false)
        return requiredBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy when the view is destroyed while the
        // fragment instance may live on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Enlarges the icon's tappable area within the root view; the binding is valid here
        // because onCreateView has already set it.
        TouchTargetExpander.expand(requiredBinding.root, TouchTarget(requiredBinding.ivIcon))
        // The presenter is looked up at click time, so it only needs to be injected before the
        // first tap.
        requiredBinding.btnAction.setOnClickListener { presenter.onActionClicked() }
    }
}
