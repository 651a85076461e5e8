/*
 * Binds one person entry in a RecyclerView list: the name, a cover picture, a selection marker and
 * a note for people who already have an AI image. The name falls back to a fixed "unnamed" string
 * when it is empty. The cover is cropped by BitmapRegionTransformation, using the face region,
 * thumbnail path and EXIF orientation that AiPersonAlbumAdapter returns for the position. bindData
 * sets everything and then calls changeSelectState, which also runs resetView. changeSelectState
 * can be called on its own to refresh the selection without reloading the cover.
 */
package com.xiaomi.hyper.aiphoto.ai.viewholder

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.transformation.BitmapRegionTransformation
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiPersonAlbumAdapter
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.utils.AiFileUtils
import com.xiaomi.hyper.aiphoto.depend.bean.PeopleItem
import com.xiaomi.hyper.aiphoto.widget.CircleAppCompatImageView

import miuix.animation.Folme
import miuix.animation.IHoverStyle

class AiPersonItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mItemContainer: View = itemView.findViewById(R.id.item_container)
    private val mName: TextView = itemView.findViewById(R.id.album_name)
    private val mSelectImageView = itemView.findViewById<ImageView>(R.id.select_bg)
    private val mCoverView: CircleAppCompatImageView = itemView.findViewById(R.id.album_cover)
    private val mContentContainer: LinearLayout = itemView.findViewById(R.id.content_container)

    private val mHasImageTip = itemView.findViewById<TextView>(R.id.has_image_tip)

    /**
     * Touching anywhere on the item plays the press effect on the content container, and hovering
     * over the cover plays a hover effect on the cover itself.
     */
    init {
        Folme.useAt(mContentContainer)
            .touch()
            .handleTouchOf(itemView, true)

        Folme.useAt(mCoverView)
            .hover()
            .setEffect(IHoverStyle.HoverEffect.NORMAL)
            .handleHoverOf(mCoverView)
    }

    private fun getColor(colorId: Int): Int {
        return AiPhotoApp.sGetAndroidContext().getColor(colorId)
    }

    private fun resetView(position: Int, selectedPosition: Int) {
        val layoutParams = mItemContainer.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // Example: with selectedPosition 5, rows 4 and 5 get a 4dp bottom margin and every
            // other row gets 12dp; with selectedPosition -1 no row can match, so all rows get
            // 12dp.
            if (selectedPosition == position || position == selectedPosition - 1) { // 前一个
                layoutParams.bottomMargin = 4f.dp2px().toInt()
            } else {
                layoutParams.bottomMargin = 12f.dp2px().toInt()
            }
            // The layout params must be assigned back because changing the margin field alone does
            // not make the view lay itself out again.
            mItemContainer.layoutParams = layoutParams
        }
    }

    private var mPosition = -1

    fun bindData(position: Int, selectedPosition: Int, peopleItem: PeopleItem, adapter: AiPersonAlbumAdapter) {
        mPosition = position

        if(TextUtils.isEmpty(peopleItem.name)){
            mName.text = AiPhotoApp.sGetAndroidContext().getString(R.string.people_page_unname)
        } else {
            mName.text = peopleItem.name
        }

        // The same thumbnail path feeds both the gallery URI that is loaded and the
        // transformation, so the face crop is taken from the file being shown.
        Glide.with(mCoverView)
            .load(AiFileUtils.getGalleryFileUri(adapter.getClearThumbFilePath(position)))
            .placeholder(R.drawable.ai_album_cover_place_holder)
            .transform(BitmapRegionTransformation(adapter.getFaceRegionRectF(position), adapter.getClearThumbFilePath(position), adapter.getExifOrientation(position)))
            .into(mCoverView)

        changeSelectState(position == selectedPosition, position, selectedPosition)

        // Both branches set the tip, text color, background, alpha and enabled state, so a
        // recycled holder never keeps the dimmed look of a row bound before it.
        if (peopleItem.isHasAiImage) {
            mHasImageTip.visibility = View.VISIBLE
            mName.setTextColor(getColor(R.color.ai_select_people_item_name_disable_text_color))
            mContentContainer.setBackgroundColor(getColor(R.color.ai_person_album_item_content_disable_bg))
            mCoverView.alpha = 0.3f
            itemView.isEnabled = false

            val aiImageStatus = peopleItem.aiImageStatus
            // 91: the AI image is still being created
            if(aiImageStatus == 91){
                mHasImageTip.setText(R.string.ai_album_creating_image_tip)
            } else {
                mHasImageTip.setText(R.string.ai_has_image_tip)
            }
        } else {
            mHasImageTip.visibility = View.GONE
            mName.setTextColor(mName.context.getColor(R.color.ai_select_people_item_name_text_color))
            mContentContainer.setBackgroundColor(getColor(R.color.ai_person_album_item_content_bg))
            mCoverView.alpha = 1f
            itemView.isEnabled = true
        }
    }

    /**
     * Margins are recomputed first because changing the selection also changes the margin of the
     * row above the selected one.
     */
    fun changeSelectState(select: Boolean, position: Int, selectedPosition: Int) {
        resetView(position, selectedPosition)

        if (select) {
            mSelectImageView.visibility = View.VISIBLE
        } else {
            mSelectImageView.visibility = View.GONE
        }
    }

}
