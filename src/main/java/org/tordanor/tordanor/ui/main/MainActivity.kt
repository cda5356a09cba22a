/*
 * Runs the app's main screen. It builds the dependency component, inflates the layout, adds the
 * root fragment, wires a MainNavigation wrapper to the navigation graph and forwards lifecycle
 * callbacks to MainPresenter. UI events arrive through onEvent. handleEvent deals with some of
 * them here (screener, reminders, game results), and NavResolver turns the rest into NavCommands.
 * Each command is both emitted to a shared flow and carried out on navigation. Several
 * MutableSharedFlows publish activity events, inventory updates, nav commands, visibility changes
 * and reward progress to collaborators. Screen orientation is chosen from the current destination,
 * both in the destination listener and in setRequestedOrientation.
 */
package org.tordanor.tordanor.ui.main

import activityevent.ActivityEvent
import activityevent.ActivityEventSource
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.E_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.unity3d.player.UnityPlayer
import databinding.ActivityMainBinding
import deeplink.DeeplinkDestination
import deeplink.DeeplinkInterceptor
import di.AppComponentProvider
import dialog.DialogInteraction
import facecapture.FaceCaptureListener
import foreground.ForegroundListener
import foreground.ForegroundManager
import games.GameType
import grid.GridHost
import guesswhat.GuessWhatAnalytics
import guesswhat.GuessWhatAnalyticsProvider
import guesswhat.GuessWhatResultEvent
import injection.Injector
import interaction.InteractionHost
import interaction.InteractionListener
import interaction.InteractionProvider
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import loading.LoadingDialog
import logging.Logger
import mainscreen.HomeEvent
import mainscreen.MainComponent
import mainscreen.MainHost
import mainscreen.MainLifecycleObserver
import mainscreen.MainModule
import mainscreen.MainPresenter
import mainscreen.MainView
import mainscreen.NavResolver
import menu.MenuScreenerClickEvent
import minigame.MinigameHost
import navcommand.NavCommand
import navcommand.defaultNavOptions
import navvisibility.HideNavigationEvent
import navvisibility.NavigationVisibilityEvent
import navvisibility.NavigationVisibilityListener
import navvisibility.NavigationVisibilitySource
import navvisibility.ShowNavigationEvent
import org.tordanor.tordanor.commonuidata.ui.parentlock.ParentLockActivity
import org.tordanor.tordanor.commonuidata.ui.reminder.RemindersActivity
import org.tordanor.tordanor.commonuidata.ui.userList.UserListActivity
import org.tordanor.tordanor.manager.billing.BillingManager
import org.tordanor.tordanor.manager.billing.BillingProvider
import org.tordanor.tordanor.manager.review.ReviewManager
import org.tordanor.tordanor.models.UserReward
import org.tordanor.tordanor.ui.apisub.ApiSubscriptionActivity
import org.tordanor.tordanor.ui.minigame.activity.MinigameActivity
import org.tordanor.tordanor.ui.screener.v2.ScreenerFlowActivity
import personalise.PersonaliseScreenerClickEvent
import reminders.ReminderNavigator
import reminders.RemindersEditClickEvent
import reminders.RemindersHost
import reminders.RemindersListClickEvent
import repeat.RepeatAnalytics
import repeat.RepeatAnalyticsProvider
import repeat.RepeatResultEvent
import resources.R
import rewards.UserRewardProgress
import root.RootFragment
import screener.ClickSource
import subscription.ApiSubscriptionHost
import tracking.EventTracker
import uievents.UiEvent
import uievents.UiEventDispatcher
import uievents.UiEventHandler
import unity.UnityBridge
import users.UserListHost
import androidx.navigation.NavController
import io.reactivex.rxjava3.core.Observable

