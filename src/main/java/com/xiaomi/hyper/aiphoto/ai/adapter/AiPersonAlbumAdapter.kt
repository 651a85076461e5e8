/*
 * Lists the PeopleItem photos of one person and tracks a single chosen position, with -1 meaning
 * nothing is chosen. A click toggles the choice: tapping the chosen item clears it, tapping
 * another item moves the choice there. After every click the resulting position is reported to the
 * view model's selectItem. Selection changes update visible holders in place through
 * changeSelectState and fall back to notifyItemChanged for rows that are not attached. The
 * remaining getters read the per-position fields a caller needs for download, orientation, face
 * cropping and file size.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.content.ContentUris
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.miui.gallery.util.face.FaceRegionRectF
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.viewholder.AiPersonItemViewHolder
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiPersonAlbumViewModel
import com.xiaomi.hyper.aiphoto.depend.bean.PeopleItem
import com.xiaomi.hyper.aiphoto.provider.GalleryContract

import miuix.recyclerview.widget.RecyclerView

/**
 * 人物详情的适配器
 * */
class AiPersonAlbumAdapter(
    private val mViewModel: AiPersonAlbumViewModel,
    private val mRecycleView: RecyclerView
) : Adapter<AiPersonItemViewHolder>() {
    private val _dataList = ArrayList<PeopleItem>()

    /**
     * Starts at -1 (0.dec()), the value that means no item is chosen; exitChoiceMode resets it to
     * that same value.
     */
    private var mChoicePosition: Int = 0.dec()

    override fun getItemCount(): Int {
        return _dataList.size
    }

    /**
     * Only the new position is rebound; the previously chosen row is not notified, and nothing
     * happens if the position is already chosen. The log shows the choice from before the update.
     */
    fun notifySelect(position: Int) {
        DefaultLogger.w(TAG, "notifySelect: choice position is $mChoicePosition")
        if (mChoicePosition != position) {
            mChoicePosition = position
            notifyItemChanged(position)
        }
    }

    override fun onBindViewHolder(holder: AiPersonItemViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        holder.bindData(position, mChoicePosition, _dataList[position], this)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        view ?: return
        // The clicked view's tag must hold the item position as an Int; the cast throws if the tag
        // is null or of another type.
        val position = view.tag as Int
        DefaultLogger.d(TAG, "onClick: click position is $position")
        // Example: with 3 chosen, clicking 3 clears the choice to -1, while clicking 5 moves the
        // choice to 5.
        if (mChoicePosition == position) {
            exitChoiceMode()
        } else {
            notifyWhenSelectChange(position)
        }
        // This runs after the toggle, so the view model receives -1 when the click cleared the
        // choice.
        mViewModel.selectItem(mChoicePosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AiPersonItemViewHolder {
        return AiPersonItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.ai_person_album_item, parent, false)
        )
    }

    /**
     * Both the old and the new chosen item are refreshed, together with the item just before each,
     * which always gets select=false. Moving from 3 to 5 updates 3, 2 and 4 as unselected and 5 as
     * selected.
     */
    private fun notifyWhenSelectChange(position: Int) {
        val oldPosition = mChoicePosition
        mChoicePosition = position
        //处理旧item
        dealSelectState(oldPosition, false)
        dealSelectState(oldPosition - 1, false)
        //处理新item
        dealSelectState(mChoicePosition, true)
        dealSelectState(mChoicePosition - 1, false)
    }

    /**
     * The choice is cleared first, so the old item and its predecessor see -1 as the current
     * choice when they update.
     */
    fun exitChoiceMode() {
        val oldPosition = mChoicePosition
        mChoicePosition = -1
        dealSelectState(oldPosition, false)
        dealSelectState(oldPosition - 1, false)
    }

    /**
     * When a holder is attached at that adapter position, the row is updated in place and given
     * the current choice so the holder can compare; otherwise the row is marked changed and is
     * rebound from mChoicePosition later.
     */
    private fun dealSelectState(index: Int, select: Boolean) {
        val holder = mRecycleView.findViewHolderForAdapterPosition(index)
        if (holder is AiPersonItemViewHolder) {
            holder.changeSelectState(select, index, mChoicePosition)
        } else {
            notifyItemChanged(index)
        }
    }

    /**
     * 通过position获取缩略图路径，有缩略图用缩略图，若没有用原图
     * @param position 对应position
     * */
    fun getClearThumbFilePath(position: Int): String {
        // Checks thumbFile, then localFile, then microThumbFile and returns the first non-empty
        // one; if all three are null or empty, the result is an empty string.
        _dataList[position].let {
            if (!TextUtils.isEmpty(it.thumbFile)) {
                return it.thumbFile!!
            }
            if (!TextUtils.isEmpty(it.localFile)) {
                return it.localFile!!
            }
            if (!TextUtils.isEmpty(it.microThumbFile)) {
                return it.microThumbFile!!
            }
        }
        return ""
    }

    fun setData(data: MutableList<PeopleItem>) {
        // An empty list is ignored, so the previous items and the current choice stay as they were
        // instead of being cleared.
        if (data.isEmpty()) {
            return
        }
        _dataList.clear()
        _dataList.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 通过position获取cloudId，用于进行下载，直接拼接为Uri即可
     * @param position 对应position
     * */
    fun getDownloadUri(position: Int): Uri {
        // The cloudId is appended as the last path segment; for example, a cloudId of 42 yields
        // CLOUD_URI followed by /42.
        return ContentUris.withAppendedId(
            GalleryContract.Cloud.CLOUD_URI, _dataList[position].cloudId
        )
    }

    /**
     * 通过position获取图片方向信息
     * @param position 对应position
     * */
    fun getExifOrientation(position: Int): Int {
        return _dataList[position].exifOrientation
    }

    /**
     * 获取裁剪需要用到的人脸数据
     * @param position 对应Item的position
     * */
    fun getFaceRegionRectF(position: Int): FaceRegionRectF {
        val peopleItem = _dataList[position]
        // The item stores the face box as origin plus width and height scales, which are turned
        // into left, top, right and bottom. For example, x 0.2 with width 0.3 gives left 0.2 and
        // right 0.5, and the EXIF orientation is passed along unchanged.
        return FaceRegionRectF(
            peopleItem.faceXScale,
            peopleItem.faceYScale,
            peopleItem.faceXScale + peopleItem.faceWScale,
            peopleItem.faceYScale + peopleItem.faceHScale,
            peopleItem.exifOrientation
        )
    }

    /**
     * 获取对应item的文件大小
     * @param position 对应item的position
     * */
    fun getFileLength(position: Int): Long {
        return _dataList[position].size
    }

    companion object {
        private const val TAG = "AiPersonAlbumAdapter"
    }
}
