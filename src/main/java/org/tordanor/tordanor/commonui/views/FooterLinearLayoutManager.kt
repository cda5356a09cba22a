package org.tordanor.tordanor.commonui.views

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * LinearLayoutManager that works well with RecyclerView where footer is aligned to the bottom if all items don't fill the whole screen.
 */
class FooterLinearLayoutManager(context: Context) : LinearLayoutManager(context) {


    override fun layoutDecoratedWithMargins(child: View, left: Int, top: Int, right: Int, bottom: Int) {
        val params = child.layoutParams as RecyclerView.LayoutParams

        // if it's not the last item, we don't do anything
        if (params.viewAdapterPosition < itemCount - 1) {
            super.layoutDecoratedWithMargins(child, left, top, right, bottom)
            return
        }

        // Space the last item may extend down to.
        val recyclerViewAvailableHeight = height - paddingBottom


        // Only the last item moves; earlier items keep their positions. For example, 800 available
        // and a bottom of 600 shift it down by 200 so it sits at the bottom.
        if (bottom < recyclerViewAvailableHeight) {
            // there is empty space on recycler view, let's fill it

            val diffTop = recyclerViewAvailableHeight - bottom

            super.layoutDecoratedWithMargins(child, left, top + diffTop, right, bottom + diffTop)
        } else {
            super.layoutDecoratedWithMargins(child, left, top, right, bottom)
        }

    }
}
