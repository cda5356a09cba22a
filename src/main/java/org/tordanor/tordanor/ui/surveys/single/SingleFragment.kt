/*
 * Shows one model's surveys in a recycler list and serves as the view of an injected presenter.
 * Injection builds the presenter with an interaction that holds this fragment and the nearest
 * survey host. onCreate asks the presenter to load the model whose ID newArguments stored, and
 * onViewCreated attaches the adapter before starting the presenter. Lists pushed back through
 * showSurveys go to the adapter, so binding and adapter exist only between onViewCreated and
 * onDestroyView.
 */
package org.tordanor.tordanor.ui.surveys.single

import survey.SurveyAdapter
import survey.SurveyInteraction
import survey.SurveyItem
import survey.SurveyPresenter
import survey.SurveyView
import surveyhost.SurveyHost
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import extensions.expandTouchTargets
import touch.TouchTarget
import databinding.SingleSurveyBinding
import base.BaseFragment2
import di.AppComponent
import injection.Injector
import javax.inject.Inject

/**
 * Fragment to display the surveys in a plain list.
 */
class SingleFragment : BaseFragment2(), SurveyView {
    /**
     * The [SurveyPresenter] instance used to handle business logic.
     */
    @Inject
    lateinit var presenter: SurveyPresenter

    /**
     * Backing field set in onCreateView and cleared in onDestroyView; the getter below throws a
     * NullPointerException if used outside the view's lifetime.
     */
    private var _binding: SingleSurveyBinding? = null
    private val binding get() = _binding!!

    /**
     * Like the binding, this exists only while the view does, so showSurveys throws if called
     * before onViewCreated or after onDestroyView.
     */
    private var _adapter: SurveyAdapter? = null
    private val adapter get() = _adapter!!

    override fun injectDependencies() {
        DaggerSingleComponent.builder()
            .appComponent((Injector.get(this) as AppComponent).component())
            .interaction(
                SurveyInteraction(
                    this,
                    findInteractionHost<SurveyHost>(),
                )
            )
            .build()
            .inject(this)
    }

    // Looks up the interaction in the parent fragments first, then in the hosting activity.
    private inline fun <reified T : Any> findInteractionHost(): T {
        // Walks up from the direct parent, so the nearest match wins: with parents A (not a T) and
        // then B (a T), B is returned and the activity is never checked.
        var fragment = parentFragment
        while (fragment != null) {
            if (fragment is T) return fragment
            fragment = fragment.parentFragment
        }
        return requireActivity() as? T
            ?: throw IllegalStateException(
                "No interaction ${T::class.simpleName} found in parent fragments or parent activity"
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if no arguments were set, and a missing ID key reads as 0.
        presenter.load(
            id = requireArguments().getInt(EXTRA_MODEL_ID),
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SingleSurveyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Both are dropped before super so neither outlives the destroyed view hierarchy.
        _adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.expandTouchTargets(
            TouchTarget(binding.recyclerView)
        )

        // Built here rather than in the constructor because it needs the injected presenter and a
        // context.
        _adapter = SurveyAdapter(
            context = requireContext(),
            presenter = presenter,
        )
        binding.recyclerView.adapter = adapter

        // Started after the adapter is attached, so a showSurveys call from this point on finds it
        // set.
        presenter.start()
    }

    override fun showSurveys(surveys: List<SurveyItem>) {
        adapter.submit(surveys)
    }

    companion object {
        private const val EXTRA_MODEL_ID = "extra_model_id"

        /**
         * Create new arguments for this fragment.
         *
         * @param id The ID of the model to load.
         * @return The new arguments.
         */
        fun newArguments(
            id: Int,
        ) = bundleOf(
            EXTRA_MODEL_ID to id,
        )
    }
}
