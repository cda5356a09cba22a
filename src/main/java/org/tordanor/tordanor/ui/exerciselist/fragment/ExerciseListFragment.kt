/*
 * Shows a staggered grid of exercises supplied by the presenter, drawn over a background image
 * that moves with the list as it scrolls. buildPresenterComponent builds the Dagger component and
 * injects the lateinit fields. onViewCreated then builds the RecyclerView, the adapter and the
 * position resolver, and the presenter drives the screen through the ExerciseListView methods.
 * Each scroll event recomputes a "wall" position and a translation and passes both to the
 * BackgroundDrawable. CoverImageTarget creates that drawable once the image has loaded.
 * startingPosition, invisibleWallY and translationY survive recreation through the saved-state
 * Bundle.
 */
package org.tordanor.tordanor.ui.exerciselist.fragment

import adapter.ExerciseAdapter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import background.BackgroundDrawable
import base.BaseFragment
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import common.CommonComponentProvider
import configuration.ExerciseListConfiguration
import configuration.ExerciseListConfigurationProvider
import core.CoreComponentProvider
import data.DataComponentProvider
import databinding.FragmentExerciseListBinding
import exerciselist.R
import extensions.componentProvider
import extensions.dimenPixelSize
import extensions.parseColorString
import extensions.screenMaxSize
import interaction.InteractionHost
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import listener.ExerciseListener
import logging.Logger
import model.ExerciseItem
import model.ExerciseListItem
import nb.b_2
import org.tordanor.tordanor.ui.exerciselist.utils.AccurateStaggeredGridLayoutManager
import position.ExercisePositionResolver
import position.LayoutManagerPositionProvider
import presentation.ExerciseListComponent
import presentation.ExerciseListExtraConfig
import presentation.ExerciseListInteraction
import presentation.ExerciseListModule
import presentation.ExerciseListPresenter
import presentation.ExerciseListView
import provider.ExerciseListResourcesProvider
import touch.ScrollableTouchTarget
import touch.TouchTarget
import ui.applyTouchTargets

/**
 * Implements ExerciseListView, so the presenter calls showExercises, scrollToPosition, the
 * progress setters and close on this fragment; these calls assume the view exists, because
 * requireBinding throws when binding is null.
 */
internal class ExerciseListFragment : BaseFragment<ExerciseListComponent>(), ExerciseListView {
    @Inject
    internal lateinit var presenter: ExerciseListPresenter

    @Inject
    internal lateinit var exerciseListResourcesProvider: ExerciseListResourcesProvider

    @Inject
    internal lateinit var exerciseListConfiguration: ExerciseListConfiguration

    /**
     * Set in onCreateView and cleared in onDestroyView; requireBinding fails with a
     * NullPointerException outside that window.
     */
    private var binding: FragmentExerciseListBinding? = null
    private val requireBinding get() = binding!!

    /**
     * Created in setUpRecyclerView; onResume and onDestroyView use it, so they rely on
     * onViewCreated having run for the current view.
     */
    private lateinit var exerciseAdapter: ExerciseAdapter

    /**
     * Null until CoverImageTarget receives the image, so scroll events before that update nothing.
     */
    private var backgroundData: BackgroundDrawable? = null
    /**
     * The bottom edge of the item at leftColumnIndex the first time it is seen on screen; it is
     * only written while null, so it stays fixed afterwards and anchors computeTranslation.
     */
    private var startingPosition: Float? = null
    /**
     * Holds the latest computeTranslation result so it can be saved and used to seed a new
     * BackgroundDrawable.
     */
    private var translationY: Float? = null
    private var invisibleWallY: Float? = null

    /**
     * The pending background load; it is disposed before a new load starts and in onDestroyView.
     */
    private var imageDisposable: Disposable? = null

    private lateinit var exercisePositionResolver: ExercisePositionResolver

    /**
     * Adapter positions that computeInvisibleWallOffset compares against each visible view's
     * position.
     */
    private var leftColumnIndex = 2
    private var rightColumnIndex = 3

    /**
     * Adapter positions that the item decoration shifts down by half an exercise height;
     * showExercises replaces the list.
     */
    private var offsetItemIndices: List<Int> = emptyList()

