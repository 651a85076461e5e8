/*
 * Runs the entry screen of the AI image feature: it lays out sample tips and a start button, and
 * lets the feature be used only after privacy consent and a server-side access check. On create it
 * sizes the views. On domestic builds it also asks for a product price to label the button. If
 * access has not been conferred yet, it shows the privacy dialog, or the no-access dialog again
 * after recreation. Agreeing runs checkAccess, which either confers access or shows a no-access
 * dialog that ends the activity. The start button needs storage permission, then goes through
 * tryToExperience to the jump helper.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.preference.BaseGalleryPreferences
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dimenPxOffset
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.pay.PayRepository
import com.xiaomi.hyper.aiphoto.ai.pay.PayUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiAgreement
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.PermissionUtil
import com.xiaomi.hyper.aiphoto.ai.utils.RecoverDataUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils
import com.xiaomi.hyper.aiphoto.permission.RequestPermissionManager
import com.xiaomi.hyper.aiphoto.util.NetworkUtils
import com.xiaomi.hyper.aiphoto.widget.RoundedFrameLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.androidbasewidget.widget.LinkMovementMethod
import miuix.animation.Folme
import miuix.appcompat.app.AlertDialog

class AiAccessActivity : AiBaseActivity() {

    /**
     * Set when the no-access dialog is shown and cleared by its confirm button. It is the only
     * state written to the saved bundle, so a recreated activity reopens that dialog instead of
     * the privacy dialog.
     */
    private var isShowingNoAccessDialog = false

    companion object {

    }

    private lateinit var mGoBtn: TextView
    private lateinit var mTipContainer1: RoundedFrameLayout
    private lateinit var mTipContainer2: RoundedFrameLayout
    private lateinit var mTipContainer3: RoundedFrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_ai_access)
        // initView must run before setBtnText, because setBtnText reads the lateinit mGoBtn that
        // initView assigns.
        initView()
        if (!BaseBuildUtil.isInternational()) {
            setBtnText()
        }
        // Without use access, the saved flag picks the dialog: true reopens the no-access dialog,
        // while a first launch or a false flag shows the privacy dialog.
        if (!AiGalleryUtil.hasUseAccess()) {
            if (savedInstanceState != null && savedInstanceState.getBoolean("key_showing_no_access_dialog", false)) {
                showNoAccessDialog()
            } else {
                showPrivacyDialog()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate, or a recreated activity falls back to the
        // privacy dialog.
        outState.putBoolean("key_showing_no_access_dialog", isShowingNoAccessDialog)
    }

    private fun initView() {
        actionBar?.hide()
        appCompatActionBar?.hide()
        mGoBtn = findViewById(R.id.go_try)
        findViewById<View>(R.id.back_image).setOnClickListener { finish() }
        val touchStyle = Folme.useAt(mGoBtn).touch()
        touchStyle.handleTouchOf(mGoBtn)
        mTipContainer1 = findViewById(R.id.tip_1)
        mTipContainer2 = findViewById(R.id.tip_2)
        mTipContainer3 = findViewById(R.id.tip_3)
        mGoBtn.setOnClickListener {
            // If hasExternalPermission returns true, tryToExperience runs at once; if it returns
            // false, only a warning is logged here. The callback's onResult then shows the
            // external request dialog when storage permission is still missing, and otherwise
            // proceeds.
            if (RequestPermissionManager.getInstance()
                    .hasExternalPermission(this, object : RequestPermissionManager.IRequestPermissionResult {
                        override fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                            // 没有权限
                            if (!PermissionUtil.hasStorageRequestPermission(applicationContext)) {
                                RequestPermissionManager.getInstance().showExternalRequestDialog(this@AiAccessActivity)
                            } else {
                                tryToExperience()
                            }
                        }
                    })
            ) {
                tryToExperience()
            } else {
                DefaultLogger.w("TAG-AiPrivacyActivity", "don't has storage permission")
            }
        }
        // fitView uses the three tip containers, so it must follow their findViewById calls above.
        fitView()
        tryToFitBtn()

        //CTA上报
        if (!BaseGalleryPreferences.CTA.isSystemCTAPermissionAllowed()) {
            BaseGalleryPreferences.CTA.setSystemCTAPermissionAllowed(true)
            trackConfirmCTA()

        }
    }

    private fun fitView() {
        // The holder view is sized to the platform's status_bar_height dimension.
        val statusBarHeight = dimenPxOffset("status_bar_height", "android")
        val statusBarHolder: View = findViewById(R.id.status_bar_holder)
        val statusBarHolderLp = statusBarHolder.layoutParams
        statusBarHolderLp.height = statusBarHeight
        statusBarHolder.layoutParams = statusBarHolderLp
        val blackHolder: View = findViewById(R.id.black_holder)
        // On large-screen folding devices both holders are hidden, and the back image and title
        // are offset by the status bar height through setViewMargin instead.
        if (BaseBuildUtil.isLargeScreenForFoldingDevice()) {
            blackHolder.visibility = View.GONE
            statusBarHolder.visibility = View.GONE
            ViewUtils.setViewMargin(findViewById(R.id.back_image), null, statusBarHeight, null, null)
            ViewUtils.setViewMargin(findViewById(R.id.title), null, statusBarHeight, null, null)
        } else {
            blackHolder.visibility = View.VISIBLE
            statusBarHolder.visibility = View.VISIBLE
        }
        // Tips 1 and 3 get picMargin in different argument positions (first versus third) of
        // setViewMargin; tip 2 gets only the shared tipBottom.
        fitTipView(mTipContainer1)
        fitTipView(mTipContainer3)
        val tipBottom = resources.getDimensionPixelOffset(R.dimen.ai_access_small_small_tip_bottom)
        val picMargin = resources.getDimensionPixelOffset(R.dimen.ai_access_tip_pic_margin)
        ViewUtils.setViewMargin(mTipContainer1, picMargin, null, null, tipBottom)
        ViewUtils.setViewMargin(mTipContainer3, null, null, picMargin, tipBottom)
        fitTipView(mTipContainer2)
        ViewUtils.setViewMargin(mTipContainer2, null, null, null, tipBottom)
    }

    /**
     * Resizes the container to the small picture size and gives only its first TextView child the
     * tip height; break stops after that one, and a container with no TextView child has only its
     * own size changed.
     */
    private fun fitTipView(tipContainer: RoundedFrameLayout) {
        val picContainerLp = tipContainer.layoutParams
        picContainerLp.height = resources.getDimensionPixelOffset(R.dimen.ai_access_small_pic_height)
        picContainerLp.width = resources.getDimensionPixelOffset(R.dimen.ai_access_small_pic_width)
        tipContainer.layoutParams = picContainerLp
        for (i: Int in 0 until tipContainer.childCount) {
            val tipView: View = tipContainer.getChildAt(i)
            if (tipView is TextView) {
                val tipLp: ViewGroup.LayoutParams = tipView.layoutParams
                tipLp.height = resources.getDimensionPixelOffset(R.dimen.ai_access_small_pic_tip_height)
                tipView.layoutParams = tipLp
                break
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only folding devices re-run fitView here; re-reading the dimensions picks up values for
        // the new configuration, and the big image is reset with a margin equal to the tip height
        // dimension.
        if (BaseBuildUtil.isFoldingDevice()) {
            fitView()
            val bigImage: ImageView = findViewById(R.id.big_pic)
            bigImage.setImageResource(R.drawable.ai_privacy_big_pic)
            ViewUtils.setViewMargin(
                bigImage,
                null,
                null,
                null,
                resources.getDimensionPixelOffset(R.dimen.ai_access_small_pic_tip_height)
            )
        }
    }

    /**
     * The coroutine holds the button and resources only through WeakReferences, so a cleared
     * reference simply skips the update. A null product leaves the fallback text; otherwise
     * PayUtils.getPriceQuality(showPrice) picks the plural form and showPrice fills its format
     * argument.
     */
    private fun setBtnText() {
        val btnReference = WeakReference(mGoBtn)
        val resourceRef = WeakReference(resources)
        lifecycleScope.launch(Dispatchers.Main) {
            val bean = PayRepository.queryAiImageProduct()
            if (bean != null) {
                btnReference.get()?.text = resourceRef.get()
                    ?.getQuantityString(
                        R.plurals.ai_image_experice_btn_text, PayUtils.getPriceQuality(bean.showPrice),
                        bean.showPrice
                    )
            } else {
                btnReference.get()?.setText(R.string.ai_ready_to_have_try)
            }
        }
    }

    private fun tryToExperience() {
        trackClick("1386.1.3.1.35497", "立即体验")
        // Access is checked again because the button can be tapped after the privacy dialog closed
        // without conferring access, for example when checkAccess returned early while offline.
        if (!AiGalleryUtil.hasUseAccess()) {
            showPrivacyDialog()
        } else {
            showLoadingDialog()
            //不直接跳转就是通过处理类跳转到目标界面
            lifecycleScope.launch {
                // mLoadingDialog is passed along so the jump helper receives the loading dialog
                // tied to this navigation.
                AiJumpGuideHelper.getInstance()
                    .jumpTargetPage(this@AiAccessActivity, false, false,0, "授权页", this@AiAccessActivity,mLoadingDialog)
            }
        }
    }

    private fun showPrivacyDialog() {
        // International builds format an HTML message with three numbered labels and the agreement
        // URLs; domestic builds use a plain string with two labels.
        val message: CharSequence = if (BaseBuildUtil.isInternational()) {
            val text: CharSequence = HtmlCompat.fromHtml(
                getString(
                    R.string.ai_image_privacy_message,
                    "1",
                    "2",
                    "3",
                    AiAgreement.privacyUrl,
                    AiAgreement.userAgreementUrl,
                    AiAgreement.privacyUrl
                ),
                0
            )
            text
        } else {
            getString(R.string.ai_image_privacy_message_cn, "1", "2")
        }
        // Not cancelable, so the user has to pick exit (finish) or agree (checkAccess).
        val dialog: AlertDialog =
            AlertDialog.Builder(this, R.style.AIDialog)
                .setTitle(R.string.ai_privacy_title)
                .setMessage(message)
                .setCancelable(false)
                .setOnShowListener {
                    val map = HashMap<String, String?>()
                    map["tip"] = "1386.1.2.1.35496"
                    TrackController.trackExpose(map)
                }
                .setNegativeButton(
                    R.string.ai_exit
                ) { _, _ ->
                    trackClick("1386.1.1.1.35467", "退出")
                    finish()
                }
                .setPositiveButton(
                    R.string.ai_agree_privacy_btn
                ) { _, _ ->
                    trackClick("1386.1.1.1.35467", "同意并继续")
                    checkAccess()
                }
                .show()
        // The message view is looked up after show() so it exists; LinkMovementMethod makes the
        // HTML links in the international message clickable.
        val messageView: View? = dialog.findViewById(miuix.appcompat.R.id.message)
        if (messageView is TextView) {
            messageView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun trackClick(tip: String, elementName: String) {
        val map = HashMap<String, String?>()
        map["tip"] = tip
        map["element_name"] = elementName
        TrackController.trackClick(map)
    }

    private fun trackConfirmCTA() {
        val map = HashMap<String, String?>()
        map["tip"] = "1386.28.0.1.35540"
        TrackController.trackClick(map)
    }

    private fun checkAccess() {
        // When offline, only a toast is shown and access stays unconferred, so the next tap on the
        // start button reaches showPrivacyDialog again.
        if (NetworkUtils.isNetworkConnected() == false) {
            AiToastUtils.makeText(this, R.string.ai_no_net_toast)
            return
        }
        val dialog = AiLoadingDialogManager.getLoadingDialog(this)
        dialog.show()
        lifecycleScope.launch {
            // The version request runs on the IO dispatcher. A nonzero mError switches to Main to
            // dismiss the loading dialog and show the no-access dialog. mError 0 recovers data,
            // confers access and dismisses on the UI thread, leaving the user on this screen to
            // tap the button.
            withContext(Dispatchers.IO) {
                val versionUpdateResult = RequestUtils.requestVersionAndCheck()
                DefaultLogger.w("TAG-AiPrivacyActivity", "checkAccess:$versionUpdateResult")
                if (versionUpdateResult.mError != 0) {
                    withContext(Dispatchers.Main) {
                        dialog.dismiss()
                        showNoAccessDialog()
                    }
                } else {
                    RecoverDataUtils.recoverData(applicationContext)
                    AiGalleryUtil.conferUseAccess()
                    runOnUiThread { dialog.dismiss() }
                }
            }
        }
    }

    /**
     * Returns the shown dialog. Its show listener sets isShowingNoAccessDialog so the state
     * survives recreation, and the confirm button clears it before finishing the activity.
     */
    fun showNoAccessDialog(): AlertDialog {
        val dialog: AlertDialog =
            AlertDialog.Builder(this, R.style.AIDialog)
                .setTitle(R.string.ai_no_access_title)
                .setMessage(R.string.ai_no_access_message)
                .setCancelable(false)
                .setOnShowListener {
                    isShowingNoAccessDialog = true
                    TrackController.trackExpose(mapOf("tip" to "1386.1.4.1.35503"))
                }
                .setPositiveButton(
                    R.string.ai_confirm
                ) { _, _ ->
                    isShowingNoAccessDialog = false
                    val map = HashMap<String, String?>()
                    map["tip"] = "1386.1.4.1.35504"
                    map["element_name"] = "我知道了"
                    TrackController.trackClick(map)
                    finish()
                }
                .show()
        return dialog
    }

    private fun tryToFitBtn() {
        // With full-screen gesture navigation, the button's bottom margin becomes 44 dp converted
        // to pixels; layout params that are not MarginLayoutParams are left untouched.
        if (AiGalleryUtil.isFullScreenGestureNav(this)) { // 全面屏，底部page往上提
            val goBtnLp = mGoBtn.layoutParams
            if (goBtnLp is ViewGroup.MarginLayoutParams) {
                val bottomMargin = 44f.dp2px()
                goBtnLp.bottomMargin = bottomMargin.toInt()
                mGoBtn.layoutParams = goBtnLp
            }
        }
    }


}
