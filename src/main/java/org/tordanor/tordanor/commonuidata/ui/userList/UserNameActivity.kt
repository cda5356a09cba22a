/*
 * Hosts a navigation-graph flow for creating or editing a user name. The launch extras are read in
 * createComponent to build the UserNameModule, which injects the navigation resolver, the delegate
 * and the config. onCreate gives the NavHostFragment's controller to the delegate and sets the
 * graph at the resolver's start destination. After that, interaction events, including
 * FaceCaptured from the capture callback, go to handleEvent. handleEvent lets the resolver turn
 * each event into destinations that the delegate navigates to. Every destination change reads its
 * arguments to fade the progress bar and back button and to update the progress value.
 */
package org.tordanor.tordanor.commonuidata.ui.userList

import capture.CaptureListener
import capture.FaceCaptured
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.NavHostFragment
import events.EventStream
import events.EventStreams
import resources.R
import databinding.UserNameBinding
import users.UserNameModule
import users.UserNameComponent
import users.UserNameView
import host.InteractionHost
import base.BaseActivity
import injection.Injector
import config.CommonUiDataConfig
import config.StringsProvider
import navigation.NavigationDelegate
import navigation.NavigationResolver
import interaction.Interaction
import interaction.InteractionEvent
import interaction.InteractionProvider
import javax.inject.Inject

class UserNameActivity : BaseActivity<UserNameComponent>(), CaptureListener, InteractionHost, InteractionProvider, Interaction, UserNameView {

    companion object Launcher {
        /**
         * These extra keys must match the ones read by createNewUser and createComponent.
         */
        fun createIntent(context: Context, createNewUser: Boolean, userIdentifier: String?, showBack: Boolean): Intent = Intent(context, UserNameActivity::class.java).apply {
            putExtra("user_identifier", userIdentifier)
            putExtra("create_new_user", createNewUser)
            putExtra("show_back", showBack)
        }
    }

    @Inject
    lateinit var navigationResolver: NavigationResolver

    @Inject
    lateinit var navigationDelegate: NavigationDelegate

    @Inject
    lateinit var commonUiDataConfig: CommonUiDataConfig

    private lateinit var binding: UserNameBinding

    private val eventStream: EventStream<Any> = EventStreams.create()

    /**
     * Read lazily from the launch intent; a missing extra counts as creating a new user.
     */
    private val createNewUser: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("create_new_user", true)
    }

    override fun bindLifecycle(lifecycle: Lifecycle) {
    }

    /**
     * A missing identifier becomes an empty string and a missing show_back becomes false before
     * either reaches the module. The activity is injected as the component is built.
     */
    override fun createComponent(): UserNameComponent = DaggerUserNameComponent.builder()
        .stringsModule(Injector.get<StringsProvider>(this).provide())
        .module(
            UserNameModule(createNewUser, intent.getStringExtra("user_identifier") ?: "", intent.getBooleanExtra("show_back", false), this)
        )
        .build()
        .also { it.inject(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The back button's visibility comes from the injected config, not from the show_back
        // extra. The progress bar starts visible only when the config enables back and a new user
        // is being created.
        val showBack = commonUiDataConfig.showBackButton()

        binding.backButton.setVisibility(if (showBack) View.VISIBLE else View.GONE)
        binding.progress.setVisibility(if (commonUiDataConfig.showBackButton() && createNewUser) View.VISIBLE else View.GONE)

        binding.backButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onBackPressedDispatcher.onBackPressed()
        }

        // The cast throws if the fragment is missing or is not a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        // The delegate receives a supplier of this controller rather than the controller itself;
        // the supplier is assigned before setGraph is called.
        navigationDelegate.navController = { navController }
        navigationDelegate.setGraph(R.navigation.user_name_graph, navigationResolver.startDestination())

        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            val shouldShowProgress = arguments?.getBoolean("hide_progress_controls") != true

            animateVisibility(binding.progress, shouldShowProgress)
            animateVisibility(binding.backButton, shouldShowProgress)

            if (shouldShowProgress) {
                // nav_progress defaults to 0, so a destination without arguments animates the
                // progress to 0.
                val newProgress = arguments?.getFloat("nav_progress", 0.0f) ?: 0.0f

                binding.progress.animateProgress(newProgress)
            }
        }
    }

    private fun animateVisibility(view: View, show: Boolean) {
        // Only alpha is animated, over 100 ms; the view's visibility is not changed, so a faded
        // view keeps its place in the layout.
        view.animate().setDuration(100).alpha(if (show) 1.0f else 0.0f).start()
    }

    /**
     * The faceCaptured flag is ignored; every callback sends FaceCaptured through the same
     * navigation path.
     */
    override fun onFaceCaptured(faceCaptured: Boolean) {
        handleEvent(FaceCaptured)
    }

    override fun createContentView(): View {
        binding = UserNameBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun events(): EventStream<Any> =  eventStream

    override fun interaction(): Interaction = this

    /**
     * The resolver may return several destinations, which are navigated in order; an empty result
     * leads to no navigation.
     */
    override fun handleEvent(event: InteractionEvent) {
        navigationResolver.resolve(event).forEach {
            navigationDelegate.navigate(it)
        }
    }

    override fun onComplete() {
        finish()
    }

}
