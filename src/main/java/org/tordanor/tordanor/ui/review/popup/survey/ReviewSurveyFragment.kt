/*
 * Shows up to four survey answers and reports the tapped one to the presenter. onViewCreated tells
 * the presenter the view is ready. showAnswers puts each answer's text on a button and wires that
 * button to forward its own SurveyAnswer to onAnswerSelected. inject builds a
 * ReviewSurveyComponent with a listener from the nearest implementing parent fragment or the
 * activity.
 */
package org.tordanor.tordanor.ui.review.popup.survey

import reviewsurvey.ReviewSurveyListener
import reviewsurvey.ReviewSurveyModule
import reviewsurvey.ReviewSurveyPresenter
import reviewsurvey.ReviewSurveyView
import reviewsurvey.SurveyAnswer
import injection.Injector
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.ReviewSurveyBinding
import base.BaseFragment2
import di.AppComponent
import javax.inject.Inject

class ReviewSurveyFragment : BaseFragment2(), ReviewSurveyView {

    @Inject
    lateinit var presenter: ReviewSurveyPresenter

    private var _binding: ReviewSurveyBinding? = null
    private val binding: ReviewSurveyBinding
        get() = checkNotNull(_binding)

    private fun onAnswerClicked(answer: SurveyAnswer, view: View) {
        presenter.onAnswerSelected(answer)
    }

    override fun inject() {
        val appComponent = Injector.component<AppComponent>(this).reviewDependencies()

        // Look for the listener up the parent fragment chain, then in the activity
        var parent = parentFragment
        while (parent != null && parent !is ReviewSurveyListener) {
            parent = parent.parentFragment
        }
        val interaction = (parent as? ReviewSurveyListener)
            ?: (requireActivity() as? ReviewSurveyListener)
            ?: throw IllegalStateException("No interaction " + ReviewSurveyListener::class.simpleName + " found in parent fragments or parent activity")

        ReviewSurveyComponent
            .builder()
            .appComponent(appComponent)
            .module(ReviewSurveyModule(this, interaction))
            .build()
            .inject(this)
    }

    /**
     * Reads binding, so it must only be called while the view exists.
     */
    override fun showAnswers(answers: List<SurveyAnswer>) {
        val views = listOf(
            binding.firstAnswer,
            binding.secondAnswer,
            binding.thirdAnswer,
            binding.fourthAnswer
        )

        // zip pairs answers with buttons in order and stops at the shorter list. Three answers
        // fill the first three buttons and leave fourthAnswer untouched, while a fifth answer
        // would be dropped.
        val buttons = answers.zip(views)

        for ((answer, button)  in buttons) {
            button.text = answer.text
            // The lambda captures this pair's answer, so each button reports the answer whose text
            // it shows. Calling showAnswers again replaces the listeners on the buttons it
            // reaches.
            button.setOnClickListener { v ->  onAnswerClicked(answer, v) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReviewSurveyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Signals the presenter only after super.onViewCreated and after the binding exists, so
        // anything it calls back into can use the views.
        presenter.onViewReady()
    }

    companion object
}
