/*
 * Shows the cancellation question. onAttach resolves a QuestionInteraction, onViewCreated wires
 * one shared click listener to the five option views and reports onRetentionDismissed, and each
 * click sends a fixed answer key through onCancellationAnswer.
 */
package org.tordanor.tordanor.ui.offer.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import basefragment.BaseFragment2
import databinding.QuestionBinding
import question.QuestionInteraction
import res.R

class QuestionFragment : BaseFragment2() {

    private var _binding: QuestionBinding? = null

    private val binding get() = _binding!!

    private lateinit var interaction: QuestionInteraction

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Resolved in onAttach so that it is set before any view or click can use it.
        interaction = findInteraction()
    }

    private fun onOptionClicked(view: View) {
        // Example: tapping option_afraid_charge sends "afraidCharge", while a click on any id not
        // listed here sends nothing.
        when(view.id) {
            R.id.option_expensive -> interaction.onCancellationAnswer("expensive")
            R.id.option_afraid_charge -> interaction.onCancellationAnswer("afraidCharge")
            R.id.option_not_interested -> interaction.onCancellationAnswer("notInterested")
            R.id.option_too_short_trial -> interaction.onCancellationAnswer("tooShortTrial")
            R.id.option_other -> interaction.onCancellationAnswer("other")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = QuestionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A single listener serves all the options, and onOptionClicked tells them apart by view
        // id.
        val clickListener = View.OnClickListener(::onOptionClicked)

        binding.optionExpensive.setOnClickListener(clickListener)
        binding.optionAfraidCharge.setOnClickListener(clickListener)
        binding.optionNotInterested.setOnClickListener(clickListener)
        binding.optionTooShortTrial.setOnClickListener(clickListener)
        binding.optionOther.setOnClickListener(clickListener)

        // Called on every view creation, so coming back to this screen with a new view reports it
        // again.
        interaction.onRetentionDismissed()
    }
}