    /**
     * The cast throws if the RecyclerView has no AccurateStaggeredGridLayoutManager, so this is
     * only usable after setUpRecyclerView.
     */
    private val requireLayoutManager: AccurateStaggeredGridLayoutManager
        get() = requireBinding.recyclerView.layoutManager as AccurateStaggeredGridLayoutManager

    /**
     * Arguments are evaluated left to right, so the wall is computed first; it may set
     * startingPosition, which computeTranslation reads in the same call.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            (requireBinding.recyclerView.layoutManager as? AccurateStaggeredGridLayoutManager)?.let { layoutManager ->
                backgroundData?.let {
                    it.update(
                        computeInvisibleWallOffset(layoutManager),
                        computeTranslation(layoutManager)
                    )
                }
            }
        }
    }

    /**
     * Moves the background up by the estimated scroll distance from its anchor; for example,
     * startingPosition 600 with a scroll offset of 250 gives -250 + 600 = 350. Before any anchor
     * is known, it uses 0.
     */
    private fun computeTranslation(layoutManager: AccurateStaggeredGridLayoutManager): Float {
        return (-layoutManager.getEstimatedScrollOffset().toFloat() + (startingPosition ?: 0f)).also {
            translationY = it
        }
    }

    /**
     * Scans adapter positions from the first to the last visible item of the first span, because
     * .first() takes span 0's entry. If no item is visible, both ends are
     * RecyclerView.NO_POSITION, findViewByPosition finds nothing, and the previous wall is
     * returned.
     */
    private fun computeInvisibleWallOffset(layoutManager: AccurateStaggeredGridLayoutManager): Float {
        val spanCount = layoutManager.spanCount
        val firstVisibleItems = layoutManager.findFirstVisibleItemPositions(IntArray(spanCount)).first()

        val lastVisibleItems = layoutManager.findLastVisibleItemPositions(IntArray(spanCount)).first()

        // Positions rise through the range, so with items 0..5 visible, item 2 sets the wall to
        // its bottom edge and the break stops the loop before item 3. If neither index is in the
        // range, invisibleWallY keeps its earlier value.
        for (i in firstVisibleItems..lastVisibleItems) {
            val view = layoutManager.findViewByPosition(i)

            if (view != null) {
                when (layoutManager.getPosition(view)) {
                    leftColumnIndex -> {
                        invisibleWallY = view.y + view.height
                        if (startingPosition == null) {
                            startingPosition = view.y + view.height
                        }
                        break
                    }
                    rightColumnIndex -> {
                        // reaching index 3 before index 2 resets the wall
                        invisibleWallY = 0f
                    }
                }
            }
        }

        // Falls back to 0 when no wall has been found yet or restored.
        return invisibleWallY ?: 0f
    }

    /**
     * Uses the larger side of the RecyclerView once it has been measured; before layout its height
     * is 0, so it falls back to screenMaxSize for the device.
     */
    private fun computeViewportSize(): Int {
        return if (requireBinding.recyclerView.height > 0) {
            max(requireBinding.recyclerView.height, requireBinding.recyclerView.width)
        } else {
            screenMaxSize(requireContext())
        }
    }

    /**
     * For an offset item, top = offset pushes it down and bottom = -offset pulls the next item in
     * that column up by the same amount, so the column's total height is unchanged. With
     * exercise_height = 101 px, the offset is 50.5 rounded to 51. No item is offset when there is
     * a single span.
     */
    private fun createItemDecoration(spanCount: Int): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val itemPosition = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
                val offset =
                    (resources.getDimensionPixelSize(R.dimen.exercise_height) / 2.0f).roundToInt()

