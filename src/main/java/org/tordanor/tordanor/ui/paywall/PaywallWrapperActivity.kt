/*
 * Hosts a paywall inside an activity. The "paywall_source" intent extra decides which model the
 * single PaywallFragment is built from, and whether custom enter and exit animations run.
 * paywallSource is filled in readIntentExtras and read later in onCreate, so the model factory
 * gets an empty source if that hook has not run first. A CLOSE event from the paywall starts
 * MainActivity in a rebuilt task and then finishes this screen.
 */
package org.tordanor.tordanor.ui.paywall

import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.commit
import baseactivity.BaseActivity
import countdown.CountdownPaywallManager
import databinding.PaywallWrapperBinding
import di.AppComponent
import di.PaywallPresenter
import injection.Injector
import interaction.Event
import interaction.Interaction
import interaction.InteractionHost
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.tordanor.tordanor.manager.billing.BillingHost
import org.tordanor.tordanor.manager.billing.BillingRepository
import org.tordanor.tordanor.manager.billing.BillingRepositoryFactory
import org.tordanor.tordanor.ui.main.MainActivity
import paywall.PaywallEvents
import paywall.PaywallModelFactory
import resources.R

class PaywallWrapperActivity : BaseActivity<PaywallPresenter>(), Interaction, InteractionHost,
    BillingHost {
    @Inject
    lateinit var paywallModelFactory: PaywallModelFactory

    @Inject
    lateinit var countdownPaywallManager: CountdownPaywallManager

    @Inject
    lateinit var billingRepositoryFactory: BillingRepositoryFactory

    private lateinit var binding: PaywallWrapperBinding

    /**
     * Set once in readIntentExtras and read again in finish, so the exit animation matches the
     * entry animation.
     */
    private var useCustomTransition: Boolean = false

    /**
     * Stays empty when the intent has no source, and that empty value goes to the model factory
     * unchanged.
     */
    private var paywallSource: String = ""

    /**
     * The activity emits no events of its own and only receives them through eventHandler.
     */
    override val eventFlow: Flow<Any> = emptyFlow()
    override val eventHandler: Interaction
        get() = this
    /**
     * Created on first access and tied to this activity's lifecycle, so injection must have
     * happened before anything reads billingManager.
     */
    override val billingManager: BillingRepository by lazy {
        billingRepositoryFactory.create(lifecycle)
    }

    /**
     * The cast fails if the injector does not return an AppComponent, and attachView links the new
     * presenter to this activity.
     */
    override fun createPresenter(): PaywallPresenter = (Injector.fromActivity(this) as AppComponent)
        .subcomponent()
        .apply { attachView(this@PaywallWrapperActivity) }

    override fun createRootView(): View = PaywallWrapperBinding.inflate(layoutInflater)
        .also { binding = it }
        .root

    /**
     * Only CLOSE is handled, and every other event is ignored.
     */
    override fun handleEvent(event: Event) {
        when (event) {
            PaywallEvents.CLOSE -> {
                openMainActivity()
                finish()
            }
        }
    }

    override fun readIntentExtras(savedInstanceState: Bundle?) {
        super.readIntentExtras(savedInstanceState)

        paywallSource = intent.getStringExtra("paywall_source").orEmpty()
        // Source "SpecialOffer" turns the custom transition on whatever the countdown state. Any
        // other source, including an empty one, turns it on only while the countdown paywall is
        // active.
        useCustomTransition = paywallSource == "SpecialOffer" || countdownPaywallManager.isActive

        if (useCustomTransition) {
            overridePendingTransition(
                R.anim.paywall_fade_enter,
                R.anim.paywall_enter
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the existing fragment, so a new one is
        // created and added only on first creation.
        if (savedInstanceState == null) {
            val paywallModel = paywallModelFactory.create(paywallSource)

            supportFragmentManager.commit {
                replace(
                    R.id.paywall_container,
                    PaywallFragment.newInstance(paywallModel)
                )
            }
        }
    }

    /**
     * The override comes right after super.finish() so that it applies to this closing transition.
     */
    override fun finish() {
        super.finish()

        if (useCustomTransition) {
            overridePendingTransition(
                R.anim.paywall_enter,
                R.anim.paywall_exit
            )
        }
    }

    /**
     * TaskStackBuilder.startActivities starts MainActivity in a new, cleared task, so the user
     * does not return to this paywall with back.
     */
    private fun openMainActivity() {
        TaskStackBuilder.create(this)
            .addNextIntent(Intent(this, MainActivity::class.java))
            .startActivities()
    }

    companion object {
        /**
         * A null source stores a null extra, which readIntentExtras turns into an empty string.
         */
        fun buildIntent(context: Context, source: String?): Intent =
            Intent(context, PaywallWrapperActivity::class.java)
                .putExtra("paywall_source", source)
    }
}
