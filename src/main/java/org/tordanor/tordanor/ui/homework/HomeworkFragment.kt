/*
 * Hosts the homework flow. createArguments builds one bundle holding the session and package ids
 * plus the child's exercise arguments. injectDependencies reads the two ids back from that bundle,
 * and onViewCreated passes the same bundle to a single HomeworkChildFragment. The fragment answers
 * the provide calls with its injected listeners and analytics, and forwards interaction lookups to
 * the nearest InteractionHost above it.
 */
package org.tordanor.tordanor.ui.homework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.add
import androidx.fragment.app.commit
import autoplay.Analytics
import autoplay.ExerciseId
import autoplay.HomeworkChildFragment
import autoplay.HomeworkView
import base.BaseFragment2
import databinding.FragmentHomeworkBinding
import di.AppComponent
import guesswhat.GuessWhatConfig
import injection.Injector
import interaction.Interaction
import interaction.InteractionHost
import listeners.ExerciseListener
import listeners.SessionListener
import playmode.Mode
import repeat.RepeatConfig
import resources.R

class HomeworkFragment : BaseFragment2(), HomeworkView, InteractionHost {

    companion object {
        private const val EXTRA_SESSION_ID = "sessionId"
        private const val EXTRA_PACKAGE_ID = "packageId"

        /**
         * Arguments for this fragment must come from here, because injectDependencies requires
         * both id strings to be present.
         */
        fun createArguments(
            sessionId: String,
            packageId: String,
            exerciseIds: List<ExerciseId>,
            repeatConfig: RepeatConfig,
            guessWhatConfig: GuessWhatConfig,
        ): Bundle {
            val arguments = bundleOf(
                EXTRA_SESSION_ID to sessionId,
                EXTRA_PACKAGE_ID to packageId,
            )
            val childArguments = HomeworkChildFragment.createArguments(
                packageId,
                exerciseIds,
                repeatConfig,
                guessWhatConfig,
                Mode.HOMEWORK,
            )
            // putAll copies the two id entries into the child's bundle and replaces any values
            // already stored under the same keys, so one bundle serves both fragments.
            childArguments.putAll(arguments)
            return childArguments
        }
    }

    /**
     * These three fields are set by inject(this); reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var exerciseListener: ExerciseListener
    lateinit var sessionListener: SessionListener
    lateinit var analytics: Analytics

    override fun provideExerciseListener(): ExerciseListener {
        return exerciseListener
    }

    override fun provideSessionListener(): SessionListener {
        return sessionListener
    }

    override fun provideAnalytics(): Analytics {
        return analytics
    }

    override fun injectDependencies() {
        DaggerHomeworkComponent.builder()
            .appComponent((Injector.get(this) as AppComponent).component())
            .module(
                RedeemPresenter(
                    sessionId = requireArguments().getString(EXTRA_SESSION_ID)!!,
                    packageId = requireArguments().getString(EXTRA_PACKAGE_ID)!!,
                )
            )
            .build()
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FragmentHomeworkBinding.inflate(inflater, container, false).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the fragment manager restores the tagged child by itself, so the tag
        // check keeps a second copy from being added.
        if (childFragmentManager.findFragmentByTag("autoplay_child") == null) {
            childFragmentManager.commit {
                add<HomeworkChildFragment>(
                    containerViewId = R.id.laychild_content,
                    tag = "autoplay_child",
                    args = arguments,
                )
            }
        }
    }

    override fun findInteractionListener(): Interaction {
        // Walk up the parent fragments, then fall back to the activity
        var fragment: Fragment? = parentFragment
        // The walk starts at parentFragment rather than this because this fragment is itself an
        // InteractionHost, and starting here would make it call itself forever.
        while (fragment != null && fragment !is InteractionHost) {
            fragment = fragment.parentFragment
        }
        // With no host among the parents or in the activity, the lookup fails at once with
        // IllegalStateException instead of returning null.
        val host = fragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " +
                        "${InteractionHost::class.simpleName} found in parent " +
                        "fragments or parent activity"
            )
        return host.findInteractionListener()
    }
}
