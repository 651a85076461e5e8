/*
 * Shows a list of creation records as cards and always adds one trailing row: a footer after the
 * cards, or an empty-state view when there are no records. Each card shows a person, a theme and
 * up to four creation image slots. Each slot's state picks success, failed or loading views, and
 * the card's click handlers open the detail or photo page. The delete icon leads through a popup
 * menu and a confirm dialog, which removes the record from the shared `record` list, updates the
 * rows, then blocks while the database row and image files are deleted on the IO dispatcher.
 * Clicks, deletions and dialog exposure are reported as maps through TrackController.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.anim.AnimParams
import com.miui.gallery.util.anim.FolmeUtil
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Creation
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.widget.AiImageLoadingAnimationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import miuix.appcompat.app.AlertDialog
import miuix.appcompat.widget.PopupMenu

/**
 * `record` is kept by reference and changed in place by deletion and by updateList, so the list
 * passed in changes along with the adapter.
 */
class AiCreationRecordAdapter(
    private var record: MutableList<Creation>,
    val context: Context, private val deleteListener: DeleteListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the most recently created delete dialog so hideConfirmDialog can dismiss it; each new
     * dialog replaces it.
     */
    private var mConfirmDialog: AlertDialog? = null
    /**
     * One more row than records: with 3 records the count is 4, positions 0 to 2 are cards and
     * position 3 is the footer; with no records the count is 1.
     */
    override fun getItemCount(): Int {
        return record.size + 1
    }

    /**
     * With an empty list the single row is Footer_Empty; with 2 records position 2 gives
     * Footer_Item and positions 0 and 1 give Normal_Item.
     */
    override fun getItemViewType(position: Int): Int {
        return if (record.size == 0) Footer_Empty else if (position == record.size) Footer_Item else Normal_Item
    }

    inner class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These three lists are parallel and indexed by slot 0 to 3, filled in the order of the
         * ids in init.
         */
        val creationImage = ArrayList<ImageView>()
        val creationImageLoadingAnim = ArrayList<AiImageLoadingAnimationView>()
        val peopleImage: ImageView = itemView.findViewById(R.id.person_image)
        val peopleName: TextView = itemView.findViewById(R.id.person_title)
        val themeName: TextView = itemView.findViewById(R.id.person_subtitle)
        val deleteIcon: ImageView = itemView.findViewById(R.id.action_icon)
        val failedIcon = ArrayList<ImageView>()
        // The attach listener of each loading slot, replaced on each bind and dropped once the
        // slot no longer loads.
        private val attachListeners = arrayOfNulls<View.OnAttachStateChangeListener>(4)

        init {
            // The order of these ids fixes the slot number, so entry i of creationImageList is
            // shown in create_image_i.
            val intArray = arrayOf(
                R.id.create_image_0,
                R.id.create_image_1, R.id.create_image_2, R.id.create_image_3
            )

            for (i in intArray) {
                creationImage.add(itemView.findViewById<View>(i).findViewById(R.id.image_container))
                creationImageLoadingAnim.add(itemView.findViewById<View>(i).findViewById(R.id.loading_anim))
                failedIcon.add(itemView.findViewById<View>(i).findViewById(R.id.ai_failed_icon))
            }

            // Press feedback for the whole card: it scales to 0.98 with a zero tint and full
            // alpha.
            FolmeUtil.setCustomTouchAnim(
                itemView,
                AnimParams.Builder().setAlpha(1.0f).setTint(0.0f, 0.0f, 0.0f, 0.0f).setScale(0.98f)
                    .build(), null, null, true
            )
        }

        /**
         * Drops this slot's attach listener so a later reattach cannot restart the animation,
         * clears any image a recycled holder still showed, and removes the photo click.
         */
        fun failed(i: Int) {
            attachListeners[i]?.let(itemView::removeOnAttachStateChangeListener)
            creationImageLoadingAnim[i].stopAnimation()
            creationImageLoadingAnim[i].visibility = View.INVISIBLE
            failedIcon[i].visibility = View.VISIBLE
            creationImage[i].contentDescription = themeName.text
            creationImage[i].background = ColorDrawable(context.getColor(R.color.white_4_transparent))
            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(creationImage[i])
            creationImage[i].setOnClickListener(null)
        }

        /**
         * Resets the slot before showing the spinner: the old image and click are cleared and the
         * failed icon hidden. The animation is not started here; it runs only while the card is
         * attached to the window, through the listener registered below.
         */
        fun loading(i: Int) {
            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(creationImage[i])
            creationImage[i].setOnClickListener(null)
            creationImageLoadingAnim[i].visibility = View.VISIBLE
            failedIcon[i].visibility = View.GONE
            creationImage[i].background = context.getDrawable(R.drawable.ai_creation_preview_bg)
            // Removes the slot's previous listener first, so binding the same holder again does
            // not stack listeners that start and stop the same animation.
            attachListeners[i]?.let(itemView::removeOnAttachStateChangeListener)
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    creationImageLoadingAnim[i].startAnimation()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    creationImageLoadingAnim[i].stopAnimation()
                }
            }.also { attachListeners[i] = it })
        }

        /**
         * Loads the slot image from the creation storage path plus its imageUrl, the same path
         * refreshPictureItem puts in targetList, with a center crop.
         */
        fun success(i: Int, targetList: List<Photo>, recordItem: Creation) {
            attachListeners[i]?.let(itemView::removeOnAttachStateChangeListener)
            creationImageLoadingAnim[i].stopAnimation()
            creationImageLoadingAnim[i].visibility = View.INVISIBLE
            failedIcon[i].visibility = View.GONE

            // Cancels any load still pending for this view, so a recycled holder does not show an
            // older image.
            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(creationImage[i])

            Glide.with(AiPhotoApp.sGetAndroidContext())
                .load(StorageConstants.RELATIVE_PATH_AI_CREATION + "/" + recordItem.creationImageList[i].imageUrl)
                .transform(CenterCrop()).into(creationImage[i])
            creationImage[i].contentDescription = themeName.text
            // Example: with slot states success, failed, success, success, tapping slot 3 counts
            // two successes before it, so the photo page opens at position 2 of the three-photo
            // list, which is this slot's image.
            creationImage[i].setOnClickListener {
                // Opens the photo page on the list of successful images only, starting at this
                // slot's place among them (the successful slots before it).
                IntentUtils.jumpToPhotoPage(
                    context, targetList,
                    recordItem.creationImageList.take(i).count { it.state == AiCreationPreViewViewModel.STATE_SUCCESS }, recordItem.theme,
                    AiTrackUtils.AI_HOME_PAGE_SOURCE
                )
                trackClick(recordItem, AiTrackUtils.AI_CLICK_ELEMENT_NAME_JUMP_PHOTOPAGE)
            }
        }
    }


    /**
     * Footer and empty-state rows have nothing to bind; onBindViewHolder returns at once for them.
     */
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Both footer view types share FooterViewHolder with different layouts. Only normal cards get
     * RecordViewHolder and, on large screens, a fixed card width and height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            Footer_Item -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ai_creation_record_footer, parent, false)
                viewHolder = FooterViewHolder(view)
            }
            Footer_Empty -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ai_creation_record_empty, parent, false)
                viewHolder = FooterViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ai_creation_record_item, parent, false)
                if (BaseBuildUtil.isLargeScreen()) {
                    view.layoutParams.width =
                        context.resources.getDimensionPixelOffset(R.dimen.record_card_width)
                    view.layoutParams.height =
                        context.resources.getDimensionPixelOffset(R.dimen.record_card_height)
                }
                viewHolder = RecordViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        // The footer's position equals record.size, so going on would index past the end of
        // `record`.
        if (holder is FooterViewHolder) return
        holder.itemView.setOnClickListener(null)
        val recordItem = record[index]
        if (BaseBuildUtil.isLargeScreen()) {
            holder.itemView.layoutParams.width =
                context.resources.getDimensionPixelOffset(R.dimen.record_card_width)
            holder.itemView.layoutParams.height =
                context.resources.getDimensionPixelOffset(R.dimen.record_card_height)
        }
        // The detail page gets a new AiImage built from the record's aiImage fields, with the
        // position captured at bind time as its first argument.
        holder.itemView.setOnClickListener {
            IntentUtils.jumpToCreationDetailPage(
                context, AiImage(
                    index, recordItem.aiImage.name,
                    recordItem.aiImage.imageUrl, recordItem.aiImage.status,
                    recordItem.aiImage.aiImageToken
                )
                , recordItem.theme, recordItem.creationId
            )
            trackClick(recordItem, AiTrackUtils.AI_CLICK_ELEMENT_NAME_CHECK_DETAIL)
        }
        // Only RecordViewHolder can reach this line, because footers returned above and
        // onCreateViewHolder creates no other holder type.
        val viewHolder = holder as RecordViewHolder
        handlePersonItem(index, viewHolder, recordItem)
        refreshPictureItem(recordItem, viewHolder)
        handleDeleteIcon(viewHolder, recordItem)
    }

    /**
     * Delete flow: the icon opens a popup menu, a menu item opens the confirm dialog, and the
     * positive button removes the record.
     */
    private fun handleDeleteIcon(holder: RecordViewHolder, recordItem: Creation) {
        holder.deleteIcon.setOnClickListener {
            trackClick(recordItem, AiTrackUtils.AI_CLICK_ELEMENT_NAME_DELETE)
            val popup =
                PopupMenu(
                    context,
                    holder.deleteIcon,
                    R.style.GalleryTheme_Ai_MenuWindow_Style
                )
            popup.inflate(R.menu.ai_cretion_record_popupmenu)

            // The clicked menu item is not checked, so any item opens the dialog; returning true
            // marks the click as handled.
            popup.setOnMenuItemClickListener {
                val dialog = AlertDialog.Builder(context, R.style.AIDialog)
                    .setMessage(context.getString(R.string.ai_creation_delete_msg))
                    .setTitle(context.getString(R.string.ai_creation_delete_title))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.delete)) { _, _ ->
                        var recordIndex = -1
                        // Finds the record by creationId instead of using the bound position,
                        // because earlier deletions may have shifted positions since this card was
                        // bound.
                        for ((recordIndex2, recordItem2) in (record.withIndex())) {
                            if (recordItem2.creationId == recordItem.creationId) {
                                recordIndex = recordIndex2
                                break
                            }
                        }
                        // Skips the removal when no record matched, which leaves recordIndex at
                        // -1.
                        if (recordIndex > -1 && recordIndex < record.size) {
                            record.removeAt(recordIndex)
                            notifyItemRemoved(recordIndex)
                        }
                        // With at most one record left the footer rows must be rebuilt. Removing
                        // the last record, for example, turns position 0 from Footer_Item into
                        // Footer_Empty, which notifyItemRemoved alone does not redo.
                        if (record.size <= 1) {
                            notifyDataSetChanged()
                        }
                        if (record.isEmpty()) {
                            deleteListener.onAllItemDelete()
                        }
                        // Blocks the calling thread until the IO work ends. Image files are
                        // deleted only when deleteRecordByCreationId returns true, so a failed
                        // database delete leaves the files in place.
                        runBlocking {
                            val job = withContext(Dispatchers.IO) {
                                if (AiImageDBHelper.deleteRecordByCreationId(recordItem.creationId)) {
                                    AiGalleryUtil.deleteFileWithSha1(recordItem.creationImageList.map { it.imageUrl })
                                }
                            }
                            job
                        }

                        trackDeleteDialogClick(
                            recordItem.aiImage.aiImageToken,
                            AiTrackUtils.AI_RECORD_DELETE
                        )
                    }
                    .setNegativeButton(context.getString(android.R.string.cancel)) { _, _ ->
                        trackDeleteDialogClick(
                            recordItem.aiImage.aiImageToken,
                            AiTrackUtils.AI_RECORD_CANCEL
                        )
                    }.create()
                // Stored before show so hideConfirmDialog can reach the open dialog.
                mConfirmDialog = dialog
                dialog.show()
                // Exposure and menu-click events are sent once the dialog has been shown.
                trackDeleteDialogExpose(recordItem.aiImage.aiImageToken)
                trackDeleteMenuClick(recordItem.aiImage.aiImageToken)
                true
            }
            popup.show()
        }
    }

    /**
     * Type 0 records show a merged theme and scene title sized with the title text dimension;
     * other types show the theme name alone. The person's name and profile image are bound in both
     * cases.
     */
    private fun handlePersonItem(index: Int, holder: RecordViewHolder, recordItem: Creation) {
        if (record[index].type == 0) {
            holder.themeName.text =
                AiGalleryUtil.getMergedThemeTitle(
                    context.resources.getDimensionPixelSize(R.dimen.cleaner_item_title_text),
                    context,
                    recordItem.theme.themeName, recordItem.theme.sceneName
                )
        } else {
            holder.themeName.text = recordItem.theme.themeName
        }
        holder.peopleName.text = recordItem.aiImage.name
        BindImageUtils.bindProfileImage(
            recordItem.aiImage.imageUrl, holder.peopleImage,
            RequestOptions().centerCrop()
        )
    }

    /**
     * First collects the successful results in slot order and turns them into Photo entries with
     * the same relative path success() loads from. This list is what a slot's click hands to the
     * photo page.
     */
    private fun refreshPictureItem(recordItem: Creation, holder: RecordViewHolder) {
        val targetList = ArrayList<AiCreationResult>()
        for (i in recordItem.creationImageList) {
            if (i.state == AiCreationPreViewViewModel.STATE_SUCCESS) {
                targetList.add(i)
            }
        }
        val targetPhotoList =
            ArrayList<Photo>(targetList.map {
                Photo(
                    it.fileNo, StorageConstants.RELATIVE_PATH_AI_CREATION + "/" + it.imageUrl,
                    recordItem.creationId, it.isHd
                )
            })
        // Each slot is set from its own state; a state other than the four checked here leaves the
        // slot as it was.
        for (i in 0 until recordItem.creationImageList.size) {
            val status = recordItem.creationImageList[i].state
            if (status == AiCreationPreViewViewModel.STATE_SUCCESS) {
                holder.success(i, targetPhotoList, recordItem)
            } else if (status == AiCreationPreViewViewModel.STATE_FAILED || status == AiCreationPreViewViewModel.STATE_ALL_FAILED) {
                holder.failed(i)
            } else if (status == AiCreationPreViewViewModel.STATE_LOADING) {
                holder.loading(i)
            }
        }
        // An empty result list means nothing has come back yet, so all four slots show the loading
        // spinner.
        if (recordItem.creationImageList.isEmpty()) {
            val loadingNum = 4
            for (i in 0 until loadingNum) {
                holder.loading(i)
            }
        }
    }


    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        const val Normal_Item = 1
        const val Footer_Item = 2
        const val Footer_Empty = 3
    }

    /**
     * Reports a card click with the record's train id, theme and scene names and creation id.
     * element_location is one-based: a record with index 0 is sent as 1.
     */
    fun trackClick(recordItem: Creation, elementName: String) {
        val map = hashMapOf<String, Any>()
        map["tip"] = "1386.2.2.1.35470"
        map["page_type"] = AiTrackUtils.AI_TYPE_HOME
        map["train_id"] = recordItem.aiImage.aiImageToken
        map["subject_name_level1"] = recordItem.theme.themeName
        map["subject_name_level2"] = recordItem.theme.sceneName
        map["creation_id"] = recordItem.creationId
        map["element_location"] = recordItem.index + 1
        map["element_name"] = elementName
        TrackController.trackClick(map)
    }

    /**
     * Reports which dialog button was pressed, either the delete or the cancel element name, for
     * the given train id.
     */
    private fun trackDeleteDialogClick(trainId: String, elementName: String) {
        val map = hashMapOf<String, Any>()
        map["tip"] = "1386.2.7.1.35527"
        map["train_id"] = trainId
        map["element_name"] = elementName
        TrackController.trackClick(map)
    }

    /**
     * Reports that the delete confirm dialog was shown for the given train id.
     */
    private fun trackDeleteDialogExpose(trainId: String) {
        val map = hashMapOf<String, Any>()
        map["tip"] = "1386.2.7.1.35526"
        map["train_id"] = trainId
        TrackController.trackExpose(map)
    }

    /**
     * Reports the popup menu click that opened the delete dialog.
     */
    private fun trackDeleteMenuClick(trainId: String) {
        val map = hashMapOf<String, Any>()
        map["tip"] = "1386.2.6.1.35514"
        map["train_id"] = trainId
        map["element_name"] = AiTrackUtils.AI_CLICK_ELEMENT_NAME_DELETE_CLICK
        TrackController.trackClick(map)
    }

    /**
     * Dismisses the stored dialog only when it is showing. With no dialog stored both branches do
     * nothing, and the value of the if expression is discarded.
     */
    fun hideConfirmDialog() {
        val confirmDialog = this.mConfirmDialog
        if (confirmDialog?.isShowing == false) null else confirmDialog?.dismiss()
    }

    /**
     * Replaces the contents of the same list instance instead of swapping the reference, then
     * refreshes every row, including the footer type.
     */
    fun updateList(recordNew: List<Creation>) {
        record.clear()
        record.addAll(recordNew)
        notifyDataSetChanged()
    }
}
