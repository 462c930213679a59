/*
 * Lists saved places, either bookmarks or history, in rows that reuse the tab item layout. Each
 * row has a remove button that deletes the entry from Places, drops it from the shared list and
 * refreshes the screen through showPlacesRefresh.
 */
package com.gallatec.android

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class PlacesAdapter(private val items: MutableList<Place>,
                    private val activity: MainActivity,
                    private val bookmarks: Boolean,
                    private val places: Places,
                    private val empty: TextView,
                    private val clear: View) : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * Ids are positions, so they shift after a removal.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when one is given and inflates a new row only otherwise.
        val view = convertView
            ?: activity.layoutInflater.inflate(R.layout.item_tab, parent, false)

        val place = getItem(position)
        view.findViewById<TextView>(R.id.tab_title).text = place.displayTitle
        view.findViewById<TextView>(R.id.tab_url).text = place.url

        val close = view.findViewById<View>(R.id.tab_close)
        close.contentDescription = activity.getString(R.string.remove)
        close.setOnClickListener {
            if (bookmarks) {
                places.removeBookmark(place.url)
            } else {
                places.removeFromHistory(place.url)
            }
            // items is the list the caller passed in, so this removal changes the caller's list
            // too.
            items.remove(place)
            showPlacesRefresh(this, empty, items, clear, bookmarks)
        }

        return view
    }
}
