/*
 * Shows a list of Theme entries in a single-choice RecyclerView, with each theme's scene name and
 * its image loaded through Glide. The list changes only through setData. Each holder applies
 * touch-scale feedback when it is built, and setSelect passes the selected state on to its
 * BorderLayout.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.miui.gallery.util.anim.AnimParams
import com.miui.gallery.util.anim.FolmeUtil
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.widget.BorderLayout
import com.xiaomi.hyper.aiphoto.util.CommonUtil
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView.SingleChoiceRecyclerViewAdapter
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView.SingleChoiceRecyclerViewAdapter.SingleChoiceViewHolder

class AiThemePickAdapter : SingleChoiceRecyclerViewAdapter<AiThemePickAdapter.ThemeViewHolder>() {
    /**
     * The adapter owns this list. getItemImage and getTheme index into it directly, so a position
     * out of range throws.
     */
    private val themes = ArrayList<Theme>()

    override fun getItemCount() = themes.size

    fun getItemImage(position: Int) = themes[position].imageUrl

    fun getTheme(position: Int) = themes[position]

    override fun onBindView(holder: ThemeViewHolder, position: Int) {
        val theme = themes[position]
        holder.title.text = theme.sceneName

        // The image loads with the application context. CenterCrop runs before RoundedCorners, so
        // the 13 dp radius, converted to pixels, is cut from the already-cropped image.
        Glide.with(AiPhotoApp.sGetAndroidContext())
            .load(theme.imageUrl)
            .transform(CenterCrop(),
                RoundedCorners(
                    CommonUtil.dpToPx(
                        13f
                    )
                )
            ).into(holder.imageView)
    }

    override fun onCreateSingleChoiceViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ai_theme_view, parent, false)
        return ThemeViewHolder(view)
    }

    fun setData(list: List<Theme>) {
        // An empty list is ignored and the previous themes stay shown, so this method cannot clear
        // the adapter.
        if (list.isNotEmpty()) {
            themes.clear()
            themes.addAll(list)
            notifyDataSetChanged()
        }
    }

    inner class ThemeViewHolder(itemView: View) : SingleChoiceViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.theme_icon)
        val title: TextView = itemView.findViewById(R.id.theme_title)
        private val border: BorderLayout = itemView.findViewById(R.id.border)

        /**
         * Touch feedback scales the item to 0.95 with full alpha and a fully transparent tint.
         */
        init {
            AnimParams.Builder()
                .setAlpha(1f)
                .setTint(0f, 0f, 0f, 0f)
                .setScale(0.95f)
                .build().let {
                    FolmeUtil.setCustomTouchAnim(itemView, it, null, null, true)
                }
        }

        override fun setSelect(isSelect: Boolean) {
            border.onChecked(isSelect)
        }
    }
}
