/*
 * Runs the app's activities through Robolectric controllers kept on a stack whose last entry is
 * the top activity. launch builds the first intent, then loops: it idles the main looper, calls
 * follow and taps the next pending text. follow turns launches that Robolectric recorded into new
 * stack entries through start and open, and pops finished activities, sending their results down.
 * The handled and requests collections are shared by follow, start and open: handled keeps an
 * intent from being started twice, and requests maps a controller to the intent it answers. At the
 * end the top activity's windows are drawn into one bitmap.
 */
package com.xiaomi.hyper.aiphoto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import java.io.File
import java.time.Duration

/**
 * "Start the app": starts the stand-ins (standin.StandIns), then the activity named by -Dactivity
 * (default MainActivity) with the extras of -Dextras ("key=value;key:int=1;key:bool=true"). It
 * runs the main looper until nothing happened for -Dwait ms, answers the consent screen with -Dconsent (a result code,
 * default -1 = agreed; 666 = refused), taps the buttons whose texts -Dtap names (";" between
 * them; "@name" = the app's string of that name) as they show, follows the activities started, prints the view tree of the last one and
 * its windows and saves target/screenshots/<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers in the order their activities were opened; follow never pops the last one, so
     * the stack keeps a top for windows and the screenshot.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Compared by Intent.FilterComparison, which ignores extras: a later intent that differs only
     * in its extras counts as handled. Entries are never removed.
     */
    private val handled = HashSet<Intent.FilterComparison>()
    /**
     * Maps a controller opened for a result to its request intent, so follow can send that
     * activity's result code and data to the activity below it when it finishes.
     */
    private val requests = HashMap<ActivityController<out Activity>, Intent>()

    @Test fun launch() {
        StandIns.start(app)
        val name = System.getProperty("activity") ?: "com.xiaomi.hyper.aiphoto.MainActivity"
        val intent = Intent(app, Class.forName(name))
        // Each ';' entry needs an '=' and is split at the first one; a ':type' suffix picks the
        // type. "count:int=3" puts Int 3 under "count", and "name=a=b" puts the String "a=b" under
        // "name". An unknown suffix such as "x:y=1" keeps the whole key "x:y" with a String value;
        // a bad number makes toInt or toLong throw.
        System.getProperty("extras").orEmpty().split(";").filter { it.contains("=") }.forEach {
            val (key, value) = it.split("=", limit = 2)
            when (key.substringAfter(":", "")) {
                "int" -> intent.putExtra(key.substringBefore(":"), value.toInt())
                "long" -> intent.putExtra(key.substringBefore(":"), value.toLong())
                "bool" -> intent.putExtra(key.substringBefore(":"), value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        open(intent)
        // "@name" stands for the text of the app's string resource of that name
        val taps = ArrayDeque(System.getProperty("tap").orEmpty().split(";").filter { it.isNotBlank() }.map {
            // getIdentifier returns 0 for an unknown name and getString then throws, so every
            // "@name" must name an existing string resource.
            if (it.startsWith("@")) app.getString(app.resources.getIdentifier(it.substring(1), "string", app.packageName)) else it
        })
        // runs until nothing has happened (an activity started, a tap) for -Dwait ms; at most a minute
        val wait = (System.getProperty("wait") ?: "4000").toLong()
        val start = System.currentTimeMillis()
        var last = start
        // Each change moves last forward, so with the default 4000 a tap at 10 s keeps the loop
        // running to at least 14 s; the 60 s cap counts from start.
        while (System.currentTimeMillis() - last < wait && System.currentTimeMillis() - start < 60000) {
            // idleFor advances the paused looper's clock by 50 ms and runs the tasks due in that
            // time; the real sleep gives background threads wall-clock time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(30)
            if (follow()) last = System.currentTimeMillis()
            // Only the first pending text is looked for, so taps keep their order, and a text that
            // never shows blocks all later ones. Windows are searched bottom first and the first
            // match wins.
            val button = taps.firstOrNull()?.let { t -> windows().firstNotNullOfOrNull { find(it, t) } }
            if (button != null) {
                println("tap \"${taps.removeFirst()}\"")
                button.performClick()
                last = System.currentTimeMillis()
            }
        }
        val top = stack.last().get()
        val root = top.window.decorView
        // Sized from the decor view; createBitmap throws if that view has zero width or height.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (w in windows()) {
            val lp = w.layoutParams as? WindowManager.LayoutParams
            // A window that dims what lies behind it gets a black layer over everything drawn so
            // far, with alpha dimAmount times 255: 0.6 gives 153.
            if (w !== root && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val x = (bmp.width - w.width) / 2f
            // With a 2000 px bitmap and a 500 px dialog, y is 1500 for bottom gravity and 750
            // otherwise; x always centres the window.
            val y = if (w === root) 0f else if (lp != null && lp.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM)
                (bmp.height - w.height).toFloat() else (bmp.height - w.height) / 2f
            canvas.save()
            canvas.translate(x, y)
            w.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/${top.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // One line per visible view, indented two spaces per depth; an invisible or gone view is
        // skipped together with its subtree.
        fun dump(v: View, d: Int) {
            if (v.visibility != View.VISIBLE) return
            println("  ".repeat(d) + v.javaClass.simpleName + (if (v is TextView) " \"${v.text}\"" else ""))
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
        }
        println("activity: ${top.javaClass.name}")
        windows().forEach { dump(it, 0) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: \"$it\"") }
        println("screenshot: ${out.absolutePath}")
    }

    private fun open(intent: Intent, request: Intent? = null) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The old top is paused and stopped before the new one is set up; if it is already
        // finishing it is destroyed, and destroy returns the same controller, so remove finds it.
        stack.lastOrNull()?.let {
            it.pause().stop()
            if (it.get().isFinishing) stack.remove(it.destroy())
        }
        stack += Robolectric.buildActivity(cls, intent).setup().also { if (request != null) requests[it] = request }
    }

    /** Starts what the top activity asked for, answers the consent screen, returns finished activities' results. */
    private fun follow(): Boolean {
        val size = stack.size
        val top = stack.last().get()
        // Reading the next activity started for a result consumes it, so each request is seen only
        // once.
        val forResult = shadowOf(top).nextStartedActivityForResult
        if (forResult != null) {
            // Marked handled first, so the same launch, if it also comes out of the application's
            // list below, is not started twice.
            handled += Intent.FilterComparison(forResult.intent)
            // The consent screen is never built: the top activity gets the -Dconsent result code
            // at once, with no data.
            if (forResult.intent.action == "miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW") {
                val consent = (System.getProperty("consent") ?: "-1").toInt()
                println("consent screen answers $consent")
                shadowOf(top).receiveResult(forResult.intent, consent, null)
            } else {
                start(forResult.intent, forResult.intent)
            }
        }
        // Drains every launch recorded since the last pass and starts the ones not yet handled, in
        // recorded order.
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (Intent.FilterComparison(next) !in handled) start(next)
        }
        val done = stack.last()
        // A finishing top is popped only when another activity lies below it; an activity below
        // that is also finishing is neither resumed nor given the result.
        if (stack.size > 1 && done.get().isFinishing) {
            stack.removeAt(stack.size - 1)
            // The shadow is taken before destroy because it holds the result code and data the
            // activity set.
            val result = shadowOf(done.get())
            done.pause().stop().destroy()
            val back = stack.last()
            if (!back.get().isFinishing) {
                back.restart().resume()
                requests[done]?.let { shadowOf(back.get()).receiveResult(it, result.resultCode, result.resultIntent) }
            }
        }
        // True when a result request came in, the stack changed size or the top changed; launch
        // then resets its idle timer.
        return forResult != null || stack.size != size || stack.last().get() !== top
    }

    private fun start(intent: Intent, request: Intent? = null) {
        // Marked before resolving, so an intent that no activity answers is reported once and
        // never retried.
        handled += Intent.FilterComparison(intent)
        // An implicit intent resolves to the package manager's best match; a copy with that
        // component is opened, so the recorded intent stays as it was.
        val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { android.content.ComponentName(it.packageName, it.name) }
        if (target == null) {
            println("no activity answers $intent")
            return
        }
        println("start ${target.className}")
        open(Intent(intent).setComponent(target), request)
    }

    /** The top activity's windows (its own and its dialogs'), bottom first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val root = stack.last().get().window.decorView
        // mViews is WindowManagerGlobal's private list of root views, in the order the windows
        // were added.
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        // An activity's dialogs share its window token, so matching the token keeps only this
        // activity's windows; with a null token only the decor view is returned.
        val token = (root.layoutParams as? WindowManager.LayoutParams)?.token
        return listOf(root) + views.filter {
            it !== root && it.isShown && token != null && (it.layoutParams as? WindowManager.LayoutParams)?.token === token
        }
    }

    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        // Depth first, in child order, it looks for a shown, enabled TextView whose text matches
        // exactly.
        if (v is TextView && v.text.toString() == text && v.isEnabled) {
            var c: View? = v
            // Climbs to the nearest clickable ancestor, so a label inside a clickable layout taps
            // the layout; with none, the TextView itself is returned.
            while (c != null && !c.isClickable) c = c.parent as? View
            return c ?: v
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }
}
