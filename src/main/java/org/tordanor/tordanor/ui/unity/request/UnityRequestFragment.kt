/*
 * Finds a UnityRequestListener by walking up the parent fragments and falling back to the
 * activity, then reports started, paused and resumed events to it. onCreate must run first,
 * because onPause and onResume use the lateinit listener it sets.
 */
package org.tordanor.tordanor.ui.unity.request

import android.os.Bundle
import androidx.fragment.app.Fragment
import base.BaseFragment2
import events.UnityRequestListener
import events.UnityRequestPaused
import events.UnityRequestResumed
import events.UnityRequestStarted

/**
 * A [BaseFragment2] that reports its lifecycle to the nearest [UnityRequestListener]
 * found in its parent fragments or its activity
 */
internal class UnityRequestFragment : BaseFragment2() {
    private lateinit var interaction: UnityRequestListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The loop climbs one parent at a time and stops at the first listener; next becomes null
        // once the chain of parent fragments runs out.
        var parentFrag: Fragment? = parentFragment
        var next: Any? = parentFrag
        while (next != null) {
            if (next is UnityRequestListener) {
                break
            }

            parentFrag = parentFrag?.parentFragment
            next = parentFrag
        }

        // When no ancestor fragment matches, the activity is tried; if it is not a listener
        // either, error throws IllegalStateException and onCreate fails.
        interaction = (next
            ?: requireActivity() as? UnityRequestListener
                    ?: error("No interaction ${UnityRequestListener::class.simpleName} found in parent fragments or parent activity")
                ) as UnityRequestListener

        // The start event carries the fragment's arguments; requireArguments throws if none were
        // set.
        interaction.onEvent(
            UnityRequestStarted(
                requireArguments()
            )
        )
    }

    override fun onPause() {
        // The pause event is sent before super.onPause.
        interaction.onEvent(UnityRequestPaused)
        super.onPause()
    }

    override fun onResume() {
        // The resume event is sent before super.onResume.
        interaction.onEvent(UnityRequestResumed)
        super.onResume()
    }

}
