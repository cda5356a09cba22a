/*
 * Shows the package list as a grid, with a title, unlock button, offer banner and progress game
 * button, all driven by PackageListPresenter through the PackageListView calls. createPresenter
 * builds the graph from the app component, the hosting activity's menu component and interactions
 * found in the hierarchy, and it injects presenter and appHelper. The presenter gets
 * lifecycleScope in onCreate and the view lifecycle owner in onViewCreated. The binding and
 * adapter exist only from onCreateView to onDestroyView, and the view methods dereference them, so
 * they must only be called in that window. Delayed scrolls go through a main-looper handler that
 * is cleared on pause and on view destruction.
 */
package org.tordanor.tordanor.ui.packagelist

import adapters.PackageAdapter
import animators.InterpolatedItemAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import databinding.FragmentPackageListBinding
import di.AppComponent
import helpers.AppHelper
import injection.Injector
import interaction.InteractionHost
import items.HeaderItem
import items.ListItem
import items.PackageItem
import java.time.LocalDateTime
import javax.inject.Inject
import offer.OfferBanner
import org.tordanor.tordanor.commonui.ui.base.activity.BaseInjectActivity
import org.tordanor.tordanor.commonui.ui.menu.MenuParentComponent
import org.tordanor.tordanor.manager.language.LanguageHelper
import packages.PackageListInteraction
import packages.PackageListModule
import packages.PackageListNavigator
import packages.PackageListPresenter
import packages.PackageListPresenterImpl
import packages.PackageListView
import res.R
import sb.r_2
import touch.TouchTarget
import uikit.DialogScaffold
import viewutils.TouchTargetExpander

class PackageListFragment : BaseFragment<PackageListPresenterImpl>(), PackageListView {

    @Inject
    lateinit var presenter: PackageListPresenter

    @Inject
    lateinit var appHelper: AppHelper

    private var _binding: FragmentPackageListBinding? = null
    /**
     * Throws if read while _binding is null, that is, before onCreateView or after onDestroyView.
     */
    private val binding: FragmentPackageListBinding
        get() = _binding!!

    /**
     * A new adapter is made by each setupRecycler call and dropped in onDestroyView.
     */
    private var adapter: PackageAdapter? = null

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * True only until the first setupRecycler of this fragment instance, so a recycler built after
     * view recreation keeps its default item animator.
     */
    private var animateItems = true

    private fun setupRecycler() {
        // A fresh adapter does not carry over items from an earlier one, so a second bindActions
        // call shows nothing until showPackages submits again.
        adapter = PackageAdapter(requireContext(), presenter)

        // Saved scroll position is applied only once the adapter has items, which means after
        // showPackages submits a non-empty list.
        adapter!!.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)

