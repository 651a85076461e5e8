/*
 * Shows one toast at a time with a custom layout, from any thread, replacing the toast this object
 * showed last. Both makeText overloads end in the text overload. That overload drops a null
 * context or empty text, cancels the previous toast, then builds and shows the new one on the main
 * thread, and can read the text aloud for accessibility.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.miui.gallery.util.AccessibilityUtils
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import java.lang.ref.WeakReference

object AiToastUtils {
    /**
     * Held weakly so this object does not keep a finished toast alive, and only the newest toast
     * is tracked.
     */
    private var mToast: WeakReference<Toast?>? = null

    /**
     * 取消当前的展示的Toast
     */
    fun cancelCurrentToast() {
        mToast?.get()?.cancel()
    }

    /**
     * 显示一个Toast
     * @param context 上下文
     * @param resId Toast文本的资源id
     * @param duration 显示时长
     * @param speak 直接朗读text
     */
    fun makeText(context: Context?, @StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT, speak: Boolean = false) {
        if (context == null) {
            return
        }
        makeText(context, context.getString(resId), duration, speak)
    }

    /**
     * 显示一个Toast
     * @param context 上下文
     * @param text toast的文本
     * @param duration 显示时长
     * @param speak 是否直接朗读
     */
    fun makeText(context: Context?, text: CharSequence?, duration: Int = Toast.LENGTH_SHORT, speak: Boolean = false) {
        if (context == null) {
            return
        }
        if (text.isNullOrEmpty()) {
            Log.w("AiToastUtil", "makeText: text is empty")
            return
        }
        cancelCurrentToast()
        // The application context is captured instead of the caller's, so the posted task does not
        // hold an Activity.
        val cxt = context.applicationContext
        AiThreadManager.mainHandler.post {
            val toast = Toast.makeText(cxt, text, duration)
            mToast = WeakReference<Toast?>(toast)
            val view = LayoutInflater.from(cxt).inflate(R.layout.ai_toast_layout, null)
            view.findViewById<TextView>(android.R.id.message).text = text
            toast.view = view
            toast.setGravity(toast.gravity, 0, 64.dp2px())
            toast.show()
            if(speak) {
                AccessibilityUtils.speakDirectly(view, text)
            }
        }
    }
}
