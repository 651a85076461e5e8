/*
 * Drives one preview slot of an AI creation through four looks: loading, failed with a retry
 * button, failed without retry, and success. Each look is made by switching the visibility of the
 * image, loading animation, failure icon, retry button and photo-page icon, and by clearing the
 * image or loading one into it with Glide. The constructor puts the slot into the loading look at
 * once. Callers then move it on with failed, allFailed or success, and each of these sets the
 * visibility of the views it relies on.
 */
package com.xiaomi.hyper.aiphoto.ai.viewholder

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.widget.AiImageLoadingAnimationView
import com.xiaomi.hyper.aiphoto.ai.widget.AiPhotoPageIconView

import android.graphics.drawable.Drawable

/**
 * Plain wrapper, not a RecyclerView.ViewHolder. The given context is used for resource lookups,
 * while Glide requests use the application context from AiPhotoApp.
 */
class AiPreViewItemViewHolder(itemView: View, context: Context) {

    private val mImage: ImageView = itemView.findViewById(R.id.image)
    /**
     * Public, so callers can reach the icon directly; inside this class it is shown only once a
     * success load reports its image ready.
     */
    val mPhotoPageIcon: AiPhotoPageIconView = itemView.findViewById(R.id.ai_photo_page_icon)
    private val mFailedIcon: ImageView = itemView.findViewById(R.id.ai_failed_icon)
    private val mRetryIcon: Button = itemView.findViewById(R.id.ai_retry_icon)
    private val mLoadingAnim: AiImageLoadingAnimationView = itemView.findViewById(R.id.loading_anim)
    private var mContext: Context = context

    init {
        loading()
    }

    fun updateContentDescription(theme: Theme, personImage: AiImage) {
        mImage.contentDescription = personImage.name
    }

    fun loading() {
        // Clearing first cancels any request still running on the image, so an earlier success
        // load cannot land after the slot is back in loading. Removing the click listener stops
        // taps from firing a stale action.
        Glide.with(AiPhotoApp.sGetAndroidContext()).clear(mImage)
        mImage.setOnClickListener(null)
        mImage.visibility = View.VISIBLE
        mPhotoPageIcon.visibility = View.INVISIBLE
        mFailedIcon.visibility = View.INVISIBLE
        mRetryIcon.visibility = View.INVISIBLE
        mLoadingAnim.visibility = View.VISIBLE

        Glide.with(AiPhotoApp.sGetAndroidContext())
            .load(mContext.getDrawable(R.drawable.ai_creation_loading_bg))
            .transform(CenterInside())
            .into((mImage))
        // A solid color fills the slot behind the loading drawable, and FIT_END pins that drawable
        // to the bottom end of the view.
        mImage.background = ColorDrawable(Color.parseColor("#2d2d2d"))
        mImage.scaleType = ImageView.ScaleType.FIT_END

        mLoadingAnim.startAnimation()
    }

    fun failed(createAction: () -> Unit) {
        mLoadingAnim.stopAnimation()
        mLoadingAnim.visibility = View.INVISIBLE
        mImage.visibility = View.VISIBLE
        mPhotoPageIcon.visibility = View.INVISIBLE
        mFailedIcon.visibility = View.VISIBLE
        mRetryIcon.visibility = View.VISIBLE
        // The image is cleared, so only the translucent background shows behind the failure icon
        // and retry button.
        Glide.with(AiPhotoApp.sGetAndroidContext()).clear(mImage)
        mImage.background = ColorDrawable(mContext.getColor(R.color.white_12_transparent))
        // Each tap on retry calls createAction again; this method does not move the slot back to
        // loading.
        mRetryIcon.setOnClickListener {
            createAction.invoke()
        }
    }

    /**
     * Final failure look: no retry button and no callback, only the failure background drawable.
     */
    fun allFailed() {
        mLoadingAnim.stopAnimation()
        mLoadingAnim.visibility = View.INVISIBLE
        mImage.visibility = View.VISIBLE
        mPhotoPageIcon.visibility = View.INVISIBLE
        mFailedIcon.visibility = View.INVISIBLE
        mRetryIcon.visibility = View.INVISIBLE
        Glide.with(AiPhotoApp.sGetAndroidContext()).clear(mImage)
        mImage.background = mContext.getDrawable(R.drawable.ai_preview_failed_all_bg)
    }

    fun success(imageUrl : String, action: () -> Unit) {
        mLoadingAnim.stopAnimation()
        mLoadingAnim.visibility = View.INVISIBLE
        mImage.visibility = View.VISIBLE
        mFailedIcon.visibility = View.INVISIBLE
        mRetryIcon.visibility = View.INVISIBLE
        // imageUrl is a file name relative to the creation folder; for example, "a.jpg" loads
        // RELATIVE_PATH_AI_CREATION + "/a.jpg".
        Glide.with(AiPhotoApp.sGetAndroidContext())
            .load(StorageConstants.RELATIVE_PATH_AI_CREATION + "/" + imageUrl)
            .transform(CenterCrop())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide go on with its default failure handling on the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // The photo-page icon appears only after the image has arrived. Returning
                    // false still lets Glide set the drawable on mImage.
                    mPhotoPageIcon.visibility = View.VISIBLE
                    mPhotoPageIcon.applyBlur(true)
                    return false
                }
            })
            .into((mImage))
        // The click action is attached at once, before the load finishes, so a tap works even
        // while the image is still arriving.
        mImage.setOnClickListener {
            action.invoke()
        }
    }

    /**
     * Both animation methods act only while the loading animation is visible, so they never
     * restart or touch a hidden animation after failed, allFailed or success.
     */
    fun startAnim() {
        if (mLoadingAnim.visibility == View.VISIBLE) {
            mLoadingAnim.startAnimation()
        }
    }

    fun stopAnim() {
        if (mLoadingAnim.visibility == View.VISIBLE) {
            mLoadingAnim.stopAnimation()
        }
    }


}
