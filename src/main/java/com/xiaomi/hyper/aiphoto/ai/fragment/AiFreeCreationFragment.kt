/*
 * A screen where the user writes a free-text prompt for a person image taken from the activity
 * intent, can fill it with a random prompt fetched from the server, and submits it for image
 * creation. onInflateView wires the views and click handlers. The create button shows the loading
 * dialog, passes through AiCreationLimitHelper.checkCreateTime and then runs freeCreate, which
 * checks the text, calls RequestUtils.create on IO and routes the result through
 * AiGalleryUtil.handleCreateResult, whose callback is handleSuccessData. The dialog built in
 * onCreate and the job that shows it are shared by these paths, and each exit path cancels the job
 * and dismisses the dialog.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.concurrent.ThreadManager
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreationLimitHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.CommonUtil
import kotlin.properties.Delegates
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.androidbasewidget.widget.EditText
import miuix.appcompat.app.ProgressDialog

class AiFreeCreationFragment : BaseFragment() {
    private lateinit var mPersonImage: ImageView
    private lateinit var mPersonName: TextView
    private lateinit var mContentView: View
    private lateinit var mCreateButton: Button
    private lateinit var mRandomText: TextView
    private lateinit var mImage: AiImage
    private lateinit var mTextContainer: EditText
    private var mLoadingDialog: ProgressDialog? = null
    private var showDialogJob: Job? = null
    /**
     * Random prompt cache: it stays empty until a fetch succeeds, and while it is empty every
     * random click sends a new request; once filled, clicks pick from it locally.
     */
    private var mRandomList: List<String> = mutableListOf()
    /**
     * Delegates.notNull throws IllegalStateException if this is read before onContentInsetChanged
     * assigns it, and the keyboard layout listener reads it.
     */
    private var mTopPadding: Int by Delegates.notNull()

    override fun getThemeRes(): Int = R.style.GalleryTheme_Fragment_SecondaryContent_Ai

    /**
     * The top inset is stored as well as applied because the keyboard listener resets all four
     * paddings and must put the same top padding back.
     */
    override fun onContentInsetChanged(contentInset: Rect?) {
        super.onContentInsetChanged(contentInset)
        contentInset?.let {
            val topPadding = it.top
            mContentView.setPadding(0, topPadding, 0, 0)
            mTopPadding = it.top
        }
    }

    /**
     * One dialog instance is created here and shared by the create click, freeCreate,
     * hideLoadingDialog and onDestroy; it stays null if there is no activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.activity?.let {
            mLoadingDialog = AiLoadingDialogManager.getLoadingDialog(it)
        }
    }

    /**
     * The pending show job is cancelled before dismissing, so a queued show cannot reopen the
     * dialog after teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        showDialogJob?.cancel()
        mLoadingDialog?.dismiss()
    }

    override fun onInflateView(layoutInflater: LayoutInflater?, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        layoutInflater?.let {
            mContentView = it.inflate(R.layout.ai_free_creation_page, viewGroup, false)
        }
        mPersonImage = mContentView.findViewById<ImageView>(R.id.person_image)
        mPersonName = mContentView.findViewById<TextView>(R.id.person_title)
        val freeTip = mContentView.findViewById<TextView>(R.id.free_tip)
        if (BaseBuildUtil.isInternational()) {
            freeTip.setText(R.string.ai_free_create_tip)
        }
        // The `!!` makes a missing "person_image" extra throw NullPointerException during
        // inflation.
        mImage = this@AiFreeCreationFragment.activity?.intent?.getParcelableExtra("person_image")!!
        // The image load and the name are posted, so they run on a later main-loop pass rather
        // than during inflation.
        mPersonImage.post {
            Glide.with(AiPhotoApp.sGetAndroidContext()).load(mImage.imageUrl).transform(CenterCrop()).into(mPersonImage)
            mPersonName.setText(mImage.name)
        }
        mCreateButton = mContentView.findViewById<Button>(R.id.create)
        mCreateButton.setText(getString(R.string.ai_free_creation_button))
        // The show is launched as a separate child coroutine, so checkCreateTime starts without
        // waiting for it. checkCreateTime receives this scope and the dialog, and freeCreate runs
        // as its callback. `isShowing!!` throws if the dialog is null.
        mCreateButton.throttleClick {
            lifecycleScope.launch {
                launch(Dispatchers.Main) {
                    if (!mLoadingDialog?.isShowing!!) {
                        // The job is kept so that freeCreate, hideLoadingDialog and onDestroy can
                        // cancel a show that has not run yet.
                        showDialogJob = lifecycleScope.launch(Dispatchers.Main) {
                            if (!mLoadingDialog!!.isShowing) {
                                mLoadingDialog!!.show()
                            }
                        }
                    }
                }
                AiCreationLimitHelper.checkCreateTime(requireContext(), this, mLoadingDialog) {
                    freeCreate()
                }
            }
        }
        mTextContainer = mContentView.findViewById<EditText>(R.id.edit_text)
        mRandomText = mContentView.findViewById<TextView>(R.id.random_text_btn)
        mRandomText.throttleClick {
            if (mRandomList.isEmpty()) {
                lifecycleScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        try {
                            // The network call runs on IO with the image token. An mError of 0
                            // means success, and mData is then cast unchecked to List<String>.
                            val response = RequestUtils.requestRandomPrompt(mImage.aiImageToken)
                            if (0 == response.mError) {
                                mRandomList = response.mData as List<String>
                            } else {
                                AiToastUtils.makeText(mRandomText.context, mRandomText.context.getString(R.string.ai_network_failed))
                            }
                        } catch (e: Exception) {
                            DefaultLogger.e(TAG, "random prompt error =>" + e);
                            AiToastUtils.makeText(mRandomText.context, requireContext().getString(R.string.ai_network_failed))
                        }
                    }
                    // This runs back on Main after the IO block. Text is set only if the fetch
                    // filled the list, so after a failure the list stays empty and the next click
                    // retries.
                    if (mRandomList.isNotEmpty()) {
                        // Random.nextInt(size) returns 0 to size-1; for example, with 5 prompts
                        // the index is 0 to 4.
                        mTextContainer.setText(mRandomList[Random.nextInt(mRandomList.size) % mRandomList.size])
                        // Moves the cursor to the end of the inserted prompt.
                        mTextContainer.text?.let { text ->
                            mTextContainer.setSelection(text.length)
                        }
                    }
                }
            } else {
                mTextContainer.setText(mRandomList[Random.nextInt(mRandomList.size) % mRandomList.size])
                mTextContainer.text?.let { text ->
                    mTextContainer.setSelection(text.length)
                }
                // The random click event is reported only on this cached path; the first, fetching
                // click sets the text without reporting.
                trackFreeClick("1386.10.2.1.35487","随机")
            }
        }
        actionBar?.setTitle("")
        mTextContainer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enables the button only for non-blank text. freeCreate itself rejects only empty
                // text, not whitespace.
                mCreateButton.isEnabled = !s.isNullOrBlank()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Detects the soft keyboard from the visible frame. For example, with a view height of
        // 2000 and a visible bottom of 1200, the keypad height is 800, which is above 300 (15%),
        // so the bottom padding becomes 800 minus 24dp.
        mContentView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            mContentView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = mContentView.height
            val keypadHeight = screenHeight - rect.bottom

            // 键盘超出了屏幕的15%才认为是键盘弹出了。
            val softKeyBoardShow = keypadHeight > screenHeight * 0.15
            if (softKeyBoardShow) {
                mContentView.setPadding(0, mTopPadding, 0, keypadHeight - CommonUtil.dpToPx(24))
            } else {
                mContentView.setPadding(0, mTopPadding, 0, 0)
            }
        }
        mTextContainer.requestFocus()
        return mContentView
    }

    /**
     * The result's mData is cast to String and used both to open the detail page and as the record
     * key. The same prompt text fills two fields of both Theme and CreationRecord. The insert runs
     * on the work handler, off the main thread.
     */
    internal fun handleSuccessData(it: AsyncResult<*>) {
        context?.let { context ->
            IntentUtils.jumpToCreationDetailPage(context, mImage, Theme("", mTextContainer.text.toString(), mTextContainer.text.toString(), ""), it.mData as String)
        }
        ThreadManager.getWorkHandler().post {
            GalleryEntityManager.getInstance().insert(
                    CreationRecord(
                            it.mData as String,
                            mImage.aiImageToken,
                            mTextContainer.text.toString(),
                            mTextContainer.text.toString(),
                            2,
                            "",
                            "",
                            0
                    )
            )
        }

    }

    /**
     * This is reached via the checkCreateTime callback, possibly while the dialog is showing, so
     * every early return must hide it.
     */
    internal fun freeCreate() {
        if (mTextContainer?.text == null || mTextContainer.text!!.isEmpty()) {
            hideLoadingDialog()
            return
        }
        // If the fragment is detached, it returns without hiding the dialog; onDestroy dismisses
        // it later.
        val context: Context = this@AiFreeCreationFragment.context ?: return
        // The limit is 300 characters: 300 passes, while 301 shows a toast and records the
        // over-limit fail reason.
        if (mTextContainer.text!!.length > 300) {
            hideLoadingDialog()
            //上报埋点
            AiToastUtils.makeText(context, getString(R.string.ai_free_creation_text_count_exceed_limit))
            AiGalleryUtil.trackFreeFailReason(AiTrackUtils.AI_CREATE_FAILE_REASON_TEXT_OVER_LIMIT)
            return
        }

        //上报埋点
        trackFreeClick("1386.10.1.1.35486","创作图像")
        // Dismissal waits on await, so it happens after both a handled result and a caught error.
        // A CancellationException is rethrown, so lifecycle cancellation skips the dismissal lines
        // and leaves it to onDestroy.
        lifecycleScope.launch(Dispatchers.Main) {
            val job = async {
                try {
                    val response: AsyncResult<*> = withContext(Dispatchers.IO) {
                        RequestUtils.create(mImage.aiImageToken, null, mTextContainer.text.toString(), 4)
                    }
                    context?.let {
                        AiGalleryUtil.handleCreateResult(response, it, null,mImage.name) {
                            handleSuccessData(it)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DefaultLogger.e(TAG, "create error =>" + e);
                    AiToastUtils.makeText(context, getString(R.string.ai_network_failed))
                }
            }
            job.await()
            showDialogJob?.cancel()
            mLoadingDialog?.dismiss()
        }
    }

    /**
     * Posting to Main lets callers on any thread hide the dialog, and cancelling the job stops a
     * show that is still queued.
     */
    private fun hideLoadingDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            showDialogJob?.cancel()
            mLoadingDialog?.dismiss()
        }
    }

    /**
     * This title replaces the empty one set during inflation, and a page-view event with a fixed
     * tip is reported.
     */
    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        actionBar?.setTitle(getString(R.string.ai_free_theme_subtitle))
        val ext = hashMapOf<String, String>()
        ext.put("tip", "1386.10.0.1.35485")
        TrackController.trackView(ext)
    }

    internal fun trackFreeClick(tip:String,elementName:String){
        val ext = hashMapOf<String, String>()
        ext.put("tip", tip)
        ext.put("element_name", elementName)
        // slogan_title is added only when the current text exactly equals one of the cached random
        // prompts; text the user edited afterwards does not match.
        val showRandomText = mRandomList.contains(mTextContainer.text.toString())
        if (mRandomList.isNotEmpty() && showRandomText){
            ext.put("slogan_title", mTextContainer.text.toString())
        }
        TrackController.trackClick(ext)
    }

    companion object {
        private val TAG = "AiFreeCreationFragment"
    }
}