        val spans = resources.getInteger(R.integer.package_list_span_count)
        val layoutManager = GridLayoutManager(activity, spans)

        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            // Example with spans = 4: a header takes 2, a PackageItem with widthFactor 1.0 takes 4
            // / 2 = 2 so two fit per row, and any other item takes the full 4. With spans = 3,
            // integer division gives 1.
            override fun getSpanSize(position: Int): Int {
                // The lookup may still run once the fragment's view is gone
                return if (view == null) {
                    1
                } else when (val item = adapter!!.getItemAt(position)) {
                    is HeaderItem -> {
                        2
                    }

                    is PackageItem -> {
                        if (item.widthFactor() == 1.0) spans / 2 else spans
                    }

                    else -> {
                        spans
                    }
                }
            }
        })

        binding!!.recyclerView.layoutManager = layoutManager
        binding!!.recyclerView.setHasFixedSize(true)
        binding!!.recyclerView.setAdapter(adapter)
        if (animateItems) {
            val recyclerView = binding.recyclerView
            val animator =
                InterpolatedItemAnimator(AccelerateDecelerateInterpolator())
            animator.v(350)

            // Set the custom ItemAnimator.
            recyclerView.setItemAnimator(animator)
            animateItems = false
        }
    }

    private fun scrollToTop() {
        binding!!.recyclerView.A1(0)
    }

    /**
     * The title listener is always attached, but taps reach it only when userClickable is true.
     */
    override fun bindActions(userClickable: Boolean) {
        setupRecycler()
        binding!!.buttonNavigation.setOnClickListener { v -> presenter!!.onNavigationClick() }
        binding!!.title.setOnClickListener { v -> presenter!!.onTitleClick() }
        binding!!.title.setClickable(userClickable)
        binding!!.buttonUnlock.setOnClickListener { v -> presenter!!.onUnlockClick() }
    }

    override fun setTitle(name: String) {
        binding!!.title.text = name
    }

    override fun setUnlockVisible(visible: Boolean) {
        binding!!.buttonUnlock.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Each call replaces the previous banner content; the banner's main action is the same as the
     * unlock button, and its second action opens the offer dialog for this same deadline.
     */
    override fun showOffer(offerDeadline: LocalDateTime, glowing: Boolean) {

        binding.offerView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

        binding.offerView.setContent {

            DialogScaffold.Content {

                OfferBanner(
                    offerDeadline,
                    glowing,
                    presenter::onUnlockClick,
                    { presenter.openOfferDialog(offerDeadline) },
                )
            }
        }
    }

    override fun setInitialProgress(progress: Float) {
        binding!!.gameButton.setInitialProgress(progress)
    }

    override fun animateProgress(progress: Float) {
        binding!!.gameButton.setProgressAndAnimate(progress)
    }

    /**
     * The loading indicator is hidden on every delivery, including an empty list.
     */
    override fun showPackages(list: List<ListItem>, scrollTop: Boolean) {

        val progressBar = binding!!.progress
        progressBar.setVisibility(View.GONE)
        adapter!!.submitItems(list)
        if (scrollTop) {
            // Waits 120 ms on the main handler; onPause or onDestroyView removes the pending
            // scroll, so it cannot run after the binding is cleared.
            handler.postDelayed({ scrollToTop() }, 120)
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-registered on each start; reaching full progress forwards to the presenter.
        binding!!.gameButton.setOnFullProgressReached({ onGameFullProgress() })
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    private fun onGameFullProgress() {
        presenter!!.onGameProgressFull()
    }

    override fun updatePadding(
        additionalBottomPadding: Boolean,
        personalised: Boolean
    ) {
        // Left and right get the same inset; top padding is kept from the current view.
        val paddingLeftRight = if (personalised) resources.getDimensionPixelSize(R.dimen.package_list_padding_horizontal_personalised) else resources.getDimensionPixelSize(R.dimen.package_list_padding_horizontal)
        val paddingBottom =
            if (additionalBottomPadding) resources.getDimensionPixelSize(R.dimen.package_list_padding_bottom_extra) else resources.getDimensionPixelSize(
                R.dimen.package_list_padding_bottom
            )
        binding!!.recyclerView.setPadding(paddingLeftRight, binding!!.recyclerView.paddingTop, paddingLeftRight, paddingBottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied in onCreate, before the view is inflated, so the fragment's strings resolve in
        // that language.
        LanguageHelper.applyLanguage(requireContext())
        // Attached here rather than per view, so presenter work follows the fragment lifecycle and
        // not the view lifecycle.
        presenter.attachScope(lifecycleScope)
    }

    override fun onDestroy() {
        // The presenter is told first, while the fragment is still intact, before super runs.
        presenter!!.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Pending callbacks are cleared before the binding is nulled, so a queued scroll cannot
        // reach the dropped binding.
        handler.removeCallbacksAndMessages(null)
        adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPackageListBinding.inflate(layoutInflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TouchTargetExpander.expand(
            binding!!.root,
            r_2.o(
                TouchTarget(binding!!.gameButton),
                TouchTarget(binding!!.toolbar)
            ),
            false
        )
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, even though
        // the fragment may remain.
        presenter.observe(viewLifecycleOwner)
    }

    public override fun createPresenter(): PackageListPresenterImpl {

        // The activity must be a BaseInjectActivity over MenuParentComponent with a non-null
        // parent component, or the cast or !! throws. The returned component acts as the presenter
        // and has injected this fragment's fields.
        return PackageListComponent.builder()
            .appComponent((Injector.from(this) as AppComponent).provideComponent())
            .menuComponent(
                (activity as BaseInjectActivity<MenuParentComponent>)
                    .parentComponent()!!
            )
            .module(
                PackageListModule(
                    this,
                    findInteractionInHierarchy(InteractionHost::class).interaction(),
                    findInteractionInHierarchy(PackageListInteraction::class),
                    findInteractionInHierarchy(PackageListNavigator::class)
                )
            )
            .build()
            .also { it.inject(this) }
    }
}
