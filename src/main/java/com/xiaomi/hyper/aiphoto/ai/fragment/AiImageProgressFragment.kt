package com.xiaomi.hyper.aiphoto.ai.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.glide.load.model.TrainSetModel
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.utils.AiFileUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.depend.ext.GlideOptions

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

class AiImageProgressFragment {

    /**
     *接受生成work
     */
    private suspend fun collectLineData() {
        val lifecycle = lifecycle
        mViewModel.lineData
            .flowWithLifecycle(lifecycle)
            .distinctUntilChanged()
            .collectLatest { mutableStringList ->
                if (null == mutableStringList) {
                    return@collectLatest
                }
                // Groups beyond the number of lists are dropped.
                mutableStringList.values.forEachIndexed { index, mutableList ->
                    if (index < showSortGalleryList.size) {
                        fillRecycleData(
                            showSortGalleryList[index],
                            mutableList
                        )
                    }
                }
                // Only visible lists take part, and each one scrolls the opposite way from the
                // visible list before it.
                var isRight = true
                showSortGalleryList.forEach {
                    if (it.visibility == View.VISIBLE) {
                        startScroll(it, isRight)
                        isRight = !isRight
                    }
                }
            }
    }

    /**
     *重新生成
     */
    private suspend fun collectConfirmReCreateImage() {
        // CREATED keeps this collecting after the view is stopped, unlike the other flows, which
        // use the default STARTED.
        mViewModel.confirmReCreateImage
            .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
            .distinctUntilChanged()
            .collectLatest {
                // Because of distinctUntilChanged, a second true in a row does not show the dialog
                // again until a false comes in between.
                if (it) {
                    showConfirmRecreateImageDialog()
                }
            }
    }

    /**
     *进度条下的提示文字更新
     */
    private suspend fun collectWaitMsg() {
        mViewModel.waitMsg
            .flowWithLifecycle(lifecycle)
            .distinctUntilChanged()
            .collectLatest {
                // An empty message keeps the previous text on screen.
                if (it.isNotEmpty()) {
                    mWaitMsgView.text = it
                }
            }
    }

    companion object

    inner class MyAdapter(private val itemWH: Int) :
        RecyclerView.Adapter<MyAdapter.Holder>() {
        private val _data = ArrayList<AiUploadBaseImageInfo>()
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): Holder {
            val layoutInflater = LayoutInflater.from(parent.context);
            // Inflated without a parent, so the square itemWH size must be set here.
            val view = layoutInflater.inflate(R.layout.ai_create_image_progress_img_item, null, false)
            val layoutParams = RecyclerView.LayoutParams(itemWH, itemWH)
            view.layoutParams = layoutParams
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (holder.mItemView is ImageView) {
                // Maps the endless position back onto the list, so with 5 images position 7 shows
                // image 2. getItemCount returns 0 when the list is empty, so this never divides by
                // zero.
                val info = _data[position % _data.size]
                val path = info.filePath
                // With no local path, the image is fetched by its sha256 for this training set.
                if (path.isNullOrEmpty()) {
                    BindImageUtils.bindTrainSetImage(
                        model = TrainSetModel(
                            trainId = mViewModel.trainId,
                            netImageId = info.sha256,
                            base64 = RequestUtils.getGetPictureDataInBase64(),
                        ),
                        target = holder.mItemView,
                        options = RequestOptions().centerCrop().apply(GlideOptions.microThumbOf())
                    )

                } else {
                    // Uses the uri only when flag is 0, the local file is gone and a uri exists;
                    // otherwise it loads from filePath.
                    val glide = if (info.flag == 0 && !AiFileUtils.isFileExist(info.filePath) && info.uri != null) {
                        Glide.with(holder.mItemView).load(info.uri)
                    } else {
                        Glide.with(holder.mItemView).load(info.filePath)
                    }
                    glide.apply(GlideOptions.microThumbOf().centerCrop())
                        .into(holder.mItemView)
                }
            }
        }

        // Practically endless so the images loop while scrolling
        override fun getItemCount(): Int {
            return if (_data.isEmpty()) 0 else Int.MAX_VALUE
        }

        fun setData(list: List<AiUploadBaseImageInfo>) {
            _data.clear()
            _data.addAll(list)
            notifyDataSetChanged()
        }

        inner class Holder(val mItemView: View) : RecyclerView.ViewHolder(mItemView)
    }
}
