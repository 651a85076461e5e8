package com.miui.pickdrag.blur

import android.content.Context
import android.os.Build
import android.view.WindowManager
import com.xiaomi.hyper.aiphoto.util.blur.Device
import miuix.appcompat.app.AppCompatActivity

/**
 * Blurs the windows behind the activity's window through its window settings.
 */
class BlurWindowController : BlurController() {
    var activity: AppCompatActivity? = null

    private var enabled = false
    private var alpha = 0f

    /** From Android 12 the system says whether it blurs across windows; before, high-end devices do. */
    override val isBlurOpen: Boolean
        get() {
            val host = activity ?: return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (host.getSystemService(Context.WINDOW_SERVICE) as WindowManager).isCrossWindowBlurEnabled
            } else {
                Device.isHighDevice()
            }
        }

    override fun setBlurEnabled(enabled: Boolean) {
        this.enabled = enabled
        apply()
    }

    override fun setBlurAlpha(alpha: Float) {
        this.alpha = alpha
        apply()
    }

    private fun apply() {
        val window = activity?.window ?: return
        MIUIWindowSettings.INSTANCE.setBlurRatio(window, if (enabled) alpha else 0f)
    }
}
