/*
 * Switches the action bar title between empty and the album name while the grid scrolls, based on
 * where the album-name header sits.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.hyper.aiphoto.R

class AiSelectPhotoFragmentScrollListener(private val fragment: AiSelectPhotoFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val index = layoutManager.findFirstVisibleItemPosition()
            // Past the first item the header is off screen, so the album name is shown without
            // measuring anything.
            if (index > 0) {
                fragment.actionBar?.title = fragment.getAlbumName()
                return
            }

            // If no holder or album-name view exists at that position, the title is left
            // unchanged.
            val firstView = recyclerView.findViewHolderForAdapterPosition(index)?.itemView?.findViewById<View>(R.id.album_name)
                ?: return
            val v = IntArray(2)
            // A missing action bar counts as height 0. Example: with a toolbar of 150 and a header
            // of 60 the threshold is 90, so the title is empty at y=100 and shows the album name
            // at y=80.
            val toolbarHeight = fragment.actionBar?.height ?: 0
            firstView.getLocationInWindow(v)
            // Show the album name in the action bar once its header scrolls under it
            if (v[1] >= toolbarHeight - firstView.height) {
                fragment.actionBar?.title = ""
            } else {
                fragment.actionBar?.title = fragment.getAlbumName()
            }
        }
    }
}
