/*
 * Feeds a RecyclerView from a flat list of AiSelectItem entries, where each entry's type field
 * picks both the inflated layout and the view holder class. setData swaps in a whole new list and
 * redraws every row, and onBindViewHolder hands each item to its holder's bindData. Each holder
 * casts the item to the subtype it expects and does nothing if the cast fails. Photo and cloud
 * items share one layout but load their images by different paths. The header shows an album name
 * and avatar and forwards delete taps to the view model, while the two empty-page types only
 * inflate static layouts.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.glide.load.model.TrainSetModel
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.AiCloudPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectHeaderItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_CLOUD_ITEM
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_EMPTY_PAGE_NO_NETWORK
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_EMPTY_PAGE_OLD_VERSION
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_HEADER
import com.xiaomi.hyper.aiphoto.ai.utils.AiFileUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewholder.BaseBindDataViewHolder
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageManagerViewModel

import miuix.animation.Folme

/**
 * The view model is used only by header holders, whose delete button calls readyToDeleteImage on
 * it.
 */
class AiImageManagerAdapter(val mManagerViewModel: AiImageManagerViewModel) :
    RecyclerView.Adapter<BaseBindDataViewHolder<AiSelectItem>>() {

    /**
     * The adapter's own copy of the list; setData replaces it as a whole and no method edits
     * single items.
     */
    private val _data = ArrayList<AiSelectItem>()

    override fun getItemCount(): Int {
        return _data.size
    }

    /**
     * The item's own type field is the view type, so the constants stored on the items must match
     * the branches in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return _data[position].type
    }

    override fun onBindViewHolder(vh: BaseBindDataViewHolder<AiSelectItem>, position: Int) {
        val itemData = _data[position]
        // No payloads are passed, so every bind is a full bind.
        vh.bindData(position, itemData, null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindDataViewHolder<AiSelectItem> {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View
        when (viewType) {
            TYPE_EMPTY_PAGE_NO_NETWORK -> {
                view = layoutInflater.inflate(R.layout.ai_image_manager_empty, parent, false)
                return EmptyPageViewHolder(view)
            }
            TYPE_EMPTY_PAGE_OLD_VERSION -> {
                view = layoutInflater.inflate(R.layout.ai_image_manager_empty_old_version, parent, false)
                return EmptyPageViewHolder(view)
            }
            TYPE_CLOUD_ITEM -> {
                view = layoutInflater.inflate(R.layout.layout_ai_manager_photo_item, parent, false)
                return ManagerCloudPhotoItemViewHolder(view)
            }
            TYPE_HEADER -> {
                view = layoutInflater.inflate(R.layout.layout_ai_image_manager_header, parent, false)
                return ManagerHeaderViewHolder(view)
            }
            else -> {
                // Any type not matched above, including plain photo items, falls back to the photo
                // layout and holder.
                view = layoutInflater.inflate(R.layout.layout_ai_manager_photo_item, parent, false)
                return ManagerPhotoItemViewHolder(view)
            }
        }
    }

    /**
     * Copies the caller's list and redraws every row; an empty list clears the screen.
     */
    fun setData(data: List<AiSelectItem>) {
        _data.clear()
        _data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Declared open so the cloud holder can reuse the same image view and item field while
     * replacing how the image is loaded.
     */
    open inner class ManagerPhotoItemViewHolder(itemView: View) :
        BaseBindDataViewHolder<AiSelectItem>(itemView) {
        protected val mPhotoImageView: ImageView = itemView.findViewById(R.id.photo)
        protected var mItemData: AiSelectItem? = null
            set(value) {
                field = value
            }
        /**
         * Prefers localPath, then thumbnailFile, then microThumbnail; when none is set, the empty
         * string is what gets passed to AiFileUtils.getGalleryFileUri.
         */
        private fun getShowUsePath(item: AiSelectPhotoItem): String {
            if (!TextUtils.isEmpty(item.localPath)) {
                return item.localPath
            }
            if (!TextUtils.isEmpty(item.thumbnailFile)) {
                return item.thumbnailFile!!
            }
            return item.microThumbnail ?: ""
        }

        /**
         * Items that are not AiSelectPhotoItem are skipped, so the recycled view keeps whatever it
         * showed before.
         */
        override fun bindData(position: Int, itemData: AiSelectItem, payloads: Any?) {
            val realData = itemData as? AiSelectPhotoItem
            if (realData != null) {
                mPhotoImageView.setBackgroundColor(Color.TRANSPARENT)
                mItemData = itemData
                val imagePath = getShowUsePath(realData)
                // Glide is tied to the image view, so the request follows that view's lifecycle,
                // and a later load into the same view replaces this one.
                Glide.with(mPhotoImageView)
                    .load(AiFileUtils.getGalleryFileUri(imagePath))
                    .into(mPhotoImageView)
            }
        }
    }

    inner class ManagerCloudPhotoItemViewHolder(itemView: View) :
        ManagerPhotoItemViewHolder(itemView) {
        /**
         * Uses the same cast-or-skip rule as the parent, but for AiCloudPhotoItem, and no file
         * path is involved.
         */
        override fun bindData(position: Int, itemData: AiSelectItem, payloads: Any?) {
            val realData = itemData as? AiCloudPhotoItem
            if (realData != null) {
                mPhotoImageView.setBackgroundColor(Color.TRANSPARENT)
                mItemData = itemData
                // The image is identified by train id and sha256 rather than by a path, with
                // RequestUtils.getPictureDataInBase64 handed to the model, and it is
                // center-cropped.
                BindImageUtils.bindTrainSetImage(
                    TrainSetModel(
                        realData.trainId,
                        realData.sha256,
                        RequestUtils.getPictureDataInBase64
                    ),
                    mPhotoImageView,
                    RequestOptions().centerCrop()
                )
            }
        }
    }

    inner class ManagerHeaderViewHolder(mItemView: View) :
        BaseBindDataViewHolder<AiSelectItem>(mItemView) {
        private val mImageAvatar: ImageView = mItemView.findViewById(R.id.image_avatar)
        private val mImageName: TextView = mItemView.findViewById(R.id.image_name)
        private val mDeleteImage: ImageView = mItemView.findViewById(R.id.delete_image)
        init {
            // Folme adds press feedback to the delete icon; a click reaches the view model only
            // when the view still has a context.
            Folme.useAt(mDeleteImage).touch().handleTouchOf(mDeleteImage)
            mDeleteImage.setOnClickListener {
                mDeleteImage.context?.let { context ->
                    mManagerViewModel.readyToDeleteImage(context)
                }
            }
        }
        override fun bindData(position: Int, itemData: AiSelectItem, payloads: Any?) {
            val realData = itemData as? AiSelectHeaderItem
            if (null != realData) {
                mImageName.text = realData.albumName
                //如果存在图像本身的头像路径则展示该头像
                realData.bindUrl?.let {
                    // A null or empty bindUrl loads nothing, so a recycled header keeps its
                    // previous avatar image.
                    if (it.isNotEmpty()) {
                        BindImageUtils.bindProfileImage(
                            realData.bindUrl, mImageAvatar,
                            RequestOptions().centerCrop()
                        )
                    }
                }
                // The avatar's accessibility text is set to the album name that was just bound.
                realData.apply { mImageAvatar.contentDescription = mImageName.text }
            }
        }
    }

    /**
     * Empty pages are fully described by their layouts, so binding has nothing to fill in.
     */
    inner class EmptyPageViewHolder(mItemView: View) :
        BaseBindDataViewHolder<AiSelectItem>(mItemView) {
        override fun bindData(position: Int, itemData: AiSelectItem, payloads: Any?) {
        }
    }
}
