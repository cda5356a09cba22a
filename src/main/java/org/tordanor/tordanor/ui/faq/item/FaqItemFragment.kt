/*
 * Shows one FAQ entry taken from the fragment arguments: the title as plain text, the body string
 * resource rendered as Markdown, and two buttons whose clicks go to the FaqInteraction of the
 * parent fragment or activity. createArguments writes the bundle that onViewCreated reads, so the
 * keys in both places must match. The Markwon renderer is built once in onCreate and reused. The
 * view binding exists only between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.faq.item

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import io.noties.markwon.Markwon
import databinding.FragmentFaqItemBinding
import base.BaseFragment2
import faqdetail.FaqInteraction
import faqentries.FaqItem
import util.requireParentFragmentOrActivity

class FaqItemFragment : BaseFragment2() {

    companion object {

        /**
         * The item is read back with getParcelable, so FaqItem must be Parcelable. A missing
         * "account_deletion" key hides the deletion button.
         */
        fun createArguments(item: FaqItem, showAccountDeletion: Boolean) = bundleOf(
            "faqItem" to item,
            "account_deletion" to showAccountDeletion
        )
    }

    private var _binding: FragmentFaqItemBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so only view callbacks may use
     * it.
     */
    private val binding get() = _binding!!

    private lateinit var markwon: Markwon

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        markwon = Markwon.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentFaqItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment was created without the "faqItem" entry that
        // createArguments supplies.
        val faqItem = requireArguments().getParcelable<FaqItem>("faqItem")!!

        binding.title.text = faqItem.title
        // bodyRes is a string resource id; its text is parsed as Markdown into the content view.
        markwon.setMarkdown(binding.content, getString(faqItem.bodyRes))

        // The parent fragment or activity must implement FaqInteraction, or the view cannot be set
        // up.
        val interaction = requireParentFragmentOrActivity<FaqInteraction>()

        binding.btnAccountDeletion.setOnClickListener { onAccountDeletionClick(interaction, it) }
        // The button shows only when the caller passed true; otherwise GONE also frees its layout
        // space.
        binding.btnAccountDeletion.visibility = if (requireArguments().getBoolean("account_deletion", false)) View.VISIBLE else View.GONE
        binding.btnSecondaryAction.setOnClickListener { onSecondaryActionClick(interaction, it) }
    }

    private fun onAccountDeletionClick(interaction: FaqInteraction, it: View) {
        interaction.onAccountDeletion()
    }

    private fun onSecondaryActionClick(interaction: FaqInteraction, it: View) {
        interaction.onSecondaryAction()
    }
}