class MainActivity : BaseActivity<MainComponent>(), MainView, ActivityEventSource, ForegroundListener, RemindersHost,
    ReminderNavigator, UserListHost, GridHost, FaceCaptureListener, ApiSubscriptionHost, InteractionHost, DialogInteraction, MinigameHost,
    UiEventHandler, BillingProvider, NavigationVisibilityListener,
    NavigationVisibilitySource, RepeatAnalyticsProvider, GuessWhatAnalyticsProvider, InteractionProvider, MainHost {

    companion object {
        /**
         * The destination is stored under extra_deeplink_destination. onCreate reads it only when
         * the activity is first created, and a null destination is simply skipped there.
         */
        fun createIntent(context: Context, deeplinkDestination: DeeplinkDestination? = null): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("extra_deeplink_destination", deeplinkDestination)
            return intent
        }

        /**
         * NEW_TASK allows the call from a non-activity context. CLEAR_TOP removes any activities
         * above an existing MainActivity, so that instance comes to the front.
         */
        fun startClearTask(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    @Inject
    lateinit var presenter: MainPresenter

    /**
     * Assigned in onCreate after presenter.onCreate. The back callback, the listeners and every
     * navigation method depend on it, so none of them may run before then.
     */
    lateinit var navigation: MainNavigation
    private lateinit var binding: ActivityMainBinding
    /**
     * Holds the pending showLoading job. Each call cancels it, so only the latest show or hide
     * request takes effect.
     */
    private var delayedJob: Job? = null
    /**
     * The loading dialog currently on screen, or null when none is shown.
     */
    private var loadingDialog: LoadingDialog? = null
    @Inject
    lateinit var billing: BillingManager

    @Inject
    lateinit var reviewManager: ReviewManager

    /**
     * Like the other flows below without replay, these emits suspend until current collectors
     * receive the value. If nothing is collecting at emit time, the value is lost.
     */
    private val _inventoryUpdates = MutableSharedFlow<Unit>()
    private val inventoryFlow: Flow<Unit> = _inventoryUpdates
    private val _activityEvents = MutableSharedFlow<ActivityEvent>()
    private val lifecycleEventFlow: Flow<ActivityEvent> = _activityEvents
    private val _navCommands = MutableSharedFlow<NavCommand>()
    private val navigationRequestFlow: Flow<NavCommand> = _navCommands
    private val _navigationVisibilityEvents = MutableSharedFlow<NavigationVisibilityEvent>()
    private val navigationEventFlow: Flow<NavigationVisibilityEvent> = _navigationVisibilityEvents

    /**
     * Used to defer orientation updates. removeCallbacksAndMessages(null) drops every pending
     * post, so only the most recently queued update can run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Receives next identifiers from completed GuessWhat results. identifiers() hands it out as an
     * Observable.
     */
    private val identifierSubject: cb.a_2<String> = cb.a_2.N()

    @Inject lateinit var foregroundManager: ForegroundManager
    @Inject lateinit var mainLifecycleObserver: MainLifecycleObserver

    @Inject lateinit var eventTracker: EventTracker
    @Inject lateinit var navResolver: NavResolver
    @Inject lateinit var deeplinkInterceptor: DeeplinkInterceptor
    @Inject lateinit var defaultGuessWhatAnalytics: GuessWhatAnalytics
    @Inject lateinit var defaultRepeatAnalytics: RepeatAnalytics
    lateinit var mUnityPlayer: UnityPlayer

    /**
     * replay = 1 keeps the latest reward progress, so a collector that subscribes late still
     * receives it.
     */
    private val _userRewards = MutableSharedFlow<UserRewardProgress>(replay = 1)
    private val userRewardFlow: Flow<UserRewardProgress> = _userRewards.asSharedFlow()

    /**
     * Results come back to onIntentResult, which maps the returned extra_code to an action.
     */
    private val reminderLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::onIntentResult
    )

    private val minigameLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::onMinigameResult
    )

    private val navListener =
        NavController.OnDestinationChangedListener { _, destination, _ ->
            presenter.onDestinationChanged(destination)
            // Clears any orientation update queued by an earlier destination change. After rapid
            // changes, only the last one is applied.
            mainHandler.removeCallbacksAndMessages(null)
            // Apply the orientation of the new destination once the change has settled
            mainHandler.post {
                // Reads the destination again when the post runs instead of using the listener's
                // argument, so the destination current at that moment is used.
                val current = navigation.currentDestination()
                if (current != null) {
                    val destId = current.id
                    if (!MainNavigation.keepOrientationDestinations.contains(destId)) {
                        // Assigning this goes through the overridden setRequestedOrientation. That
                        // method recomputes the orientation from the current destination, so the
                        // value here is only a request.
                        requestedOrientation = if (!MainNavigation.landscapeDestinations.contains(destId)) {
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                    }
                }
            }
        }

    /**
     * The result code is not checked, and a result without data is ignored. A missing extra_code
     * defaults to 0, which onCodeSelected treats as the home event.
     */
    private fun onIntentResult(result: ActivityResult) {
        val data = result.data
        if (data != null) {
            onCodeSelected(data.getIntExtra("extra_code", 0))
        }
    }

    private fun onMinigameResult(result: ActivityResult) {
        // Only OK results that carry a non-null identifier reach the presenter.
        if (Injector.isResultOk(result)) {
            val identifier = MinigameActivity.getIdentifier(result.data)
            if (identifier != null) {
                presenter.onMinigameResult(identifier)
            }
        }
    }

    private fun showScreener(clickSource: ClickSource) {
        navigation.startActivity(ScreenerFlowActivity.createIntent(this, clickSource))
    }

    private fun dispatchNavigationEvent(event: UiEvent) {
        // handleEvent returns null for events it fully handles, which stops them here. Any other
        // event is resolved into zero or more NavCommands.
        handleEvent(event)?.let { event ->
            navResolver.resolve(event).forEach { event ->
                Logger.d("Navigate: $event")

                // The emit runs in a coroutine, so collectors may see the command after the
                // navigate call below has already happened.
                lifecycleScope.launch {
                    _navCommands.emit(event)
                }

                // A Destination without its own navOptions falls back to defaultNavOptions(). Back
                // simply navigates up.
                when (event) {
                    is NavCommand.Destination -> navigation.navigate(
                        event.destinationId,
                        event.args,
                        event.navOptions ?: defaultNavOptions()
                    )

                    is NavCommand.Route -> navigation.navigateRoute(
                        event.route,
                        event.options
                    )

                    is NavCommand.Back -> navigation.navigateUp()
                }
            }
        }
    }

    /**
     * Returning the event lets dispatchNavigationEvent go on to resolve navigation for it.
     * Returning null means the event is consumed.
     */
    private fun handleEvent(event: UiEvent): UiEvent? = when (event) {
        is RepeatResultEvent -> {
            // Only completed games are reported to the presenter. Incomplete results still pass
            // through for navigation.
            if (event.completed) {
                presenter.onGameFinished(event.gameId, event.result)
            }
            event
        }

        is GuessWhatResultEvent -> {
            if (event.completed) {
                presenter.onGameFinished(event.gameId, event.result)
                val showError = event.nextIdentifier
                // When the result names a next identifier, it goes both to the presenter and to
                // identifierSubject for identifiers() subscribers.
                if (showError != null) {
                    presenter.onIdentifierReceived(showError)
                    identifierSubject.onNext(showError)
                }
            }
            event
        }

        is MenuScreenerClickEvent -> {
            showScreener(ClickSource.MENU)
            null
        }

        is PersonaliseScreenerClickEvent -> {
            showScreener(ClickSource.PERSONALISE_DIALOG)
            null
        }

        is RemindersEditClickEvent -> {
            // initialPage 2 opens the edit view, while the list event below uses page 1. Both
            // results return through onIntentResult.
            reminderLauncher.launch(
                ParentLockActivity.createIntent(
                    context = this@MainActivity,
                    initialPage = 2
                )
            )
            null
        }

        is RemindersListClickEvent -> {
            reminderLauncher.launch(
                ParentLockActivity.createIntent(
                    context = this@MainActivity,
                    initialPage = 1
                )
            )
            null
        }
        else -> event
    }

    override fun createComponent(): MainComponent {
        // Builds the Dagger component on top of the app component and injects the @Inject fields.
        // The provider cast throws if it is not an AppComponentProvider. MainModule receives this
        // activity twice, once for each of the two parameters it is passed as.
        return DaggerMainComponent.builder()
            .appComponent((Injector.componentProvider(this) as AppComponentProvider).appComponent())
            .mainModule(MainModule(this, this, lifecycleScope, lifecycle))
            .build()
            .apply {
                inject(this@MainActivity)
            }
    }

    override fun onEvent(event: UiEvent) {
        dispatchNavigationEvent(event)
    }

    override fun onEvent(event: NavigationVisibilityEvent) {
        // The view change is made before emitting, so collectors are notified after the bottom
        // navigation is hidden or shown. Other event types are only emitted.
        lifecycleScope.launch {
            if (event is HideNavigationEvent) {
                binding.navigation.visibility = View.GONE
            } else if (event is ShowNavigationEvent) {
                binding.navigation.visibility = View.VISIBLE
            }
            _navigationVisibilityEvents.emit(event)
        }
    }

    override fun onFaceCaptureFinished(faceCaptured: Boolean) {
        navigation.navigateUp()
    }

    override fun openUserList() {
        navigation.startActivity(UserListActivity.createIntent(this))
    }

    override fun showUserReward(userReward: UserReward?) {
        // A null reward becomes progress with an empty id and zeros, so collectors always receive
        // a value.
        val reward = userReward?.let {
            UserRewardProgress(
                id = it.id,
                completionPercent = it.completionPercent,
                lastProgress = it.progressSeenValue
            )
        } ?: UserRewardProgress("", 0f, 0f)

        lifecycleScope.launch {
            _userRewards.emit(reward)
        }
    }

    override fun onForegroundChanged(inForeground: Boolean) {
        presenter.onForegroundChanged(inForeground)
    }

    override fun provideBilling(): BillingManager {
        return billing
    }

    override fun getRequestedOrientation(): Int {
        // While Unity is running, this always reports landscape, whatever the underlying setting
        // is.
        return if (UnityBridge.isRunning()) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else super.getRequestedOrientation()
    }

    override fun onCloseRequested() {
        navigation.navigateUp()
    }

    override fun onCodeSelected(code: Int) {
        // 0 sends the home event, 1 opens the screener from the section source and 2 opens the
        // user list. Any other code is ignored.
        when (code) {
            0 -> {
                presenter.onEvent(HomeEvent)
            }
            1 -> {
                showScreener(ClickSource.SECTION)
            }
            2 -> {
                openUserList()
            }
        }
    }

    override fun restartApp() {
        // Finishes this instance and then starts a fresh MainActivity without a deeplink.
        finish()
        TaskStackBuilder.create(this)
            .addNextIntent(createIntent(this))
            .startActivities()
    }

    override fun observeLifecycle(lifecycle: Lifecycle) {
        // no-op
    }

    override fun notifyInventoryUpdated() {
        lifecycleScope.launch {
            _inventoryUpdates.emit(Unit)
        }
    }

    override fun activityEvents(): Flow<ActivityEvent> = lifecycleEventFlow
    override fun inventoryUpdates(): Flow<Unit> = inventoryFlow
    /**
     * Always empty: no other events are ever published.
     */
    override fun otherEvents(): Flow<Any> = emptyFlow()
    override fun navCommands(): Flow<NavCommand> = navigationRequestFlow
    override fun navigationVisibilityEvents(): Flow<NavigationVisibilityEvent> = navigationEventFlow

    override fun userRewards(): Flow<UserRewardProgress> = userRewardFlow

    override fun onRetryClicked() {
        presenter.retry()
    }

    override fun openApiSubscription() {
        navigation.startActivity(ApiSubscriptionActivity.createIntent(this))
    }

    override fun eventDispatcher(): UiEventDispatcher {
        return presenter
    }

    override fun identifiers(): Observable<String> = identifierSubject

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies to what is created there.
        setTheme(R.style.Theme_Tordanor_Launch)
        super.onCreate(savedInstanceState)

        // On first creation only, the root fragment is added and the deeplink is consumed. On
        // recreation, the fragment manager restores the fragment and the deeplink is not applied
        // again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.root_container, RootFragment())
                .commit()
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<DeeplinkDestination>("extra_deeplink_destination")?.let { deeplinkDestination ->
                deeplinkInterceptor.intercept(deeplinkDestination)
            }
        }

        presenter.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback(this) {
            // The presenter is told about every back press before the default handling happens.
            presenter.onBackPressed(navigation.currentDestination())
            // On Q and later, when this is the task root and the back stack is empty, the activity
            // finishes with its transition instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isTaskRoot && navigation.backStack().isEmpty()) {
                finishAfterTransition()
            } else {
                // Disabling this callback before re-dispatching hands the press to the next
                // callback or the default behaviour. Without it, the dispatch would re-enter this
                // callback; the callback is enabled again afterwards.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }

        navigation = MainNavigation(this)
        navigation.apply {
            // The listener is registered before the graph is set.
            addOnDestinationChangedListener(navListener)
            setGraph(R.navigation.nav_host_fragment, navResolver.startDestination())
            navResolver.setCurrentDestinationProvider {
                navigation.currentDestination()
            }
            // When navigation reports an intent, queued orientation updates are dropped.
            setOnIntentListener {
                mainHandler.removeCallbacksAndMessages(null)
            }
        }

        // Paired with removeListener in onDestroy.
        foregroundManager.addListener(this)

        presenter.onPostCreate(savedInstanceState)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onEvent(ActivityEvent.ConfigurationChanged(newConfig))
    }

    override fun onLowMemory() {
        super.onLowMemory()
        onEvent(ActivityEvent.LowMemory)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        onEvent(ActivityEvent.TrimMemory(level))
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        onEvent(ActivityEvent.UserLeaveHint)
    }

    override fun onPause() {
        // The presenter runs before super.onPause, and the Pause event is sent afterwards.
        // onResume uses the reverse order, with the event first and the presenter last.
        presenter.onPause()
        super.onPause()
        onEvent(ActivityEvent.Pause)
    }

    override fun onPostResume() {
        super.onPostResume()
        onEvent(ActivityEvent.PostResume)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onEvent(ActivityEvent.PermissionsResult(requestCode, permissions, grantResults))
    }

    override fun onDestroy() {
        // Unregisters the listener and clears queued posts before the presenter is destroyed, so
        // no orientation update runs on a destroyed activity.
        navigation.removeOnDestinationChangedListener(navListener)
        mainHandler.removeCallbacksAndMessages(null)
        foregroundManager.removeListener(this)
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        onEvent(ActivityEvent.Resume)
        super.onResume()
        presenter.onResume()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent)
        onEvent(ActivityEvent.NewIntent(intent))
    }

    /**
     * The observer is called synchronously, while the flow emit is launched. The observer can
     * therefore see the event before flow collectors do.
     */
    private fun onEvent(c: ActivityEvent) {
        lifecycleScope.launch {
            _activityEvents.emit(c)
        }
        mainLifecycleObserver.onActivityEvent(c)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        onEvent(ActivityEvent.WindowFocusChanged(hasFocus))
    }

    override fun interactionListener(): InteractionListener {
        return presenter
    }

    override fun onDialogNegativeClick(dialogId: Int) {
        // Dialog id 3 is the review dialog. Negative clicks on other ids are ignored.
        when (dialogId) {
            3 -> presenter.onReviewDialogDeclined()
        }
    }

    override fun onDialogPositiveClick(dialogId: Int) {
        // Id 2 confirms the permission dialog and id 4 the consent dialog. Other ids do nothing.
        when (dialogId) {
            2 -> presenter.onPermissionDialogConfirmed()
            4 -> presenter.onConsentDialogConfirmed()
            else -> {
                // no op
            }
        }
    }

    override fun openMinigame(identifier: String, type: GameType) {
        minigameLauncher.launch(
            MinigameActivity.createIntent(this, identifier, type)
        )
    }

    override fun guessWhatAnalytics(): GuessWhatAnalytics {
        return defaultGuessWhatAnalytics
    }

    override fun repeatAnalytics(): RepeatAnalytics {
        return defaultRepeatAnalytics
    }

    override fun openReminders() {
        navigation.startActivity(
            RemindersActivity.createIntent(
                this@MainActivity,
                fromMain = true
            )
        )
    }

    /**
     * The requested value is ignored apart from logging, and the orientation is derived from
     * navigation state. For example, a Unity call asking for landscape on a destination outside
     * both sets ends up as portrait.
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        val usingUnity = UnityBridge.isRunning()
        // With no current destination, id 0 is checked against the sets like any other id.
        val destId = navigation.currentDestination()?.id ?: 0

        val finalOrientation = if (navigation.shouldKeepOrientation()) {
            // Uses super.getRequestedOrientation because this class's override reports landscape
            // whenever Unity runs, which would not be the kept value.
            super.getRequestedOrientation()
        } else if (MainNavigation.keepOrientationDestinations.contains(destId)) {
            super.getRequestedOrientation()
        } else if (MainNavigation.landscapeDestinations.contains(destId)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        Logger.d("setRequestedOrientation: $requestedOrientation -> $finalOrientation. Called from Unity: $usingUnity")

        super.setRequestedOrientation(finalOrientation)
    }

    override fun createContentView(): View {
        binding = ActivityMainBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun showLoading(show: Boolean, delay: Long) {
        // If showLoading(true, 300) is followed within 300 ms by showLoading(false, 0), the first
        // job is cancelled. The second job only dismisses any existing dialog, so no dialog
        // appears.
        delayedJob?.cancel()
        delayedJob = lifecycleScope.launch {
            delay(delay)
            E_2.d(this@MainActivity) {
                // Any existing dialog is always dismissed first, so at most one loading dialog is
                // ever shown.
                loadingDialog?.dismiss()
                loadingDialog = null
                if (show) {
                    val dialog = LoadingDialog()
                    dialog.show(supportFragmentManager, LoadingDialog::class.java.simpleName)
                    loadingDialog = dialog
                }
            }
        }
    }

}
