/*
 * Adds two things to the staggered grid layout manager: smooth scrolling is routed through
 * SmoothScrollHelper, and it can estimate the scroll offset. Each call to getEstimatedScrollOffset
 * first records the heights of the laid-out items. The estimate therefore sharpens as more of the
 * list has been seen. Positions that were never measured count as zero.
 */
package org.tordanor.tordanor.ui.exerciselist.utils

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import smoothscroll.SmoothScrollHelper
import smoothscroll.SmoothScrollable

class AccurateStaggeredGridLayoutManager(
    context: Context,
    spanCount: Int,
    orientation: Int
) : StaggeredGridLayoutManager(spanCount, orientation), SmoothScrollable {

    private val scrollHelper = SmoothScrollHelper(context, this)
    /**
     * Heights keyed by adapter position. Entries are added or overwritten and never removed.
     */
    private val itemHeights = mutableMapOf<Int, Int>()

    private fun cacheItemHeights() {
        val lastVisiblePositions = findLastVisibleItemPositions(IntArray(spanCount))
        val firstVisiblePositions = findFirstVisibleItemPositions(IntArray(spanCount))

        val firstVisible = firstVisiblePositions.first()
        val lastVisible = lastVisiblePositions.last()

        // Spans the lowest first-visible position of span 0 up to the last span's last-visible
        // position. Positions without an attached view are skipped.
        for (i in firstVisible..lastVisible) {
            findViewByPosition(i)?.let {
                itemHeights[i] = it.height
            }
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        // The RecyclerView and state are ignored. The call passes no duration, so the default
        // comes from SmoothScrollable.
        scrollToPositionWithDuration(position)
    }

    fun getEstimatedScrollOffset(): Int {
        cacheItemHeights()

        if(childCount == 0) {
            return 0
        }
        val firstVisiblePosition = findFirstVisibleItemPositions(IntArray(spanCount)).first()
        val firstView = findViewByPosition(firstVisiblePosition)

        firstView?.let {
            // Example with spanCount 2 and the first visible item at position 5 drawn at y = -40:
            // the offset starts at 40, then adds the cached heights of positions 0, 1, 2 and 4.
            var scrollOffset = -1 * it.y.toInt()

            // Only the first two items and the first item of each row add to the offset.
            (0 until firstVisiblePosition)
                .filter { i ->
                    i < 2 || i % spanCount == 0
                }
                .forEach { i ->
                    scrollOffset += itemHeights[i] ?: 0
                }

            return scrollOffset
        }

        return 0
    }

    override fun scrollToPositionWithDuration(position: Int, duration: Float?) {
        scrollHelper.scrollToPositionWithDuration(position, duration)
    }
}
