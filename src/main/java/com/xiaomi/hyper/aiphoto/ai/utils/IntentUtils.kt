/*
 * Builds and launches the intents that move between the AI photo screens, and builds the intents
 * for the external album picker and the bug-report screen. Most jump methods put their arguments
 * into extras and hand the intent to startActivity at the end of the file. That helper adds
 * FLAG_ACTIVITY_NEW_TASK when there is no Activity to start from, checks that something can handle
 * the intent, and logs instead of throwing. The methods that call context.startActivity directly
 * skip those steps, so their callers must pass a context that can start an activity and must
 * handle any exception themselves.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ContextThemeWrapper
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationDetailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationRecordActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiFreeCreationActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageCreateFailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageManagerActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiThemePickActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiThemeSquareActivity
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import com.xiaomi.hyper.aiphoto.depend.ext.Picker

abstract class IntentUtils {

    companion object {

        /**
         * Only builds the intent and does not start it; jumpToUpdateImagePage launches it. The
         * list is copied into an ArrayList so it can go in as a Serializable extra. from_album is
         * true only when peopleId is neither null nor empty: with peopleId "" it is false, while
         * server_id_of_album still gets the raw value.
         */
        fun getAiSelectPhotoPageIntent(context: Context, personImage: PersonImage, trainId: String, mediaSha256s: List<*>, fromOldVersion: Boolean): Intent {
            val intent = Intent(context, AiSelectPhotoActivity::class.java)
            intent.putExtra("update_person_image", true)
            intent.putExtra("trainId", trainId)
            intent.putExtra("enter_source", "管理更新")
            intent.putExtra("image_use_media_ids", ArrayList(mediaSha256s))
            intent.putExtra("from_old_version", fromOldVersion)
            val folderId = personImage.peopleId
            intent.putExtra("from_album", folderId.isNullOrEmpty().not())
            intent.putExtra("server_id_of_album", personImage.peopleId)
            intent.putExtra("album_name", personImage.imagePeopleName)
            return intent
        }

        /**
         * Makes an implicit intent that resolves by action inside the package set below, so the
         * caller starts it. The media and result types go in as enum ordinals, so reordering
         * Picker.MediaType or Picker.ResultType changes what the receiver reads. The two counts
         * become the pick bounds as given, without any check.
         */
        fun getPersonAlbumPickerIntent(albumName: String, imageUseMediaSha256s: String?, minCount: Int, maxCount: Int): Intent {
            val intent = Intent()
            intent.`package` = "com.miui.gallery"
            intent.setAction("com.hyper.gallery.action.PICK_ALBUM")
            intent.putExtra("album_name", albumName)
            intent.putExtra("album_id", 2147383644L)
            intent.putExtra("media_ids", imageUseMediaSha256s)
            // An empty LinkedHashSet goes in as a Serializable extra.
            intent.putExtra("picker_result_set", LinkedHashSet<Any>(0))
            intent.putExtra("extra_filter_media_type", arrayOf("image/x-adobe-dng"))
            intent.putExtra("pick-lower-bound", minCount)
            intent.putExtra("pick-upper-bound", maxCount)
            intent.putExtra("pick-need-id", true)
            intent.putExtra("picker_media_type", Picker.MediaType.IMAGE.ordinal)
            intent.putExtra("picker_result_type", Picker.ResultType.ID.ordinal)
            return intent
        }

        /**
         * A null context returns without doing anything. The launch is direct, so there is no
         * resolve check and no catch, and a ContextThemeWrapper around an Activity still gets a
         * new task.
         */
        fun jumpToCreateFailPage(context: Context?, imageName: CharSequence, failReason: Boolean,
                                 modelId: String = "", enterSource: String = AiTrackUtils.AI_HOME_PAGE_SOURCE) {
            context ?: return
            val intent = Intent(context, AiImageCreateFailActivity::class.java)
            intent.`package` = context.packageName
            intent.putExtra("nickname", imageName)
            intent.putExtra("modelId", modelId)
            intent.putExtra("enter_source", enterSource)
            // The boolean becomes an int code: true gives 1 and false gives 2.
            intent.putExtra("failReason", if (failReason) 1 else 2)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Starts the activity directly with no new-task flag and no error handling, so the context
         * must be one that can start an activity as is.
         */
        fun jumpToCreationDetailPage(context: Context, image: AiImage, theme: Theme, creationId: String) {
            val intent = Intent(context, AiCreationDetailActivity::class.java)
            intent.putExtra("theme", theme)
            intent.putExtra("person_image", image)
            intent.putExtra("requestId", creationId)
            context.startActivity(intent)
        }

        fun jumpToCreationRecordPage(context: Context, source: String) {
            val intent = Intent(context, AiCreationRecordActivity::class.java).apply {
                putExtra("source", source)
                // Assigning flags replaces any earlier flags, and startActivity may still OR in
                // FLAG_ACTIVITY_NEW_TASK afterwards.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(context, intent)
        }

        fun jumpToFeedback(context: Context) {
            // This is an implicit action with no component, so on a device where nothing handles
            // it, startActivity only logs a warning.
            val intent = Intent("miui.intent.action.BUGREPORT")
            intent.putExtra("appTitle", context.getString(R.string.app_name))
            intent.putExtra("packageName", context.packageName)
            startActivity(context, intent)
        }

        /**
         * Like the other direct launches, this skips the resolve check and the exception catch in
         * startActivity.
         */
        fun jumpToFreeCreationPage(context: Context, image: AiImage) {
            val intent = Intent(context, AiFreeCreationActivity::class.java)
            intent.putExtra("person_image", image)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }

        fun jumpToImageManagerPage(context: Context, trainId: String) {
            // Runs before the intent is built, so the reset happens even when the launch later
            // fails to resolve.
            AiGlobalHelper.resetFinishState()
            val intent = Intent(context, AiImageManagerActivity::class.java)
            intent.putExtra("trainId", trainId)
            startActivity(context, intent)
        }

        /**
         * source is nullable despite its "" default, and a null is put as a null enter_source
         * extra.
         */
        fun jumpToImageProgressPage(
            context: Context,
            trainId: String,
            source: String? = "",
            recreateDirect: Boolean = false
        ) {
            val intent = Intent(context, AiImageProgressActivity::class.java)
            intent.putExtra("trainId", trainId)
            intent.putExtra("show_image_progress", true)
            intent.putExtra("recreate_image_direct", recreateDirect)
            intent.putExtra("enter_source", source)
            startActivity(context, intent)
        }

        fun jumpToPhotoPage(context: Context, targetList: List<*>, currentIndex: Int, theme: Theme, source: String) {
            val intent = Intent(context, AiPhotoPageActivity::class.java)
            // Copied into an ArrayList so the list travels as a Serializable extra; current_index
            // is not checked against its size.
            intent.putExtra("data", ArrayList(targetList))
            intent.putExtra("current_index", currentIndex)
            intent.putExtra("theme", theme)
            intent.putExtra("source", source)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }

        fun jumpToThemePickPage(context: Context, image: AiImage, theme: ThemeSquareItem) {
            val intent = Intent(context, AiThemePickActivity::class.java)
            intent.putExtra("theme", theme)
            intent.putExtra("person_image", image)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }

        fun jumpToThemeSquarePage(context: Context, image: AiImage) {
            // On international builds this opens the free-creation screen with the same
            // person_image extra instead of the theme square.
            val cls: Class<*> = if (BaseBuildUtil.isInternational()) {
                AiFreeCreationActivity::class.java
            } else {
                AiThemeSquareActivity::class.java
            }
            val intent = Intent(context, cls)
            intent.putExtra("person_image", image)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }

        fun jumpToUpdateImagePage(context: Context, personImage: PersonImage, trainId: String, mediaSha256s: List<*>, fromOldVersionOfHyper:Boolean) {
            startActivity(context, getAiSelectPhotoPageIntent(context, personImage, trainId, mediaSha256s, fromOldVersionOfHyper))
        }

        /**
         * The flag change mutates the caller's intent. Only one wrapper level is unwrapped: a
         * ContextThemeWrapper whose baseContext is itself a wrapper still counts as a
         * non-Activity.
         */
        fun startActivity(context: Context, intent: Intent) {
            var transformContext = context
            // A themed wrapper around an activity can start it without a new task
            if (transformContext !is Activity && transformContext is ContextThemeWrapper) {
                val baseContext = transformContext.baseContext
                if (baseContext is Activity) {
                    transformContext = baseContext
                }
            }
            if (transformContext !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                // Resolution uses the application context's PackageManager, so it does not matter
                // which context was passed in.
                if (intent.resolveActivity(AiPhotoApp.sGetAndroidContext().packageManager) != null) {
                    transformContext.startActivity(intent)
                    DefaultLogger.i("IntentUtils", "startActivity:start")
                } else {
                    DefaultLogger.w("IntentUtils", "startActivity: can't resolve activity ${intent.component}")
                }
            } catch (e: Exception) {
                // Any exception from the launch is logged and swallowed, so callers get no signal
                // that the launch failed.
                DefaultLogger.e("IntentUtils", "startActivity: start activity exception ", e)
            }
        }

    }
}
