/*
 * Shows ParentGateFragment and returns a code as this activity's result. The activity is its own
 * InteractionHost and Interaction, so the fragment's upward lookup resolves to it. A CodeEvent
 * passed to onEvent sets RESULT_OK with that code and finishes. Back presses go through a
 * registered callback that can override the transition animation, then removes itself and
 * dispatches again so that default back handling runs.
 */
package org.tordanor.tordanor.commonuidata.ui.parentlock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import anim.Animations
import baseactivity.BaseActivity
import databinding.ParentLockBinding
import events.CodeEvent
import eventstream.EventStream
import eventstream.EventStreams
import ids.Ids
import interaction.Interaction
import interaction.InteractionEvent
import interaction.InteractionHost
import org.tordanor.tordanor.commonuidata.ui.parentgate.ParentGateFragment

class ParentLockActivity : BaseActivity<Unit>(), InteractionHost, Interaction {

    private var overrideBackAnimation = false

    /**
     * Points at this activity, which provideInteraction hands to the fragment.
     */
    private val interaction: Interaction = this

    private val eventFlow: EventStream<Any> = EventStreams.create()

    override fun events(): EventStream<Any> = eventFlow

    /**
     * Any event other than CodeEvent is ignored.
     */
    override fun onEvent(event: InteractionEvent) {
        when (event) {
            is CodeEvent -> finishWithCode(event.code())
        }
    }

    private fun handleBackPressed(callback: OnBackPressedCallback) {
        if (overrideBackAnimation) {
            overridePendingTransition(Animations.enterAnimation, Animations.exitAnimation)
        }

        // The callback is removed before re-dispatching; otherwise the dispatcher would call this
        // same callback again and recurse.
        callback.remove()
        onBackPressedDispatcher.onBackPressed()
    }

    private fun finishWithCode(code: Int) {
        setResult(RESULT_OK, Intent().apply { putExtra(RESULT_CODE, code) })
        finish()
    }

    override fun createContentView(): View =
        ParentLockBinding.inflate(layoutInflater).root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback(this) {
            handleBackPressed(this)
        }

        // The flag is read on every creation, including recreation, because it is not saved in
        // instance state.
        overrideBackAnimation = intent.getBooleanExtra(EXTRA_OVERRIDE_BACK_ANIMATION, false)

        // This runs only on first creation; after recreation the fragment manager restores the
        // existing gate, and adding another would stack a second one.
        if (savedInstanceState == null) {
            // The code defaults to 0 when the intent lacks the extra.
            val code = intent.getIntExtra(RESULT_CODE, 0)

            supportFragmentManager.beginTransaction()
                .add(
                    Ids.fragmentContainer,
                    ParentGateFragment.newInstance(code),
                    null
                )
                .commit()
        }
    }

    override fun provideInteraction(): Interaction = interaction

    companion object {
        private const val RESULT_CODE = "extra_code"

        private const val EXTRA_OVERRIDE_BACK_ANIMATION = "override_back_animation"

        fun createIntent(context: Context, code: Int, overrideBackAnimation: Boolean = false): Intent =
            Intent(context, ParentLockActivity::class.java)
                .putExtra(RESULT_CODE, code)
                .putExtra(EXTRA_OVERRIDE_BACK_ANIMATION, overrideBackAnimation)

        /**
         * The result is 0 when data is null or lacks the extra, which a caller cannot tell apart
         * from a real code of 0.
         */
        fun getResultCode(data: Intent?): Int =
            data?.getIntExtra(RESULT_CODE, 0) ?: 0
    }
}
