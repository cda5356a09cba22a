/*
 * Hosts the screener flow as a navigation host and also acts as the InteractionHost that child
 * fragments report to. Because interactionListener returns the activity itself, fragment events
 * arrive at handleEvent, which finishes the activity with a result on exit, completion or outcome
 * close. createIntent puts the ClickSource into the intent, and onCreate passes it to
 * presenter.start. The presenter can choose the start screen through navigate. presenter is
 * injected in createPresenter, so that must have happened by the time onCreate calls
 * presenter.start.
 */
package org.tordanor.tordanor.ui.screener.flow

import activities.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.Navigation
import app.R
import databinding.ActivityScreenerFlowBinding
import di.getAndroidManagerForActivity
import eventbus.EventChannel
import eventbus.EventChannels
import interaction.HostEvent
import interaction.InteractionEvent
import interaction.InteractionHost
import interaction.InteractionListener
import javax.inject.Inject
import outcome.OutcomeClosedEvent
import providers.ActivityDependenciesProvider
import screener.ScreenerCompletedEvent
import screener.ScreenerExitEvent
import screenerflow.ScreenerFlowComponent
import screenerflow.ScreenerFlowModule
import screenerflow.ScreenerFlowPresenter
import screenerflow.ScreenerFlowView
import source.ClickSource

class ScreenerFlowActivity : BaseActivity<ScreenerFlowComponent>(), ScreenerFlowView, InteractionHost, InteractionListener {

    //region Constants & Properties

    @Inject
    lateinit var presenter: ScreenerFlowPresenter

    /**
     * A new event channel is created for each activity instance.
     */
    override val events: EventChannel<HostEvent> = EventChannels.create()

    /**
     * Returning this means fragments whose lookup falls back to the activity deliver their events
     * to handleEvent below.
     */
    override val interactionListener: InteractionListener get() = this

    /**
     * Looked up again on each access, so it only works once the layout containing
     * nav_host_fragment is in place.
     */
    private val findNavController: NavController
        get() {
            @IdRes val id = R.id.nav_host_fragment
            return Navigation.findNavController(this, id)
        }

    //endregion


    companion object {
        fun createIntent(context: Context, source: ClickSource): Intent {
            // The cast picks the Parcelable overload of putExtra; onCreate reads the value back
            // under the same key.
            return Intent(context, ScreenerFlowActivity::class.java).putExtra("extra_source", source as Parcelable)
        }
    }

    //region Life Cycle Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the activity was started without the "extra_source" extra or with a value that
        // is not a ClickSource.
        presenter.start(intent.getParcelableExtra<Parcelable>("extra_source")!! as ClickSource)
    }

    override fun createRootView(): View {
        val binding = ActivityScreenerFlowBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * Inflates a fresh copy of the screener graph on every call and sets its start destination,
     * then installs it; args become the arguments of that start destination.
     */
    override fun navigate(@IdRes startDestination: Int, args: Bundle) {
        val graph = findNavController.navInflater.inflate(R.navigation.screener_nav_graph)
        graph.setStartDestination(startDestination)
        findNavController.setGraph(graph, args)
    }

    /**
     * Passes this activity to ScreenerFlowModule, and the also block injects presenter before the
     * component is returned.
     */
    override fun createPresenter(): ScreenerFlowComponent {
        return DaggerScreenerFlowComponent.builder()
            .activityDependencies((getAndroidManagerForActivity() as ActivityDependenciesProvider).activityDependencies())
            .screenerFlowModule(ScreenerFlowModule(this))
            .build()
            .also { it.inject(this) }
    }

    /**
     * Events other than the three handled here are ignored, so the activity stays open.
     */
    override fun handleEvent(event: InteractionEvent) {
        when (event) {
            ScreenerExitEvent -> {
                // Result code distinct from RESULT_OK and RESULT_CANCELED
                setResult(-2)
                finish()
            }
            // Both completing the screener and closing the outcome end the flow with RESULT_OK.
            ScreenerCompletedEvent, OutcomeClosedEvent -> {
                setResult(RESULT_OK)
                finish()
            }
            else -> Unit
        }
    }
    //endregion


}
