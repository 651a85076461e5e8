/*
 * Routes the user from an AI portrait entry point to one of several screens: the photo-selection
 * guide, the person album, the creation record, a progress page or a creation-failure page.
 * jumpTargetPage is the main path. On the IO dispatcher it shows a loading dialog, reads up to two
 * recent images, and picks a branch from their count and status. A single pending image passes
 * through jumpWhenOneImage and jumpByState, which query the cloud training state and hand the code
 * to jumpByTrainState. The one shared instance holds a flag that blocks repeat guide jumps unless
 * forced, plus a tag-keyed map of weakly held result launchers.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.AiPersonAlbumDataHelper
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoGuideActivity
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.data.ImageCloudDataSource
import com.xiaomi.hyper.aiphoto.ai.data.ImageLocalDataSource

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import miuix.appcompat.app.ProgressDialog

/**
 * The constructor is private, so callers reach the single instance through getInstance, which the
 * holder object creates on first access.
 */
class AiJumpGuideHelper private constructor() {

    /**
     * Once true, jumpToSelectGuidePage returns false without starting anything unless forceToGuide
     * is passed.
     */
    private var hasJumpToGuide = false

    companion object {

        fun getInstance(): AiJumpGuideHelper {
            return SingletonHolder.instance
        }
    }

    private object SingletonHolder {
        val instance = AiJumpGuideHelper()
    }

    /**
     * Launchers are wrapped in WeakReference, so this map does not keep them alive; a collected
     * launcher reads back as null.
     */
    private val mLauncher: MutableMap<String, WeakReference<ActivityResultLauncher<*>?>> =
        mutableMapOf()

    /**
     * Shows its own dialog on Main and asks the cloud for the token's training state. A zero
     * mError with non-null data defers to jumpByTrainState; any error code or null data falls back
     * to the progress page with tracking.
     */
    private suspend fun jumpByState(
        dialogTheme: Int,
        personImage: PersonImage,
        context: Context
    ) {
        val loadingDialog =
            withContext(Dispatchers.Main) { AiLoadingDialogManager.getLoadingDialog(context, themeResId = dialogTheme) }
        val imageToken = personImage.imageToken

        val queryTrainStateRsp = RequestUtils.queryTrainState(imageToken)
        val data = queryTrainStateRsp.mData
        if (queryTrainStateRsp.mError == 0 && data != null) {
            jumpByTrainState(context, data.status, personImage)
        } else {
            IntentUtils.jumpToImageProgressPage(context, imageToken, "相册推荐页")
            trackEntranceClick(true, AiTrackUtils.AI_PROGRESS_SOURCE)
        }
        withContext(Dispatchers.Main) {
            loadingDialog.dismiss()
        }
    }

    // 按云端返回的训练状态码跳转到对应页面
    private fun jumpByTrainState(
        context: Context,
        trainState: Int,
        personImage: PersonImage
    ) {
        // For example, status 12 opens the failure page with true and 13 with false; both cancel
        // the image locally. Statuses -1 through 4 open the progress page without tracking, and
        // unlisted codes open it with tracking.
        when (trainState) {
            5 -> {
                IntentUtils.jumpToCreationRecordPage(context, AiTrackUtils.AI_GUIDE_SOUCE)
                trackEntranceClick(true, AiTrackUtils.AI_HOME_PAGE_SOURCE)
            }
            12 -> {
                IntentUtils.jumpToCreateFailPage(
                    context,
                    personImage.imagePeopleName,
                    true,
                    enterSource = "相册推荐页"
                )
                AiImageDBHelper.cancelCurrentImage(personImage)
                trackEntranceClick(true, "创建失败页")
            }
            13, 14, 15 -> {
                IntentUtils.jumpToCreateFailPage(
                    context,
                    personImage.imagePeopleName,
                    false,
                    enterSource = "相册推荐页"
                )
                AiImageDBHelper.cancelCurrentImage(personImage)
                trackEntranceClick(true, "创建失败页")
            }
            -1, 0, 1, 2, 3, 4 -> {
                IntentUtils.jumpToImageProgressPage(context, personImage.imageToken, "相册推荐页")
            }
            else -> {
                IntentUtils.jumpToImageProgressPage(context, personImage.imageToken, "相册推荐页")
                trackEntranceClick(true, AiTrackUtils.AI_PROGRESS_SOURCE)
            }
        }
    }

    /**
     * Status 101 with a train id that is not over time goes straight to the progress page with no
     * network call. An over-time one is first cancelled locally, then the cloud state decides.
     */
    private suspend fun jumpWhenOneImage(context: Context, personImage: PersonImage, uiTheme: Int) {
        if (personImage.status == 101) {
            if (AiImageStatusUtils.isTrainIdOverTime(personImage)) {
                AiImageDBHelper.cancelCurrentImage(personImage)
                jumpByState(uiTheme, personImage, context)
            } else {
                val imageToken = personImage.imageToken
                IntentUtils.jumpToImageProgressPage(context, imageToken, "相册推荐页")
                trackEntranceClick(true, AiTrackUtils.AI_PROGRESS_SOURCE)
            }
        } else {
            jumpByState(uiTheme, personImage, context)
        }
    }

    /**
     * Records a click only when isHome is true; otherwise the call does nothing.
     */
    private fun trackEntranceClick(isHome: Boolean, pageType: String){
        if(isHome){
            val param = HashMap<String, String>()
            param["tip"] = "403.103.1.1.31394"
            param["page_type"] = pageType
            TrackController.trackClick(param)
        }
    }

    /**
     * Returns null both for an unknown tag and for a launcher that has been collected.
     */
    fun getLauncher(tag: String): ActivityResultLauncher<*>? {
        return mLauncher[tag]?.get()
    }

