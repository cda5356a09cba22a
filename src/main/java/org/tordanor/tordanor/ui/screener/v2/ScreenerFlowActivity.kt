/*
 * Hosts a screener flow whose content lives in a navigation host. onCreate takes the ClickSource
 * extra and starts the presenter. navigateTo, the ScreenerFlowView callback, sets the flow graph's
 * start destination and its arguments. The activity is its own interaction sink. Cancelled
 * finishes it with result -2, Completed or Finished finishes it with RESULT_OK, and any other
 * event is ignored.
 */
package org.tordanor.tordanor.ui.screener.v2

import source.ClickSource
import screenerflow.ScreenerFlowComponent
import screenerflow.ScreenerFlowModule
import screenerflow.ScreenerFlowPresenter
import screenerflow.ScreenerFlowView
import screener.Cancelled
import screener.Completed
import result.Finished
import injection.Injector
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import res.Ids
import res.NavGraphs
import activitybase.BaseActivity
import databinding.ScreenerFlowBinding
import interaction.Interaction
import interaction.InteractionEvent
import interaction.InteractionHost
import app.AppComponent

internal class ScreenerFlowActivity :
    BaseActivity<ScreenerFlowComponent>(),
    ScreenerFlowView,
    InteractionHost,
    Interaction {

    @Inject
    lateinit var presenter: ScreenerFlowPresenter

    override val component: ScreenerFlowComponent
        get() {
            // Each read builds a new component from a fork of the app component and injects this
            // activity again. As a result, presenter stays uninitialized until something reads
            // component.
            val component = DaggerScreenerFlowComponent.builder()
                .appComponent(Injector.get<AppComponent>(this).fork())
                .module(ScreenerFlowModule(this))
                .build()
            component.inject(this)
            return component
        }

    /**
     * Looked up on every access, so it only works once the layout holding screenerFlowNavHost has
     * been set as the content.
     */
    private val navController
        get() = Navigation.findNavController(this, Ids.screenerFlowNavHost)

    /**
     * Nothing is emitted from this host. It only receives events through eventSink.
     */
    override val eventFlow: Flow<Any> = emptyFlow()
    override val eventSink: Interaction
        get() = this

    override fun handleEvent(event: InteractionEvent) {
        when (event) {
            Cancelled -> {
                // Result code reported when the screener was cancelled
                setResult(-2)
                finish()
            }

            Completed, Finished -> {
                setResult(Activity.RESULT_OK)
                finish()
            }

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws when the activity was started without the extra. Use createIntent so the
        // extra is always present.
        presenter.start(intent.getParcelableExtra<ClickSource>(EXTRA_SOURCE)!!)
    }

    override fun navigateTo(startDestination: Int, args: Bundle) {
        // A fresh graph is inflated on each call. Its start destination is changed before
        // setGraph, because the start is chosen when the graph is set. Each call replaces whatever
        // graph is currently shown.
        val navGraph = navController.navInflater.inflate(NavGraphs.screenerFlow)

        navGraph.setStartDestination(startDestination)

        navController.setGraph(navGraph, args)
    }

    override fun createRootView(): View {
        val binding = ScreenerFlowBinding.inflate(layoutInflater)
        return binding.root
    }

    companion object {
        private const val EXTRA_SOURCE = "extra_source"

        /**
         * The only builder of the intent that onCreate reads. The source is stored under
         * EXTRA_SOURCE as a Parcelable.
         */
        fun createIntent(context: Context, source: ClickSource): Intent =
            Intent(context, ScreenerFlowActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
    }
}
