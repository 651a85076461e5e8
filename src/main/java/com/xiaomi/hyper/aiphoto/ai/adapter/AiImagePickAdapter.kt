/*
 * Backs a horizontal single-choice picker of AI images, always followed by one extra trailing item
 * that opens the image-creation flow. Adapter positions below aiImages.size map to stored images,
 * and the trailing position is a synthesized item that getImage builds on demand. onBindView
 * splits on status 92 into the creation-entry branch, which runs network, update and jump checks,
 * and the normal branch, which loads the image and wires selection and the manage-page entry.
 * updateData replaces the list through a DiffUtil pass, then resets the selection and fires
 * initPosition so the listener learns the new choice.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.glide.util.GlideUtils
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.anim.AnimParams
import com.miui.gallery.util.anim.FolmeUtil
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.widget.BorderLayout
import com.xiaomi.hyper.aiphoto.util.CommonUtil
import com.xiaomi.hyper.aiphoto.util.NetworkUtils
import com.xiaomi.hyper.aiphoto.util.UpgradeHelper
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView.SingleChoiceRecyclerViewAdapter
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView.SingleChoiceRecyclerViewAdapter.SingleChoiceViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The list passed in is owned and mutated in place by updateData and updateDataStatusWhenCancel,
 * so callers sharing it see those changes.
 */
