/*
 * Shows full-screen photos one per page and lets the user ask a server to enhance any photo not
 * yet marked HD. Binding loads each image twice through Glide: once into the PhotoView, and once
 * as a preload whose callback chooses between the finish icon and a clickable enhance bar. Tapping
 * the bar blurs the image, starts an 18-second countdown on the main thread and runs
 * performNetworkRequest on the IO dispatcher. A bitmap result cancels the countdown and replaces
 * the image, while the countdown's onFinish restores the bar and reports failure. A saved result
 * also rewrites the Photo in place and updates the imageInfo JSON of its CreationRecord.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.glide.load.resource.bitmap.GaussianColorBlur
import com.miui.gallery.util.BitmapUtils
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import miuix.androidbasewidget.widget.ProgressBar

import org.json.JSONArray
import org.json.JSONObject

/*
    详情页面，已有照片与可以进行超分的照片都用这个类来进行加载，只不过详情页显示原图的时候会多一个增强按钮
 */
class AiPhotoPagerAdapter(
    private val activity: Activity,
    private val photos: MutableList<Photo>,
    val theme: Theme,
    val source: String
) : RecyclerView.Adapter<AiPhotoPagerAdapter.PhotoViewHolder>() {
    /**
     * Set by any enhance tap or countdown finish, and nothing in this class sets it back to false;
     * while it is true, onViewRecycled clears the Glide request of each recycled holder.
     */
    private var clicked: Boolean = false

    /**
     * The hosting activity must implement LifecycleOwner, or constructing the adapter throws
     * ClassCastException; its scope and lifecycle bound the enhance coroutine and countdown.
     */
    private val lifecycleOwner = activity as LifecycleOwner

    /**
     * Assigned in onCreateViewHolder, so it is set before any holder exists; the countdown reads
     * strings, plurals and the toast context from it.
     */
    lateinit var mContext: Context

    /**
     * The three methods below only toggle visibility, moving a page's bar between idle, waiting
     * and finished states.
     */
    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: PhotoView = itemView.findViewById(R.id.photo_image_view)
        val generationBar: RelativeLayout = itemView.findViewById(R.id.photo_generation)
        val textView: TextView = itemView.findViewById(R.id.generation_text)
        private val icon: ImageView = itemView.findViewById(R.id.generation_icon)
        private val iconFinish: ImageView = itemView.findViewById(R.id.photo_generation_finish)
        private val loadingBar: ProgressBar = itemView.findViewById(R.id.generation_loading)

        /**
         * Finished state, used for photos already HD and after a successful enhancement; the whole
         * bar is hidden and only the finish icon stays.
         */
        fun finishLoading() {
            generationBar.visibility = View.INVISIBLE
            iconFinish.visibility = View.VISIBLE
        }

        /**
         * Waiting state; it is called on every countdown tick, so repeated calls only repeat the
         * same visibility values.
         */
        fun startLoading() {
            icon.visibility = View.INVISIBLE
            iconFinish.visibility = View.INVISIBLE
            loadingBar.visibility = View.VISIBLE
        }

        /**
         * Idle state, used before the first tap and after a timeout; the finish icon is left as it
         * was.
         */
        fun stopLoading() {
            icon.visibility = View.VISIBLE
            loadingBar.visibility = View.INVISIBLE
        }
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = photos[position]
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(AiPhotoApp.sGetAndroidContext()).load(photo.imageUrl)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.imageView)
        // The exit gesture on the PhotoView closes the whole activity, not just the page.
        holder.imageView.setOnExitListener {
            activity.finish()
        }
        // This request only preloads into Glide's cache, and its listener decides the bar state
        // for the page. Both listener methods return false, so Glide's normal handling still runs.
        Glide.with(AiPhotoApp.sGetAndroidContext())
            .load(photo.imageUrl)
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // isHd is read when the preload completes; after a saved enhancement the Photo
                    // already holds the new path and true, so a rebind shows the finish icon.
                    if (photo.isHd) {
                        holder.finishLoading()
                    } else {
                        holder.generationBar.visibility = View.VISIBLE

                        holder.stopLoading()
                        // Clickability is turned off at once so a second tap cannot launch a
                        // second request; only the countdown's onFinish turns it back on.
                        holder.generationBar.setOnClickListener {
                            holder.generationBar.isClickable = false
                            // 标记需要释放内存
                            clicked = true
                            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(holder.imageView)
                            Glide.with(AiPhotoApp.sGetAndroidContext()).load(photo.imageUrl)
                                .transform(GaussianColorBlur(83, Color.parseColor("#335C5C5C")))
                                .transition(DrawableTransitionOptions.withCrossFade(50))
                                .into(holder.imageView)

                            // Tied to the screen: leaving it cancels the request's coroutine and
                            // the countdown, so no stale view is updated and no toast follows.
                            lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                val countdownTimer = startCountdown(
                                    holder, photo.imageUrl
                                )
                                // Each tap adds another observer; on destroy it cancels that tap's
                                // timer, so onTick and onFinish stop touching the views.
                                lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                                    if (event == Lifecycle.Event.ON_DESTROY) countdownTimer.cancel()
                                })
                                try {
                                    // 启动倒计时，若一直卡住，18秒后自动结束
                                    countdownTimer.start()
                                    // The decode, request, save and database update all run on the
                                    // IO dispatcher; the coroutine resumes on Main before any view
                                    // is touched.
                                    val result = withContext(Dispatchers.IO) {
                                        performNetworkRequest(photo)
                                    }
                                    // A null result means the server reported an error code; the
                                    // timer is left running, so the failure shows only when the 18
                                    // seconds end.
                                    if (result != null) {
                                        countdownTimer.cancel()
                                        holder.finishLoading()
                                        // The returned bitmap is shown directly; later binds pick
                                        // up the saved file through photo.imageUrl.
                                        Glide.with(AiPhotoApp.sGetAndroidContext()).clear(holder.imageView)
                                        Glide.with(AiPhotoApp.sGetAndroidContext()).load(result)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(holder.imageView)

                                    }

                                } catch (e: Exception) {
                                    // A failure shows at once instead of at the timeout; leaving
                                    // the screen (cancellation) shows nothing.
                                    countdownTimer.cancel()
                                    if (e !is CancellationException) countdownTimer.onFinish()
                                }
                            }
                            // Counted on every tap, whatever the request's outcome.
                            trackEnhanceClick()
                        }
                    }
                    return false
                }
            }).preload()
    }

    /**
     * Runs off the main thread and, besides returning the enhanced bitmap or null, reports the
     * stat, may write a new JPEG, mutates photo and updates the database.
     */
    private fun performNetworkRequest(photo: Photo): Bitmap? {
        // 执行实际的网络请求
         val bitmap= BitmapFactory.decodeFile(photo.imageUrl)
        val result = RequestUtils.requestEnhanceImage(bitmap,theme.sceneName,theme.id)
        // Only an mError of 0 counts as success; any other code falls through to the final return
        // null.
        val finish = result.mError == 0
        trackEnhanceStat(theme,source,finish)
        if(finish){
            val path= AiGalleryUtil.savePicToFileInSha1 { outputStream ->
                BitmapUtils.saveBitmapToOutputStream(
                    result.mData as Bitmap, Bitmap.CompressFormat.JPEG,outputStream)
            }
            // If saving fails, the bitmap is still returned and shown, but photo keeps its old
            // path and isHd value and no record changes.
            if(path != null) {
                // Example: with a saved name "ab12.jpg", imageUrl becomes
                // RELATIVE_PATH_AI_CREATION + "/ab12.jpg".
                photo.imageUrl=StorageConstants.RELATIVE_PATH_AI_CREATION+"/"+ path
                photo.isHd = true
                // Without a matching record the method returns early; photo is already updated in
                // memory but nothing is written to the database.
                val record = GalleryEntityManager.getInstance().find(
                    CreationRecord::class.java, "creation_id = ?", arrayOf(
                        photo.creationId
                    )
                ) ?: return result.mData as Bitmap?
                val extraInfo = if(record.extraInfo.isNullOrEmpty()){
                    JSONObject()
                }else{
                    JSONObject(record.extraInfo)
                }
                val imageInfoArray=if (record.extraInfo.isNullOrEmpty()){
                    JSONArray()
                }else{
                    extraInfo.getJSONArray("imageInfo")
                }
                var index: Int = -1
                var jsonImage: JSONObject
                // Finds the imageInfo entry whose fileNo equals photo.fileNo; the loop stops at the
                // first match. With no match, a new entry is added.
                for (i: Int in 0 until imageInfoArray.length()) {
                    jsonImage = imageInfoArray.getJSONObject(i)
                    if (jsonImage.getInt("fileNo") == photo.fileNo) {
                        index = i
                        break
                    }
                }
                // Example: entries with fileNo 1, 2, 3 and photo.fileNo 2 give index 1; that
                // object keeps its other keys, gets the new imageUrl, isHd true and success
                // status, and is moved to the end, leaving the order 1, 3, 2.
                val jsonTmp=(if (index >= 0) imageInfoArray.getJSONObject(index) else JSONObject()).put("fileNo",photo.fileNo).put("imageUrl",path).put("isHd",true).put("status",AiCreationPreViewViewModel.STATE_SUCCESS)
                // With no match index is -1, which Android's JSONArray.remove ignores as out of
                // range, so the new object is only appended.
                imageInfoArray.remove(index)
                imageInfoArray.put(jsonTmp)
                extraInfo.put("imageInfo",imageInfoArray)
                record.extraInfo=extraInfo.toString()
                // The whole extraInfo string is written back, so keys other than imageInfo are
                // kept.
                GalleryEntityManager.getInstance().update(record)
            }

            return result.mData as Bitmap?
        }
        return null
    }

    /**
     * The returned timer is not started here; the caller starts and cancels it.
     */
    private fun startCountdown(
        holder: PhotoViewHolder,
        imageUrl: String
    ): CountDownTimer {
        return object : CountDownTimer(TimeUnit.SECONDS.toMillis(18), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // toSeconds truncates, so 12,700 ms left shows 12, and the same count picks the
                // plural form.
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)

                holder.textView.text = mContext.resources.getQuantityString(
                    R.plurals.ai_enhance_bar_waiting,
                    seconds.toInt(),
                    seconds
                )
                holder.startLoading()
            }

            /**
             * Runs on timeout and from the catch in onBindViewHolder; it reports a failed stat,
             * reloads the image, re-enables the bar and sets clicked.
             */
            override fun onFinish() {
                trackEnhanceStat(theme,source,false)
                AiToastUtils.makeText(mContext, mContext.getString(R.string.ai_enhance_bar_failed))
                holder.textView.text = mContext.getString(R.string.ai_enhance_bar_default)
                holder.stopLoading()
                // imageUrl is the path captured at tap time, so the unblurred image replaces the
                // blurred placeholder.
                Glide.with(AiPhotoApp.sGetAndroidContext()).load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView)
                holder.generationBar.isClickable = true
                clicked = true
            }
        }
    }

    private fun trackEnhanceClick() {
        val map = HashMap<String, Any>()
        map["tip"]="1386.12.2.1.36212"
        TrackController.trackClick(map)
    }

    /**
     * Called from the IO thread after each request and from onFinish on the main thread. A blank
     * sceneName sends the free-theme title at both subject levels; otherwise level1 is the theme
     * name and level2 the scene name.
     */
    private fun trackEnhanceStat(theme: Theme, source: String, finish: Boolean) {
        val map = HashMap<String,Any>()
        map["page_type"]=source
        if (theme.sceneName.isBlank()) {
            map["subject_name_level1"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
            map["subject_name_level2"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
        } else {
            map["subject_name_level2"] = theme.sceneName
            map["subject_name_level1"] = theme.themeName
        }
        map["tip"]="1386.14.0.1.35500"
        map["status"] = if(finish)AiTrackUtils.AI_CREAION_DETAIL_SUCCESS else AiTrackUtils.AI_CREAION_DETAIL_FAILED
        TrackController.trackStats(map)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.ai_photo_image_view, parent, false)
        val loading = view.findViewById<ProgressBar>(R.id.generation_loading)
        // 关闭夜间模式的强制暗化
        loading.isForceDarkAllowed=false
        // Overwritten on each inflation with the RecyclerView's context.
        mContext = parent.context
        return PhotoViewHolder(view)
    }

    override fun onViewRecycled(holder: PhotoViewHolder) {
        super.onViewRecycled(holder)
        if(clicked){
            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(holder.imageView)
        }
    }

    override fun getItemCount(): Int = photos.size

    /**
     * Reflects the in-memory change made by performNetworkRequest, so it reads true right after a
     * saved enhancement.
     */
    fun getPhotoHd(position: Int) = photos[position].isHd

    /**
     * Returns the relative creation path after a saved enhancement, otherwise the path the adapter
     * was given.
     */
    fun getPhotoPath(position: Int) = photos[position].imageUrl
}
