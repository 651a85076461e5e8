/*
 * Shows why creating an AI person image failed and lets the user retry or continue the upload.
 * onCreate first checks access, binds the views and wires the retry button. It then calls track(),
 * which sets mFromType, and only after that calls dealIntent(), which fills in the name and the
 * reason text and hands off to ensureDeleteImage. ensureDeleteImage loads the record by its train
 * id on an IO coroutine. It then either switches the screen to a continue-upload state or cancels
 * the record. mPersonImage, isPreUploadFail and deleteImageWhenFinish carry that result to the
 * click handler and to onDestroy.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDataWrapUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import miuix.animation.Folme

class AiImageCreateFailActivity : AiBaseActivity() {

    private lateinit var mImageNameView : TextView
    lateinit var mFailReason: TextView
    lateinit var mRecreateImageBtn: TextView

    /**
     * Cleared only when the retry button hands the record to the progress page, so onDestroy does
     * not cancel a record that page goes on with.
     */
    private var deleteImageWhenFinish = true

    /**
     * Written from the IO coroutine in ensureDeleteImage and stays null until that query returns
     * or when modelId is missing, so an early click takes the create-new path.
     */
    var mPersonImage:PersonImage? = null

    /**
     * Set true only by ensureDeleteImage; it makes the retry button continue the existing upload
     * instead of creating a new image.
     */
    var isPreUploadFail = false

    private fun dealIntent(intent: Intent) {
        val albumName = AiIntentUtils.parsePushIntent<CharSequence>(intent, "nickname")
        mImageNameView.text = albumName
        // failReason may arrive as an Int or as a numeric String: "1" becomes 1 and shows the
        // illegal-photo text, while "abc" or a missing extra gives null and shows the network
        // text.
        var failReason: Int? = AiIntentUtils.parsePushIntent<Int>(intent, "failReason")
        if(failReason == null){
            val failReasonString = AiIntentUtils.parsePushIntent<String>(intent, "failReason")
            failReason = failReasonString?.toIntOrNull()
        }
        if (failReason != null && 1 == failReason) {
            mFailReason.setText(R.string.ai_create_image_fail_by_illegal_photo)
        } else {
            mFailReason.setText(R.string.ai_create_image_fail_by_net)
        }
        ensureDeleteImage(intent)
    }

    private fun ensureDeleteImage(intent: Intent, isCurrent: Boolean = false) {
        val trainId = AiIntentUtils.parsePushIntent<String>(intent, "modelId")
        // A null or empty modelId loads nothing, so mPersonImage stays null and onDestroy cancels
        // nothing.
        if(!trainId.isNullOrEmpty()){
            lifecycleScope.launch(Dispatchers.IO) {
                val item = AiImageDBHelper.queryByTrainId(trainId)
                // The token is overwritten with the intent's id, so the progress-page jump and the
                // train_id tracking field use that id.
                item.imageToken = trainId
                mPersonImage = item
                // The pre-upload branch below needs all four tests to pass; a page opened from a
                // push, or from an intent without enter_source, always falls through to the else
                // branch.
                val resultState = AiImageStatusUtils.dealTrainState(item.status)
                // 101: pre-uploading, 90: training
                if (!isCurrent
                    && !TextUtils.equals(AiTrackUtils.AI_PUSH_SOURCE, mFromType)
                    && item.status == 101
                    && !AiImageStatusUtils.isTrainIdOverTime(item)) {
                    DefaultLogger.w(TAG, "ensureDeleteImage: is pre upload state")
                    isPreUploadFail = true
                    // The views may only be changed on the main thread, and this coroutine runs on
                    // Dispatchers.IO.
                    runOnUiThread {
                        //改变事件和文案
                        mRecreateImageBtn.setText(R.string.ai_continue_upload_photo)
                        mFailReason.text = getString(R.string.ai_photos_upload_fail_tip, mPersonImage?.imagePeopleName ?: "")
                    }
                } else {
                    // The record is cancelled unless its raw status or its mapped state is 90. For
                    // example, a pushed record with status 101 is cancelled at once.
                    if (resultState != 90 &&
                        item.status != 90
                    ) {
                        AiImageDBHelper.cancelCurrentImage(trainId)
                    }
                }
            }
        }
    }

    /**
     * Holds the entry source that track() reads; it stays "" until track() runs.
     */
    var mFromType = ""
    private fun track(isClickBtn: Boolean = false) {
        intent?.let {
            // Read as dealIntent reads it: an Int, or else a String holding the number.
            val failReason = AiIntentUtils.parsePushIntent<Int>(it, "failReason")
                ?: AiIntentUtils.parsePushIntent<String>(it, "failReason")?.toIntOrNull()
            val reason = if (failReason != null && 1 == failReason) {
                "审核没过"
            } else {
                "训练失败"
            }
            // A missing enter_source counts as the push source, which also rules out the
            // pre-upload branch in ensureDeleteImage.
            var fromType = AiIntentUtils.parsePushIntent<String>(it, "enter_source") ?: AiTrackUtils.AI_PUSH_SOURCE
            mFromType = fromType
            DefaultLogger.w(TAG, "track: from type is $fromType")
            val earlyWarningParams = HashMap<String, String?>()
            // The tip value differs between a view event and a button click.
            earlyWarningParams.put("tip", if (isClickBtn) "1386.6.0.1.35476" else "1386.6.1.1.35477")
            earlyWarningParams.put("enter_source", fromType)
            earlyWarningParams.put("reason", reason)
            earlyWarningParams.put("train_id", mPersonImage?.imageToken)
            if (isClickBtn) earlyWarningParams.put("element_name", "重新生成形象")
            TrackController.trackView(earlyWarningParams)
        }
    }

    private fun trackBackClick() {
        val earlyWarningParams = HashMap<String, String>()
        earlyWarningParams.put("tip", "1386.23.3.1.35579")
        earlyWarningParams.put("element_name", AiTrackUtils.AI_CLICK_ELEMENT_NAME_BACK)
        TrackController.trackClick(earlyWarningParams)
    }

    /**
     * finishAndRemoveTask drops the whole task, not only this activity.
     */
    override fun onBackPressed() {
        finishAndRemoveTask()
        trackBackClick()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null) {
            dealIntent(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without access the activity finishes before the layout is set; onDestroy still runs, but
        // mPersonImage is null there, so nothing is cancelled.
        if (AiGalleryUtil.hasUseAccess().not()) {
            finish()
            return
        }
        setContentView(R.layout.activity_ai_illegal_photo)
        mImageNameView = this.findViewById(R.id.album_name)
        mFailReason = this.findViewById(R.id.fail_reason)
        mRecreateImageBtn = this.findViewById<TextView>(R.id.recreate_image)
        //为底部按钮添加margin定制的底部空白区域(适配隐藏导航条)
        ViewUtils.fitButtonMarginBottom(mRecreateImageBtn)
        Folme.useAt(mRecreateImageBtn).touch().handleTouchOf(mRecreateImageBtn)
        mRecreateImageBtn.setOnClickListener {
            track(true)
            val personImage = mPersonImage
            // In the continue-upload case the existing record goes to the progress page, and
            // deleteImageWhenFinish is cleared before finish() so onDestroy keeps the record.
            if (personImage != null && isPreUploadFail){
                IntentUtils.jumpToImageProgressPage(this, personImage.imageToken, "创建失败页", true)
                deleteImageWhenFinish = false
                finish()
            }else{
                if(BaseBuildUtil.isInternational()){
                    val isUpdate = AiImageDataWrapUtils.isUpdateImage(personImage?.extras)
                            || AiImageDataWrapUtils.isCloudUpdateImage(personImage?.extras)
                    // isUpdate is true when either extras check on the loaded record says this is
                    // an update.
                    AiIntentUtils.ensureJumpToCreateImage(this, lifecycleScope, isUpdate) {
                        lifecycleScope.launch {
                            AiJumpGuideHelper.getInstance().jumpTargetPage(this@AiImageCreateFailActivity, true, false, 0, "创建失败页", this@AiImageCreateFailActivity)
                        }
                    }
                }else{
                    lifecycleScope.launch {
                        showLoadingDialog()
                        // The same lambda is passed as both the second and third callbacks, so the
                        // loading dialog is dismissed on either of those outcomes.
                        val dismissDialogAction = {
                            dismissLoadingDialog()
                        }
                        AiIntentUtils.readyToCreateImage(this@AiImageCreateFailActivity, true, "创建失败页", dismissDialogAction, dismissDialogAction, {
                            lifecycleScope.launch {
                                // The loading dialog is passed on to the jump along with this
                                // activity.
                                AiJumpGuideHelper.getInstance().jumpTargetPage(this@AiImageCreateFailActivity, true, false, 0, "创建失败页", this@AiImageCreateFailActivity, mLoadingDialog)
                            }
                        })
                    }
                }
            }
        }
        // track() must run before dealIntent so that mFromType is already set when
        // ensureDeleteImage compares it with the push source.
        track()
        dealIntent(intent)
    }

    override fun onDestroy() {
        // A record still at status 101 is cancelled when the page closes, unless it was handed to
        // the progress page.
        if (deleteImageWhenFinish) {
            // drop an image that is still in the pre-upload state
            if (mPersonImage != null && mPersonImage!!.status == 101){
                AiImageDBHelper.cancelCurrentImage(mPersonImage!!)
            }
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        DefaultLogger.d(TAG, "onOptionsItemSelected ${item.itemId}")
        // The toolbar up button also removes the whole task, as back does, but it records no
        // back-click event.
        if (item.itemId == android.R.id.home) {
            finishAndRemoveTask()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    companion object{
        private const val TAG = "TAG-AiImageCreateFailActivity"
    }
}