class AiImagePickAdapter(private val aiImages: MutableList<AiImage>,
                         initPosition: Int,
                         var coroutineScope: CoroutineScope
) : SingleChoiceRecyclerViewAdapter<AiImagePickAdapter.AiImageViewHolder>() {

    /**
     * Set when the first view holder is created, which always happens before any bind that reads
     * it.
     */
    lateinit var mContext: Context
    /**
     * Remembered so initPosition() can re-announce the selection after each data update.
     */
    private var initPosition = 0
    init {
        this.initPosition = initPosition
        setLastSelectedItemPosition(initPosition)
    }

    /**
     * The lazy delegate reads coroutineScope on first use only, so reassigning that var afterwards
     * does not change the scope used by click handlers.
     */
    private val scope by lazy { coroutineScope }

    /**
     * One more than the image count for the creation entry; with 3 images there are 4 items and
     * position 3 is the entry.
     */
    override fun getItemCount() = aiImages.size + 1

    fun getImage(position: Int): AiImage {
        // the extra last item is the entry for creating a new image
        return if (position == aiImages.size) {
            // A fresh object on every call, never stored in aiImages, so it is not part of diffs
            // or token lookups.
            AiImage(aiImages.size, "", "", 92, "")
        } else {
            aiImages[position]
        }
    }

    /**
     * Returns the first image with a matching token, or null when none matches.
     */
    fun getImage(imageToken: String): AiImage? {
        return aiImages.firstOrNull {
            it.aiImageToken == imageToken }
    }

    override fun onCreateSingleChoiceViewHolder(parent: ViewGroup, viewType: Int): AiImageViewHolder {
        mContext = parent.context
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.ai_image_pick_view, parent, false)
        return AiImageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: AiImageViewHolder, position: Int) {
        // The trailing creation entry is never shown as selected; with 3 images, itemCount is 4
        // and position 3 always gets false.
        holder.setSelect(position == selectedItemPosition && position != itemCount - 1)
        holder.setItemPosition(position)
        onBindView(holder, position)
    }

    override fun onBindView(holder: AiImageViewHolder, position: Int) {
        val image = getImage(position)
        // Clears a listener left by the image branch on a recycled holder; the creation branch
        // uses throttleClick instead.
        holder.setItemViewOnClickListener(null)
        // Any item whose status is 92 is bound as the creation entry.
        if (getImage(position).status == 92) {
            holder.imageView.setBackground(
                AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.ai_image_generate_default_bg
                )
            )
            // Cancels any pending or shown Glide load so a recycled view does not keep a previous
            // image.
            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(holder.imageView)
            holder.title.maxWidth = CommonUtil.dpToPx(70F)
            holder.defaultIcon.visibility = View.VISIBLE
            holder.generationIcon.visibility = View.GONE
            holder.border.contentDescription = mContext.getString(R.string.ai_go_to_select_photo)
            // Forwards border clicks to the item view so both targets run the same handler.
            holder.border.setOnClickListener {
                holder.itemView.performClick()
            }
            holder.itemView.throttleClick {
                // Returns before showing the dialog or tracking, so offline clicks only toast.
                if (!NetworkUtils.isNetworkConnected()) {
                    AiToastUtils.makeText(mContext, R.string.ai_no_net_toast)
                    return@throttleClick
                }
                val loadingDialog = AiLoadingDialogManager.getLoadingDialog(mContext)
                loadingDialog.show()
                // Both branches run inside the update-check callback, with the loading dialog
                // already showing.
                UpgradeHelper.checkAppUpdate(mContext) {
                    if (BaseBuildUtil.isInternational()) {
                        // This path hands the dialog to ensureJumpToCreateImage, whereas the other
                        // path dismisses it in its own network callbacks.
                        AiIntentUtils.ensureJumpToCreateImage(mContext, scope, false, dialog = loadingDialog) {
                            scope.launch {
                                AiJumpGuideHelper.getInstance().jumpTargetPage(mContext, true, enterSource = AiTrackUtils.AI_HOME_PAGE_SOURCE)
                            }
                        }
                    } else {
                        scope.launch {
                            // The cast throws if the resolved context is not an Activity.
                            val activity = AiIntentUtils.tryToGetActivityContext(mContext) as Activity
                            AiIntentUtils.readyToCreateImage(activity,
                                enterSource = AiTrackUtils.AI_HOME_PAGE_SOURCE,
                                netExceptionAction = {
                                    loadingDialog.dismiss()
                                }, netFinishAction = {
                                    loadingDialog.dismiss()
                                },
                                dialogConfirmAction = {
                                    scope.launch {
                                        AiJumpGuideHelper.getInstance().jumpTargetPage(mContext, true, enterSource = AiTrackUtils.AI_HOME_PAGE_SOURCE, loadingDialog = loadingDialog)
                                    }
                                })
                        }
                    }
                }
                // Recorded for every click that passes the network check, independent of how the
                // update check turns out.
                trackImageCreateClick()
            }
        } else {
            // Normal image item: loads the image URL, shows the generation icon and enables the
            // manage entry.
            holder.imageView.background = mContext.getDrawable(R.drawable.ai_creation_preview_bg)
            BindImageUtils.bindProfileImage(image.imageUrl, holder.imageView, RequestOptions())

            holder.title.text = image.name
            holder.defaultIcon.visibility = View.GONE
            holder.generationIcon.visibility = View.VISIBLE
            // The title bar is visible only on the selected item (see setSelect), so the manage
            // page is reachable only from the current choice.
            holder.titleContainer.throttleClick {
                IntentUtils.jumpToImageManagerPage(mContext, image.aiImageToken)
                trackImageChangeClick(image.aiImageToken)
            }
            // Routes item clicks to the adapter itself, which acts as the click listener through
            // the single-choice base class.
            holder.itemView.setOnClickListener(this)
            holder.border.setOnClickListener {
                holder.itemView.performClick()
            }
            holder.border.contentDescription = image.name
        }
    }

    fun trackImageCreateClick() {
        val hashMap = HashMap<String, Any?>()
        hashMap.put("tip", "1386.2.4.1.35501")
        hashMap.put("page_type", AiTrackUtils.AI_TYPE_HOME)
        hashMap.put("element_name", AiTrackUtils.AI_CLICK_ELEMENT_NAME_IMAGE_CREATE)
        TrackController.trackClick(hashMap)
    }

    fun trackImageChangeClick(imageToken: String?) {
        val hashMap = HashMap<String, Any?>()
        hashMap.put("tip", "1386.2.1.1.35469")
        hashMap.put("page_type", AiTrackUtils.AI_TYPE_HOME)
        hashMap.put("train_id", imageToken)
        hashMap.put("element_name", AiTrackUtils.AI_CLICK_ELEMENT_NAME_IMAGE_CHANGE_ENTRY)
        TrackController.trackClick(hashMap)
    }

    /**
     * A payload of 1 redoes the selection flag and the full bind; any other non-empty payload
     * leaves the holder untouched.
     */
    override fun onBindViewHolder(holder: AiImageViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // No payload means a full rebind through the superclass.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val payload = payloads[0]
            if (payload == 1) {
                holder.setSelect(position == selectedItemPosition && position != itemCount - 1)
                holder.setItemPosition(position)
                onBindView(holder, position)
            }
        }
    }

    inner class AiImageViewHolder(itemView: View) : SingleChoiceViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.theme_icon)
        val titleContainer: View = itemView.findViewById(R.id.generate_bar)
        val defaultIcon: ImageView = itemView.findViewById(R.id.default_icon)
        val title: TextView = itemView.findViewById(R.id.generation_text)
        val border: BorderLayout = itemView.findViewById(R.id.border)
        val generationIcon: ImageView = itemView.findViewById(R.id.generation_icon)

        init {
            // Press feedback scales the item to 95% with alpha kept at 1 and no tint.
            FolmeUtil.setCustomTouchAnim(
                itemView,
                AnimParams.Builder().setAlpha(1f).setTint(0f, 0f, 0f, 0f).setScale(0.95f).build(),
                null,
                null,
                true
            )
        }
         /**
          * Selection toggles the border's checked state and shows the title bar together.
          */
         override fun setSelect(select: Boolean) {
            border.onChecked(select)
            titleContainer.visibility= if(select) View.VISIBLE else View.GONE
        }
    }

    /**
     * Compares only stored images; the trailing entry is not in either list, so diff positions
     * match adapter positions below aiImages.size.
     */
    private class ResultDiffCallback(private val mOldList: MutableList<AiImage>?, private val mNewList: MutableList<AiImage>?) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A null list yields an empty token, so two null lists compare as the same item.
            val oldToken = mOldList?.get(oldItemPosition)?.aiImageToken ?: ""
            val newToken = mNewList?.get(newItemPosition)?.aiImageToken ?: ""
            return oldToken == newToken
        }

        /**
         * Items are equal in content when the id extracted from the image URL and the status both
         * match; name changes are not compared here.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            var oldContent = ""
            var oldStatus = 0
            var newContent = ""
            var newStatus = 0
            mOldList?.let {
                // Guards the index; an out-of-range side keeps empty content and status 0.
                if (oldItemPosition < it.size) {
                    oldContent = GlideUtils.extractIdFromUrl(it[oldItemPosition].imageUrl)
                    oldStatus = it[oldItemPosition].status
                }
            }
            mNewList?.let {
                if (newItemPosition < it.size) {
                    newContent = GlideUtils.extractIdFromUrl(it[newItemPosition].imageUrl)
                    newStatus = it[newItemPosition].status
                }
            }
            return oldContent == newContent && newStatus == oldStatus
        }

        override fun getOldListSize(): Int {
            return mOldList?.size ?: 0
        }

        override fun getNewListSize(): Int {
            return mNewList?.size ?: 0
        }

    }

    fun updateData(newDataList: MutableList<AiImage>, initPosition: Int) {
        // calculateDiff reads aiImages before the clear, and the callback holds the same list
        // object, so the diff has to finish before the list is replaced.
        DiffUtil.calculateDiff(ResultDiffCallback(aiImages, newDataList)).run {
            aiImages.clear()
            aiImages.addAll(newDataList)
            this.dispatchUpdatesTo(this@AiImagePickAdapter)
        }
        // Stores the new selection before notifyDataSetChanged so the full rebind draws the new
        // selected item.
        this.initPosition = initPosition
        super.setSelectedItemPosition(initPosition)
        notifyDataSetChanged()
        // Runs last so the listener sees the replaced data and selection.
        initPosition()
    }

    fun initPosition() {
        // Skips the callback when no listener is set or the position is not a stored image; with 3
        // images, initPosition 3 (the creation entry) fires nothing.
        if (mItemSelectChangeListener != null && initPosition < aiImages.size) {
            mItemSelectChangeListener!!.onItemSelect(this, initPosition, true)
            setLastSelectedItemPosition(initPosition)
        }
    }

    /**
     * Copies the status onto the first image with a matching token, in place, without notifying
     * the adapter, so callers must trigger a rebind to show it.
     */
    fun updateDataStatusWhenCancel(personImage: PersonImage) {
        if (aiImages.isEmpty()) {
            return
        }
        for (aiImage in aiImages) {
            if (TextUtils.equals(personImage.imageToken, aiImage.aiImageToken)) {
                aiImage.status = personImage.status
                break
            }
        }
    }
}
