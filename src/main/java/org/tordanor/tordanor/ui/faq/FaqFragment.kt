/*
 * Hosts the FAQ screen, whose list and detail pages live in a child NavHostFragment, and carries
 * out the FaqView actions: opening support, opening an item and confirming account deletion. The
 * component built in createPresenter injects apiService. Confirming deletion calls the API in
 * lifecycleScope and, when the response has a positive terminatedAt, notifies the nearest
 * AccountDeletionListener among the parent fragments, falling back to the activity. The binding is
 * only valid between onCreateView and onDestroyView.
 */
package org.tordanor.tordanor.ui.faq

import api.ApiService

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import appdi.AppComponentProvider

import base.BaseFragment

import commonres.R

import coroutines.CoroutineLauncher

import faqbinding.FragmentFaqBinding

import faqcommon.AccountDeletionListener
import faqcommon.FaqComponent
import faqcommon.SupportIntents

import faqentries.FaqItem

import faqview.FaqView

import injection.ComponentProviders

import javax.inject.Inject

import logging.Logger

import navopts.NavOptionsFactory

import org.tordanor.tordanor.ui.faq.item.FaqItemFragment

import touch.TouchTarget

import viewext.expandTouch

class FaqFragment : BaseFragment<FaqComponent>(), FaqView {

    @Inject
    lateinit var apiService: ApiService

    private var _binding: FragmentFaqBinding? = null

    /**
     * Looked up on each access; the cast throws if the child nav host is not present.
     */
    private val navController: NavController
        get() {
            val npf = childFragmentManager.findFragmentById(R.id.faq_nav_host_fragment)
            return (npf as NavHostFragment).navController
        }

    /**
     * Throws outside the onCreateView to onDestroyView window.
     */
    private val binding get() = _binding!!

    /**
     * Builds the component from the app component found through ComponentProviders and injects
     * this fragment, filling apiService, before returning it.
     */
    override fun createPresenter(): FaqComponent {
        val c = DaggerFaqComponent
                .builder()
                .appComponent((ComponentProviders.find(this) as AppComponentProvider).appComponent)
                .build()

        c.inject(this)

        return c
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFaqBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Cleared before super so the view hierarchy is no longer referenced once destroyed.
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.apply {
            expandTouch(
                    TouchTarget(binding.backButton),
                    TouchTarget(binding.localizedTextView),
            )
        }

        binding.backButton.setOnClickListener { onBackClicked(it) }
    }

    override fun openSupport() {
        startActivity(SupportIntents.create(requireContext()))
    }

    override fun navigateToItem(item: FaqItem, showAccountDeletion: Boolean) {
        // Uses the nested nav controller, so the detail page opens inside this fragment's host.
        navController.navigate(
                R.id.action_mainFaqList_to_faqDetails,
                FaqItemFragment.createArguments(item, showAccountDeletion),
                NavOptionsFactory.create())
    }

    override fun showDeleteAccountDialog() {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_account_title)
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(R.string.delete_account_confirm) { dialog, which -> onConfirmAccountDeletion(dialog, which) }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun onConfirmAccountDeletion(dialog: DialogInterface, which: Int) {
        // Tied to the fragment's lifecycle scope; failures go to onAccountDeletionError.
        CoroutineLauncher.launch(lifecycleScope, {
            val response = apiService.deleteAccount()
            // A null or non-positive terminatedAt counts as no deletion, and nothing happens.
            if (response.terminatedAt != null && response.terminatedAt!! > 0L) {
                Logger.info("Account successfully deleted.")

                // Find the listener among the parent fragments, then the activity.
                var parent: Fragment? = parentFragment
                // Climbs until a fragment implements the listener or the chain ends.
                while (parent != null && parent !is AccountDeletionListener) {
                    parent = parent.parentFragment
                }
                // Uses the activity when no parent fragment matches, and throws when neither does.
                val listener = parent as? AccountDeletionListener
                        ?: requireActivity() as? AccountDeletionListener
                        ?: throw IllegalStateException(
                                "No interaction ${AccountDeletionListener::class.simpleName} found in parent fragments or parent activity")

                listener.onAccountDeleted()
            }
        }, { onAccountDeletionError(it) })
    }

    private fun onAccountDeletionError(t: Throwable) {
        // Failures are only logged; no message is shown.
        Logger.error(t)
    }

    private fun onBackClicked(view: View) {
        // Behaves like the system back action through the activity's dispatcher.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }
}
