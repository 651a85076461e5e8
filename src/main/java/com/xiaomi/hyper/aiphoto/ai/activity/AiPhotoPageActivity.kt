/*
 * Hosts the AI photo page fragment declared in the layout, sets a dark status and navigation bar,
 * and gives the window a blurred or black background. onCreate first calls addBlurMode. That
 * method turns on pass-through window blur through reflection and a MiuiBlurUiHelper. If it
 * returns false, onCreate falls back to a BlurController, or to an opaque black decor background
 * when that controller reports blur as off. The toolbar home button and system back both end in
 * the fragment's handleBackPress.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.miui.gallery.util.BaseScreenUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.miui.pickdrag.blur.BlurController
import com.miui.pickdrag.blur.BlurControllerFactory
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.fragment.AiPhotoPageFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.util.SystemBarManager
import miuix.theme.token.BlurToken
import miuix.view.MiuiBlurUiHelper

public class AiPhotoPageActivity : AiBaseActivity() {
    /**
     * Assigned only on the fallback path in onCreate, so it stays null whenever addBlurMode
     * succeeds.
     */
    private var mBlurController: BlurController? = null
    /**
     * Initialized only when addBlurMode gets past the reflective call; reading it after a false
     * return throws UninitializedPropertyAccessException.
     */
    private lateinit var mBlurHelper: MiuiBlurUiHelper
    /**
     * Set in onCreate and used by both back paths, so back handling depends on onCreate having
     * run.
     */
    private lateinit var aiPhotoPageFragment: AiPhotoPageFragment

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ai_photo_page_activity)
        SystemBarManager.setLightStatusBar(this, false)
        SystemBarManager.setNavigationBar(this, false, Color.BLACK)
        title = ""
        // The cast is not a safe cast, so it throws if the layout holds no fragment of this type
        // under that id.
        aiPhotoPageFragment = this.supportFragmentManager.findFragmentById(R.id.ai_photo_page_fragment) as AiPhotoPageFragment

        // Fall back to the blur controller when window blur is not available
        if (!addBlurMode()) {
            mBlurController = BlurControllerFactory.createBlurController(this)
            if (mBlurController!!.isBlurOpen) {
                mBlurController!!.setBlurEnabled(true)
                mBlurController!!.setBlurAlpha(1.81f)
            } else {
                // Without any blur, an opaque black background keeps the content over a solid
                // backdrop.
                window.decorView.background = ColorDrawable(Color.BLACK)
            }
        }
    }

    /**
     * Returns true only when AiGalleryUtil reports blur support and the reflective call succeeds.
     * Any exception, such as the method not existing on this platform, is logged and returns
     * false, and onCreate then takes its fallback.
     */
    private fun addBlurMode(): Boolean {
        if (AiGalleryUtil.isSupportBlur(this)) {
            try {
                val rootView = window.decorView.rootView
                // getMethod matches exact parameter types, so the primitive boolean class is
                // needed to find the boolean overload.
                val setPassWindowBlurEnabled = View::class.java.getMethod("setPassWindowBlurEnabled", Boolean::class.javaPrimitiveType)
                setPassWindowBlurEnabled.invoke(rootView, true)
            } catch (e: Exception) {
                DefaultLogger.d("AiPhotoPageActivity", "blur mode error: $e")
                return false
            }
            // The callback supplies the dark default blend colour and mode whenever the helper
            // builds its blur parameters; the state-change callbacks do nothing.
            mBlurHelper = MiuiBlurUiHelper(
                    this, window.decorView, false,
                    object : MiuiBlurUiHelper.BlurStateCallback {
                        override fun onCreateBlurParams(helper: MiuiBlurUiHelper) {
                            helper.setBlurParams(BlurToken.BlendColor.Dark.DEFAULT, BlurToken.BlendMode.Dark.DEFAULT, 66)
                        }

                        override fun onBlurApplyStateChanged(applied: Boolean) {}

                        override fun onBlurEnableStateChanged(enabled: Boolean) {}
                    })
            // Support is declared, then enabled, then applied.
            mBlurHelper.setSupportBlur(true)
            mBlurHelper.setEnableBlur(true)
            mBlurHelper.applyBlur(true)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button is forwarded to the fragment, and the event still reaches super.
        if (item.itemId == android.R.id.home) {
            aiPhotoPageFragment.handleBackPress()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Added on each resume under full-screen gesture navigation; this class never clears it.
        if (BaseScreenUtil.isFullScreenGestureNav(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    override fun useBackInvokedDispatcher(): Boolean {
        return true
    }

    override fun onBackPressed() {
        // The default back handling runs first, then the fragment is told.
        super.onBackPressed()
        aiPhotoPageFragment.handleBackPress()
    }

    companion object
}