    /**
     * Without a person album, the guide is forced, bypassing hasJumpToGuide, with the select-photo
     * action as its picker-done target. With an album, finish state is reset and
     * AiPersonAlbumActivity starts on the main thread.
     */
    suspend fun jumpByAlbumInfo(context: Context, isHome: Boolean, enterSource: String) {
        if (!AiPersonAlbumDataHelper.hasPersonAlbum(context)) {
            DefaultLogger.w("AiJumpGuideHelper", "jumpByAlbumInfo: ready jump guide page")
            jumpToSelectGuidePage(
                context,
                "com.miui.gallery.action.AI_SELECT_PHOTO",
                forceToGuide = true,
                enterSource = enterSource
            )
            trackEntranceClick(isHome, "规则介绍页")
        } else {
            DefaultLogger.w("AiJumpGuideHelper", "jumpByAlbumInfo: ready jump to person album page")
            AiGlobalHelper.resetFinishState()
            withContext(Dispatchers.Main.immediate) {
                val intent = Intent(context, AiPersonAlbumActivity::class.java)
                intent.putExtra("enter_source", enterSource)
                IntentUtils.startActivity(context, intent)
            }
            trackEntranceClick(isHome, "人物选择页")
        }
    }

    /**
     * 根据创作记录和人物相册状态跳转到对应页面
     */
    suspend fun jumpTargetPage(
        context: Context,
        ignoreCreation: Boolean = false,
        trackEntranceClick: Boolean = false,
        dialogTheme: Int = R.style.AIDialog,
        enterSource: String = AiTrackUtils.AI_HOME_PAGE_SOURCE,
        finishActivity: Activity? = null,
        loadingDialog: ProgressDialog? = null
    ) {
        // The whole flow runs on IO, and every dialog call hops to Main.
        withContext(Dispatchers.IO) {
            // A caller-supplied dialog is reused as given; only a newly created one is shown here.
            val showLoadingDialog = withContext(Dispatchers.Main) {
                loadingDialog ?: AiLoadingDialogManager.getLoadingDialog(context, themeResId = dialogTheme).also {
                    it.safeShow()
                }
            }
            var recentImages: ArrayList<PersonImage>? = null //创建记录

            if (!ignoreCreation) {
                //先查询本地，如果本地没有数据或只有一条时，再从云端查询一次
                recentImages = ImageLocalDataSource().queryImages(2)
                    .map { AiImageDBHelper.imageVoTODo(it) } as ArrayList<PersonImage>
                // Zero or one local result triggers a cloud query that replaces the list. For
                // example, one local image and two cloud images lead to the creation record page.
                if (recentImages.isEmpty() || recentImages.size == 1) {
                    withContext(Dispatchers.Main) {
                        showLoadingDialog.safeShow()
                    }
                    recentImages =
                        ImageCloudDataSource().queryImages(2)
                            .map { AiImageDBHelper.imageVoTODo(it) } as ArrayList<PersonImage>
                }
            }

            // With no list, album info decides. Exactly one image that is not an update, with
            // status 101 or a dealTrainState result of 91, takes the single-image path. Two
            // images, or one that fails those checks, open the creation record.
            if (ignoreCreation || recentImages == null || recentImages.isEmpty()) {
                jumpByAlbumInfo(context, trackEntranceClick, enterSource)
            } else if (recentImages.size == 1 &&
                      !AiImageDataWrapUtils.isUpdateImage(recentImages[0].extras) &&
                      (recentImages[0].status == 101 || AiImageStatusUtils.dealTrainState(recentImages[0].status) == 91)
            ) {
                jumpWhenOneImage(context, recentImages[0], dialogTheme)
            } else {
                IntentUtils.jumpToCreationRecordPage(context, "推荐页")
            }
            withContext(Dispatchers.Main) {
                showLoadingDialog.dismiss()
            }
            // The caller's activity is finished only after every jump and the dialog dismissal
            // have run.
            finishActivity?.finish()
        }
    }

    fun jumpToSelectGuidePage(context: Context,
                              flagValue: String? = null,
                              launcherTag: String? = null,
                              launcher: ActivityResultLauncher<*>? = null,
                              intent: Intent? = null,
                              forceToGuide: Boolean = false,
                              isUpdate: Boolean = false,
                              enterSource: String = ""
    ): Boolean {
        // Without forceToGuide, only the first call starts the guide.
        if (hasJumpToGuide && !forceToGuide) {
            return false
        }
        val guideIntent = Intent(context, AiSelectPhotoGuideActivity::class.java)
            .putExtra("enter_source", enterSource)
            .putExtra("key_force_to_guide", forceToGuide)
            .putExtra("update_person_image", isUpdate)
        if (!flagValue.isNullOrEmpty()) {
            guideIntent.putExtra("extra_picker_done_target_page_action", flagValue)
        }
        // The launcher is stored only when both tag and launcher are given. The tag travels in the
        // intent so the guide can fetch the launcher through getLauncher; the extra intent is
        // attached only in this case.
        if (launcher != null && launcherTag != null) {
            guideIntent.putExtra("key_launcher_tag", launcherTag)
            setLauncher(launcherTag, launcher)
            if (intent != null) {
                guideIntent.putExtra("key_launcher_intent", intent)
            }
        }
        context.startActivity(guideIntent)
        // Set after startActivity, so a call that throws before this line leaves the flag
        // unchanged.
        hasJumpToGuide = true
        return true
    }

    fun remove(tag: String) {
        mLauncher.remove(tag)
    }

    fun setLauncher(tag: String, launcher: ActivityResultLauncher<*>?) {
        // Replaces any earlier launcher under the same tag; passing null stores a reference that
        // reads back as null.
        mLauncher[tag] = WeakReference(launcher)
    }
}
