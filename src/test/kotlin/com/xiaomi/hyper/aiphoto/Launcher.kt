package com.xiaomi.hyper.aiphoto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** "Start the app": mvn -q test -Dtest=Launcher -Dactivity=com.xiaomi.hyper.aiphoto.MainActivity */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun launch() {
        val name = System.getProperty("activity") ?: "com.xiaomi.hyper.aiphoto.MainActivity"
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/${a.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun dump(v: View, d: Int) {
            println("  ".repeat(d) + v.javaClass.simpleName + (if (v is TextView) " \"${v.text}\"" else ""))
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
        }
        dump(root, 0)
        println("screenshot: ${out.absolutePath}")
    }
}