                // offsetItemIndices is read on every layout pass, so new indices from
                // showExercises take effect at the next layout.
                if (spanCount > 1 && offsetItemIndices.contains(itemPosition)) {
                    outRect.top = offset
                    outRect.bottom = -offset
                }
            }
        }
    }

    /**
     * Builds the layout manager before the resolver and the adapter, since both take it. The
     * RecyclerView is given the object built by b_2 around exerciseAdapter, not exerciseAdapter
     * itself.
     */
    private fun setUpRecyclerView() {
        val spanCount = resources.getInteger(R.integer.exercise_list_span_count)

        val layoutManager = AccurateStaggeredGridLayoutManager(
            requireContext(),
            spanCount,
            StaggeredGridLayoutManager.VERTICAL
        )

        requireBinding.recyclerView.layoutManager = layoutManager
        requireBinding.recyclerView.setHasFixedSize(true)
        requireBinding.recyclerView.addItemDecoration(createItemDecoration(spanCount))

        requireBinding.recyclerView.addOnScrollListener(scrollListener)

        val positionProvider = LayoutManagerPositionProvider(layoutManager)
        // The resolver's column count comes from its own resource, separate from the layout
        // manager's span count.
        val recyclerViewColumnCount = resources.getInteger(R.integer.exercise_list_column_count)
        exercisePositionResolver = ExercisePositionResolver(positionProvider, recyclerViewColumnCount, StaggeredGridLayoutManager.VERTICAL)

        exerciseAdapter = ExerciseAdapter(
            requireContext(),
            requireBinding.recyclerView,
            layoutManager,
            object : ExerciseListener {
                // Both listener callbacks forward the tapped item to the presenter unchanged.
                override fun onPrimaryAction(exercise: ExerciseItem) {
                    presenter.onExercisePrimaryAction(exercise)
                }

                override fun onSecondaryAction(exercise: ExerciseItem) {
                    presenter.onExerciseSecondaryAction(exercise)
                }
            }, exercisePositionResolver
        )

        val animator = b_2(exerciseAdapter).apply {
            G(AccelerateDecelerateInterpolator())
            F(true)
            E(450)
            // With PREVENT_WHEN_EMPTY, RecyclerView holds back a restored scroll state until the
            // adapter has items, which only happens when showExercises delivers them.
            setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)
        }

        requireBinding.recyclerView.setAdapter(animator)
    }

    /**
     * Every componentProvider cast throws ClassCastException if the provider lacks that interface.
     * The arguments must hold both keys written by createArguments, or the !! calls throw.
     */
    override fun buildPresenterComponent(): ExerciseListComponent {
        val componentBuilder = DaggerExerciseListComponent.builder()
            .coreComponent((componentProvider(this) as CoreComponentProvider).provideCoreComponent())
            .dataComponent((componentProvider(this) as DataComponentProvider).provideDataComponent())
            .commonComponent((componentProvider(this) as CommonComponentProvider).provideCommonComponent())
            .configurationComponent(
                (componentProvider(this) as ExerciseListConfigurationProvider).provideConfigurationComponent()
            )

        // the interaction host is looked up in the parent fragments first, then in the activity
        var hostFragment = parentFragment
        while (hostFragment != null && hostFragment !is InteractionHost) {
            hostFragment = hostFragment.parentFragment
        }
        val interaction = (hostFragment as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction ${InteractionHost::class.simpleName} found in parent fragments or parent activity"
            )).provideInteraction()

        // Each walk is independent; the same parent may serve as both InteractionHost and
        // ExerciseListInteraction.
        var interactionFragment = parentFragment
        while (interactionFragment != null && interactionFragment !is ExerciseListInteraction) {
            interactionFragment = interactionFragment.parentFragment
        }
        val parentInteraction = interactionFragment as? ExerciseListInteraction
            ?: requireActivity() as? ExerciseListInteraction
            ?: throw IllegalStateException(
                "No interaction ${ExerciseListInteraction::class.simpleName} found in parent fragments or parent activity"
            )

        return componentBuilder
            .exerciseListModule(
                ExerciseListModule(
                    this,
                    interaction,
                    parentInteraction,
                    requireArguments().getString(EXTRA_PACKAGE_ID)!!,
                    requireArguments().getParcelable(EXTRA_CONFIG)!!
                )
            )
            .build()
            .also {
                // Fills presenter, exerciseListResourcesProvider and exerciseListConfiguration;
                // onCreate needs presenter already set by this call.
                it.inject(this)
            }
    }

    /**
     * A null backgroundColor keeps the previous color. offsetItemIndices and the header count are
     * stored before setItems, so the layout triggered by the new items already sees them.
     */
    override fun showExercises(
        listData: List<ExerciseListItem>,
        backgroundColor: String?,
        backgroundImage: Any?,
        offsetItemIndices: List<Int>,
        headerItems: Int,
        showGameButton: Boolean
    ) {
        requireBinding.loaderView.visibility = View.GONE
        requireBinding.gameButton.visibility = if (showGameButton) View.VISIBLE else View.GONE

        if (backgroundColor != null) {
            requireBinding.backgroundLayout.setBackgroundColor(parseColorString(backgroundColor))
        }

        requireBinding.backgroundImageView.let { view ->
            ImageRequest.Builder(requireContext())
                .a(false)
                .data(backgroundImage)
                .target(
                    CoverImageTarget(
                        imageView = view,
                        fragment = this
                    )
                )
                .build()
        }.also {
            // Disposing the previous request keeps an older image from arriving after a newer one.
            imageDisposable?.dispose()
            imageDisposable = Coil.imageLoader(requireContext()).enqueue(it)
        }

        this.offsetItemIndices = offsetItemIndices

        exercisePositionResolver.setHeaderItems(headerItems)
        exerciseAdapter.setItems(listData)
    }

    override fun setUnlockButtonVisible(show: Boolean) {
        requireBinding.buttonUnlock.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setInitialProgress(progress: Float) {
        requireBinding.gameButton.setInitialProgress(progress)
    }

    override fun animateProgress(progress: Float) {
        requireBinding.gameButton.setProgressAndAnimate(progress)
    }

    /**
     * The smooth path passes 250 divided by the distance in items; from position 2 to 12 that is
     * 250 / 10 = 25. The instant path places the item near mid-viewport: with a 1920 px viewport
     * and a 200 px exercise height, the offset is 960 - 100 = 860 px.
     */
    override fun scrollToPosition(position: Int, smoothScroll: Boolean) {
        Logger.log("scrollToPosition = $position, smoothScroll = $smoothScroll")

        if (smoothScroll) {
            Logger.log("Scrolling from position = ${exerciseAdapter.currentPosition()} to $position")

            requireLayoutManager.scrollToPositionWithDuration(
                position,
                SMOOTH_SCROLL_ELEMENT_MILLISECONDS.toFloat() / abs(position - exerciseAdapter.currentPosition())
            )
        } else {
            // Offsets need real sizes, so when the list has not been laid out, or a layout is
            // pending, the scroll waits for the next layout change.
            if (requireBinding.recyclerView.isLaidOut && !requireBinding.recyclerView.isLayoutRequested) {
                requireLayoutManager.scrollToPositionWithOffset(
                    position,
                    computeViewportSize() / 2 - dimenPixelSize(requireContext(), R.dimen.exercise_height) / 2
                )
            } else {
                requireBinding.recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // Removed first so the scroll runs once, on the first layout change only.
                        v.removeOnLayoutChangeListener(this)
                        requireLayoutManager.scrollToPositionWithOffset(
                            position,
                            computeViewportSize() / 2 - dimenPixelSize(requireContext(), R.dimen.exercise_height) / 2
                        )
                    }
                })
            }
        }
    }
    /**
     * Leaves the screen by dispatching a back press to the activity.
     */
    override fun close() {
        requireActivity().onBackPressed()
    }

    /**
     * Gives the presenter the fragment's lifecycleScope, then restores the background values saved
     * by onSaveInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter.attachCoroutineScope(lifecycleScope)
        // onSaveInstanceState skips null fields, so a missing key reads back as null, not 0f.
        startingPosition = savedInstanceState?.takeIf { it.containsKey("startingPosition") }?.getFloat("startingPosition")
        invisibleWallY = savedInstanceState?.takeIf { it.containsKey("invisibleWallY") }?.getFloat("invisibleWallY")
        translationY = savedInstanceState?.takeIf { it.containsKey("translationY") }?.getFloat("translationY")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached to the container here; the fragment manager adds the returned root.
        binding = FragmentExerciseListBinding.inflate(inflater, container, false)
        return requireBinding.getRoot()
    }

    /**
     * Cancels the image load so CoverImageTarget does not touch a destroyed view, and drops
     * backgroundData and binding. The saved float fields stay for the next view of this instance.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        imageDisposable?.dispose()
        exerciseAdapter.release()
        backgroundData = null
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every item each time the fragment resumes.
        exerciseAdapter.notifyDataSetChanged()
    }

    /**
     * Only non-null values are written, matching the containsKey checks in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        startingPosition?.let { outState.putFloat("startingPosition", it) }
        invisibleWallY?.let { outState.putFloat("invisibleWallY", it) }
        translationY?.let { outState.putFloat("translationY", it) }
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start; reaching full progress on the game button notifies the
        // presenter.
        requireBinding.gameButton.setOnFullProgressReached {
            presenter.onFullProgressReached()
        }
    }

    /**
     * setUpRecyclerView runs before presenter.bindLifecycleOwner, so the adapter and
     * exercisePositionResolver exist before the presenter can call showExercises.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyTouchTargets(
            requireBinding.getRoot(),
            TouchTarget(requireBinding.backButton),
            TouchTarget(requireBinding.gameButton),
            ScrollableTouchTarget(requireBinding.recyclerView)
        )

        setUpRecyclerView()

        requireBinding.backButton.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        requireBinding.gameButton.setImageResource(exerciseListConfiguration.gameButtonImageResource())
        requireBinding.gameButton.setBackgroundImageResource(exerciseListConfiguration.gameButtonBackgroundResource())
        requireBinding.gameButton.setProgressColor(exerciseListConfiguration.gameButtonProgressColor())

        requireBinding.buttonUnlock.setText(exerciseListResourcesProvider.unlockButtonText())
        requireBinding.buttonUnlock.setOnClickListener {
            presenter.onUnlockClicked(requireContext())
        }

        presenter.bindLifecycleOwner(viewLifecycleOwner)
    }

    /**
     * Coil target that turns the loaded image into a BackgroundDrawable and writes it into the
     * fragment's backgroundData.
     */
    private class CoverImageTarget(
        private val imageView: ImageView,
        private val fragment: ExerciseListFragment,
    ) : Target {

        override fun onSuccess(result: Drawable) {
            val bitmap = (result as BitmapDrawable).bitmap

            // Waits until the ImageView is about to draw, so layout has run and the layout manager
            // can report visible items and scroll offset.
            imageView.doOnPreDraw {
                // Seeded with the last known wall and translation so a restored screen starts in
                // place; update then recomputes both from the current layout.
                fragment.backgroundData = BackgroundDrawable(
                    bitmap!!,
                    fragment.invisibleWallY,
                    fragment.translationY
                )

                imageView.setImageDrawable(fragment.backgroundData)

                fragment.backgroundData?.let {
                    it.update(
                        fragment.computeInvisibleWallOffset(fragment.requireLayoutManager),
                        fragment.computeTranslation(fragment.requireLayoutManager)
                    )
                }

                // Fades in over 250 ms only while the view is still fully transparent.
                if (imageView.alpha == 0f) {
                    imageView.animate().alpha(1f).setDuration(250)
                }
            }
        }

        /**
         * A failed load leaves the background view unchanged.
         */
        override fun onError(error: Drawable?) {

        }

        /**
         * Nothing is shown while loading.
         */
        override fun onStart(placeholder: Drawable?) {

        }
    }

    companion object {
        /**
         * Divided by the number of items to scroll in scrollToPosition.
         */
        private const val SMOOTH_SCROLL_ELEMENT_MILLISECONDS = 250

        private const val EXTRA_PACKAGE_ID = "packageId"

        private const val EXTRA_CONFIG = "extra_config"

        /**
         * Writes the two keys that buildPresenterComponent requires.
         */
        fun createArguments(packageId: String, config: ExerciseListExtraConfig) = bundleOf(
            EXTRA_PACKAGE_ID to packageId,
            EXTRA_CONFIG to config,
        )
    }
}
