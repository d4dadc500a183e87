/*
 * Adds fixed pixel spacing around items of a grid RecyclerView: every item gets the given left,
 * right and bottom offsets, and only the first spanCount positions also get the top offset.
 */
package com.nortazo.wowvideoapp.adapters

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(left: Int, top: Int, right: Int, bottom: Int) :
    RecyclerView.ItemDecoration() {

    private val left: Int
    private val right: Int
    private val top: Int
    private val bottom: Int

    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        val itemPosition = parent.getChildAdapterPosition(view)
        // Requires a GridLayoutManager: a null manager throws at the !! and any other manager type
        // fails the cast.
        val layoutManager = parent.layoutManager as GridLayoutManager?
        val spanCount = layoutManager!!.spanCount
        // With spanCount 3, positions 0 to 2 get the top offset; later rows sit below the previous
        // row's bottom offset.
        if (itemPosition < spanCount) {
            // top edge
            outRect.top = top
        }
        // item bottom
        outRect.bottom = bottom
        // item left
        outRect.left = left
        // item right
        outRect.right = right
    }

    init {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }
}
