/*
 * Hosts the onboarding start step as a container with its own nested navigation host, and turns
 * the presenter's navigation events into navigation on that host. inject() builds the Dagger
 * component from the app component, the nearest InteractionHost and the ClickSource from the
 * arguments, then exposes the presenter as this fragment's interaction. On the first view creation
 * the nested NavController is captured, and the delegate gets a provider for it plus the start
 * graph. Each view then collects presenter events until that view is destroyed, and the binding
 * exists only between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.onboarding.start

import analytics.ClickSource
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import base.BaseOnboardingFragment
import di.AppComponentHolder
import injection.findComponentHolder
import interaction.InteractionHost
import interaction.InteractionListener
import javax.inject.Inject
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import navigation.NavigationDelegate
import navigation.NavigationEvent
import navigation.NavigationResolver
import res.R
import startscreen.StartModule
import startscreen.StartPresenter
import startscreen.StartView
import viewbinding.FragmentStartBinding

class StartFragment : BaseOnboardingFragment(), StartView {

    @Inject
    lateinit var presenter: StartPresenter

    @Inject
    lateinit var navigationResolver: NavigationResolver

    @Inject
    lateinit var navigationDelegate: NavigationDelegate

    private var binding: FragmentStartBinding? = null

    /**
     * Assigned the presenter at the end of inject(), so it can only be read after injection has
     * run.
     */
    override lateinit var interaction: InteractionListener

    // controller of the nested NavHostFragment, kept across view re-creation
    private var navController: NavController? = null

    /**
     * Throws if read before onViewCreated has stored the controller; the delegate reads it through
     * the provider lambda, so it gets the current value each time it navigates.
     */
    private val requireNavController: NavController
        get() = navController!!

    override fun onStartPresenter() = presenter.start()

    override fun onResumePresenter() = presenter.resume()

    override fun onDestroyPresenter() = presenter.destroy()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // pan the window so the focused input stays visible above the soft keyboard
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = FragmentStartBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Dropping the binding here means the fragment keeps no view references while it has no view.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The null check sets the graph once per fragment instance; a re-created view reuses the
        // stored controller and does not reset the delegate's graph.
        if (navController == null) {
            navController = (childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                    .navController
            navigationDelegate.setNavControllerProvider { requireNavController }
            navigationDelegate.setGraph(R.navigation.nav_onboarding_start, navigationResolver.resolve())
        }

        // Runs in the view's lifecycle scope, so collection is cancelled with the view and
        // restarted with each new one; only NavigationEvent items reach the delegate, and other
        // event types are ignored here.
        viewLifecycleOwner.lifecycleScope.launch {
            presenter.events()
                    .filterIsInstance<NavigationEvent>()
                    .collect { event ->
                        navigationDelegate.navigate(event)
                    }
        }
    }

    override fun inject() {
        val builder = DaggerStartComponent.builder()
                .appComponent((findComponentHolder(this) as AppComponentHolder).appComponent())

        // look for the interaction host in the parent fragments first, then in the activity
        var parent: Fragment? = parentFragment
        // Climbs from the direct parent upward and stops at the first InteractionHost, or ends at
        // null when no ancestor implements it.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // Lookup order is nearest ancestor fragment, then the hosting activity; if neither
        // implements InteractionHost, injection fails with IllegalStateException.
        val host = parent as? InteractionHost
                ?: requireActivity() as? InteractionHost
                ?: throw IllegalStateException("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")

        // The "clickSource" argument is required; if the fragment was not given createArguments(),
        // the !! throws during injection.
        builder.startModule(StartModule(
                view = this,
                interaction = host.interaction,
                clickSource = requireArguments().getParcelable<ClickSource>("clickSource")!!
        ))
                .build()
                .inject(this)
        // Must follow inject(this), because presenter is an uninitialized lateinit until then.
        interaction = presenter
    }

    companion object {

        /**
         * Builds the arguments bundle that inject() reads; the key must match the one read there.
         */
        fun createArguments(source: ClickSource) = Bundle().apply {
            putParcelable("clickSource", source)
        }
    }
}
