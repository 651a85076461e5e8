/*
 * Creates a BlurWindowController bound to the given activity, logging the result of
 * Device.isHighDevice before returning it.
 */
package com.miui.pickdrag.blur

import android.util.Log
import com.xiaomi.hyper.aiphoto.util.blur.Device
import miuix.appcompat.app.AppCompatActivity

object BlurControllerFactory {
    private val TAG: String = BlurControllerFactory::class.java.simpleName

    fun createBlurController(activity: AppCompatActivity): BlurController {
        val useWindowBlur = Device.isHighDevice()
        Log.i(TAG, "createBlurController # isHighDevice: $useWindowBlur")
        // The activity is set before the caller receives the controller.
        return BlurWindowController().also { it.activity = activity }
    }
}
