/*
 * Shows the get-started onboarding screen and lets the presenter drive it. The presenter is
 * notified in onCreate and onViewCreated and calls back showRedeem, which wires the buttons and
 * decides whether the redeem button appears. inject() builds the component from the app component
 * and the nearest InteractionHost, which is passed as the interaction itself. The content
 * container fades in shortly after resume, and a shared main-thread Handler lets onPause cancel a
 * fade that has not started yet.
 */
package org.tordanor.tordanor.ui.onboarding.start.getstarted

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import base.BaseOnboardingFragment
import coil.load
import di.AppComponentHolder
import getstartedscreen.GetStartedModule
import getstartedscreen.GetStartedPresenter
import getstartedscreen.GetStartedView
import getstartedscreen.InteractionHost
import injection.findComponentHolder
import insets.ViewInsetsHelper
import insetslistener.PaddingInsetsListener
import javax.inject.Inject
import res.R
import viewbinding.GetStartedBinding

class GetStartedFragment : BaseOnboardingFragment(), GetStartedView {

    @Inject
    lateinit var presenter: GetStartedPresenter

    private var binding: GetStartedBinding? = null

    /**
     * Holds only the delayed fade-in; onPause removes every callback and message on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // pan the window so the focused input stays visible above the soft keyboard
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Runs after super.onCreate, so the presenter must already be injected by then, or the
        // lateinit access throws.
        presenter.onCreate()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = GetStartedBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // cancel a pending delayed fade-in when the fragment goes to the background
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Fades only while the container is not yet visible, so once it has been made visible,
        // later resumes skip this block. For example, the first resume sets alpha 0, and 300 ms
        // later it animates to 1.
        if (binding!!.fadeInContainer.visibility != View.VISIBLE) {
            binding!!.fadeInContainer.visibility = View.VISIBLE
            binding!!.fadeInContainer.alpha = 0f
            // The lambda reads binding when it runs, not when it is posted.
            handler.postDelayed({ binding!!.fadeInContainer.animate().alpha(1f) }, 300)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onViewCreated()
    }

    override fun inject() {
        val builder = DaggerGetStartedComponent.builder()
                .appComponent((findComponentHolder(this) as AppComponentHolder).appComponent())

        // look for the interaction host in the parent fragments first, then in the activity
        var parent: Fragment? = parentFragment
        // Climbs from the direct parent upward and stops at the first InteractionHost, or ends at
        // null when no ancestor implements it.
        while (parent != null && parent !is InteractionHost) {
            parent = parent.parentFragment
        }
        // Lookup order is nearest ancestor fragment, then the activity; if neither implements
        // InteractionHost, injection fails with IllegalStateException.
        val host = parent as? InteractionHost
                ?: requireActivity() as? InteractionHost
                ?: throw IllegalStateException("No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity")

        builder.getStartedModule(GetStartedModule(
                view = this,
                interaction = host
        ))
                .build()
                .inject(this)
    }

    /**
     * Called by the presenter. Each call re-applies insets and re-sets all three click listeners,
     * and show switches the redeem button between VISIBLE and GONE, where GONE also removes its
     * space from the layout.
     */
    override fun showRedeem(show: Boolean) {
        with(binding!!) {
            val icon = ivIcon

            // Insets seen on root are applied as padding to the icon and the redeem button.
            ViewInsetsHelper.applyInsets(
                    root,
                    PaddingInsetsListener(icon),
                    PaddingInsetsListener(btnRedeem)
            )

            val iconRes = R.drawable.ic_get_started
            icon.load(iconRes)
            btnPrimary.setOnClickListener { presenter.onPrimaryClicked() }
            btnSecondary.setOnClickListener { presenter.onSecondaryClicked() }
            btnRedeem.visibility = if (show) View.VISIBLE else View.GONE
            btnRedeem.setOnClickListener { presenter.onRedeemClicked() }
        }
    }
}
