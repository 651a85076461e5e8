/*
 * Keeps the selection page's rows in one list, mItems, in the order header, photos, placeholders,
 * with the tip row last, and maps them to three holder kinds. An inserted photo fills the first
 * placeholder or, when none is left, goes right after the last photo. A removal deletes the photo
 * and adds a placeholder before the tip. Every change goes through runSafely and rebinds the
 * header, which recounts its photos from mItems. The select state decides the tip row, the
 * countdown text and whether photos show a delete mark.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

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
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_HEADER
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_LOADING_FOOTER_ITEM
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_PHOTO_ITEM
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_PLACE_HOLDER
import com.xiaomi.hyper.aiphoto.ai.utils.AiFileUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel.SelectState

/**
 * The photo selection page: a header with the album and the count of chosen photos, the chosen
 * photos, placeholders for the cells still free, and a tip below once enough photos are chosen.
 * Chosen photos replace placeholders in place; a removed photo gives its cell back as a
 * placeholder at the end. Removal is asked of the view model, which answers through removeItem.
 */
class AiSelectPhotoResultAdapter(private val mViewModel: AiSelectPhotoViewModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows in display order. The positions given to notify calls are indices into this list, so
     * each change edits it and notifies in the same step.
     */
    private val mItems = ArrayList<AiSelectItem>()
    /**
     * The last state given to notifyBySelectState; it is read at bind time for the countdown text
     * and the delete marks.
     */
    private var mSelectState = SelectState.NONE
    /**
     * The last value from notifyCountDown. It is -1 until one arrives, and any negative value
     * hides the countdown in the header.
     */
    private var mCountDown = -1

    override fun getItemCount(): Int = mItems.size

    override fun getItemViewType(position: Int): Int = mItems[position].type

    /**
     * Rebuilds the list from scratch. Items of any other type, the tip row included, are dropped,
     * and of the shown methods only notifyBySelectState adds the tip back.
     */
    fun setData(items: List<AiSelectItem>) {
        // Header first, then photos, then free cells; the view model appends photos after them.
        val sorted = items.filter { it.type == TYPE_HEADER } +
                items.filter { it.isPhoto() } +
                items.filter { it.type == TYPE_PLACE_HOLDER }
        mItems.clear()
        mItems.addAll(sorted)
        notifyDataSetChanged()
    }

    /**
     * Example: with a header, two photos and three placeholders, the new photo replaces the
     * placeholder at index 3 and the list keeps six rows.
     */
    fun insertItem(item: AiSelectItem, recyclerView: RecyclerView) = runSafely(recyclerView) {
        // An item equal to one already listed is ignored, so repeated calls do not duplicate a
        // photo.
        if (mItems.any { it == item }) return@runSafely
        val holderIndex = mItems.indexOfFirst { it.type == TYPE_PLACE_HOLDER }
        if (holderIndex >= 0) {
            mItems[holderIndex] = item
            notifyItemChanged(holderIndex)
        } else {
            // lastPhotoIndex also counts the header, so with no photos the new row goes just after
            // the header, and with neither it goes to 0.
            val index = lastPhotoIndex() + 1
            mItems.add(index, item)
            notifyItemInserted(index)
        }
        notifyHeader()
    }

    fun removeItem(item: AiSelectItem, recyclerView: RecyclerView) = runSafely(recyclerView) {
        val index = mItems.indexOf(item)
        if (index < 0) return@runSafely
        mItems.removeAt(index)
        notifyItemRemoved(index)
        // The placeholder goes before the tip when there is one. Example: [header, photo, photo,
        // placeholder, placeholder, tip] loses the photo at 2, so the tip moves to 4. The
        // placeholder is then put at 4, which pushes the tip back to 5 and keeps six rows.
        val placeHolderIndex = mItems.indexOfFirst { it.type == TYPE_LOADING_FOOTER_ITEM }.let {
            if (it < 0) mItems.size else it
        }
        mItems.add(placeHolderIndex, AiSelectItem(TYPE_PLACE_HOLDER))
        notifyItemInserted(placeHolderIndex)
        notifyHeader()
    }

    /**
     * Renames the album shown in the header; with no header item the call changes nothing.
     */
    fun notifyImageName(name: String, recyclerView: RecyclerView) = runSafely(recyclerView) {
        (mItems.firstOrNull { it is AiSelectHeaderItem } as? AiSelectHeaderItem)?.albumName = name
        notifyHeader()
    }

    /**
     * Only the header is rebound, and it shows the count just while the state is selecting and the
     * count is 0 or more.
     */
    fun notifyCountDown(leftCount: Int, recyclerView: RecyclerView) = runSafely(recyclerView) {
        mCountDown = leftCount
        notifyHeader()
    }

    fun notifyBySelectState(state: SelectState, recyclerView: RecyclerView) = runSafely(recyclerView) {
        mSelectState = state
        // The tip shows only while an image can be created from the chosen photos.
        val footerIndex = mItems.indexOfFirst { it.type == TYPE_LOADING_FOOTER_ITEM }
        // The tip is added at the end or removed only when its presence disagrees with the state;
        // otherwise the list is left as it is.
        if (state.isCanCreateImage && footerIndex < 0) {
            mItems.add(AiSelectItem(TYPE_LOADING_FOOTER_ITEM))
            notifyItemInserted(mItems.size - 1)
        } else if (!state.isCanCreateImage && footerIndex >= 0) {
            mItems.removeAt(footerIndex)
            notifyItemRemoved(footerIndex)
        }
        // The delete marks of the photos follow the state.
        notifyItemRangeChanged(0, mItems.size)
    }

    /**
     * Only the header and the tip get their own layouts; photo, cloud, placeholder and any other
     * rows share the photo cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.layout_ai_select_photo_header, parent, false))
            TYPE_LOADING_FOOTER_ITEM -> FooterViewHolder(inflater.inflate(R.layout.layout_ai_select_photo_footer_tip, parent, false))
            else -> PhotoViewHolder(inflater.inflate(R.layout.layout_ai_select_photo_item, parent, false))
        }
    }

    /**
     * FooterViewHolder has nothing to bind. A header row that is not an AiSelectHeaderItem binds
     * null and shows the unnamed text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(mItems[position] as? AiSelectHeaderItem)
            is PhotoViewHolder -> holder.bind(mItems[position])
        }
    }

    private fun AiSelectItem.isPhoto() = type == TYPE_PHOTO_ITEM || type == TYPE_CLOUD_ITEM

    /**
     * The index of the last header or photo row, or -1 when there is neither.
     */
    private fun lastPhotoIndex() = mItems.indexOfLast { it.type == TYPE_HEADER || it.isPhoto() }

    /**
     * The header depends on the photo count in mItems and on mSelectState and mCountDown, so every
     * change rebinds it.
     */
    private fun notifyHeader() {
        val index = mItems.indexOfFirst { it.type == TYPE_HEADER }
        if (index >= 0) notifyItemChanged(index)
    }

    /** Changes wait for the next frame while the list is being laid out or scrolled. */
    private fun runSafely(recyclerView: RecyclerView, action: () -> Unit) {
        // Notifying during a layout pass makes RecyclerView throw IllegalStateException. Posting
        // the whole action keeps the list edit and its notify together.
        if (recyclerView.isComputingLayout) recyclerView.post(action) else action()
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cover: ImageView = itemView.findViewById(R.id.album_cover)
        private val name: TextView = itemView.findViewById(R.id.album_name)
        private val count: TextView = itemView.findViewById(R.id.subtitle)

        fun bind(header: AiSelectHeaderItem?) {
            val context = itemView.context
            name.text = header?.albumName?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.people_page_unname)
            if (!header?.bindUrl.isNullOrEmpty()) {
                Glide.with(cover).load(AiFileUtils.getGalleryFileUri(header!!.bindUrl!!))
                    .placeholder(R.drawable.ai_album_cover_place_holder).circleCrop().into(cover)
            }
            // The count covers local and cloud photos and is recomputed from mItems on each bind.
            val countText = context.getString(R.string.ai_select_photo_count, mItems.count { it.isPhoto() })
            // Example: while selecting with mCountDown 3, the text is the count, " · " and the
            // plural text for 3. With -1, or in any state that is not selecting, only the count
            // shows.
            count.text = if (mSelectState.isSelecting && mCountDown >= 0) {
                countText + " · " + context.resources.getQuantityString(R.plurals.ai_select_photo_time_count, mCountDown, mCountDown)
            } else {
                countText
            }
        }
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val photo: ImageView = itemView.findViewById(R.id.photo)
        private val delete: ImageView = itemView.findViewById(R.id.delete_image)

        /**
         * Local photos load through Glide from a file path. Cloud photos load through a train set
         * model built from trainId and sha256. Any other row shows the placeholder image.
         */
        fun bind(item: AiSelectItem) {
            when (item) {
                is AiSelectPhotoItem -> Glide.with(photo).load(AiFileUtils.getGalleryFileUri(getShowPath(item)))
                    .centerCrop().into(photo)
                is AiCloudPhotoItem -> BindImageUtils.bindTrainSetImage(
                    TrainSetModel(item.trainId, item.sha256, RequestUtils.getPictureDataInBase64),
                    photo,
                    RequestOptions().centerCrop()
                )
                else -> {
                    // Clearing first cancels any Glide load still aimed at this recycled view, so
                    // a late photo cannot replace the placeholder.
                    Glide.with(photo).clear(photo)
                    photo.setImageResource(R.drawable.ai_select_photo_item_place_holder)
                }
            }
            // Photos can be taken out once the automatic choice has stopped.
            val removable = item.isPhoto() && !mSelectState.isSelecting
            delete.visibility = if (removable) View.VISIBLE else View.GONE
            delete.setOnClickListener(if (removable) View.OnClickListener { mViewModel.removeItem(item) } else null)
        }

        /**
         * Prefers localPath, then thumbnailFile, then microThumbnail, and gives an empty string
         * when all are missing.
         */
        private fun getShowPath(item: AiSelectPhotoItem): String = when {
            !TextUtils.isEmpty(item.localPath) -> item.localPath
            !TextUtils.isEmpty(item.thumbnailFile) -> item.thumbnailFile!!
            else -> item.microThumbnail ?: ""
        }
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
