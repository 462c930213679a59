/*
 * Attaches to ItemTouchHelper with no drag directions, so items cannot be reordered, and closes
 * the tab at the swiped holder's adapter position.
 */
package com.gallatec.android

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Horizontal swipes close tabs. */
class TabSwipeCallback(private val tabs: TabManager) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(recycler: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder) = false

    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
        // getOrNull skips a swipe whose position is stale or NO_POSITION (-1).
        tabs.tabs.getOrNull(holder.bindingAdapterPosition)?.let(tabs::close)
    }
}
