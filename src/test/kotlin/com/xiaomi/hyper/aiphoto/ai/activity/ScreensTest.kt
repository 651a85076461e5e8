/*
 * Builds each of the app's own manifest activities in turn and records a problem for every one
 * that throws or leaves its content frame empty. Each activity gets the extras filed in extras
 * under its simple class name, built from the image and theme fixtures; the others get a bare
 * intent. Problems are collected and reported together in one assertion, so one broken screen does
 * not hide the others.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import java.time.Duration

/**
 * Opens every activity of the manifest in turn, with the extras it needs, and checks that each
 * one builds its screen: no missing class, view or resource on the way.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private val image = AiImage(1, "Alice", "", 5, "model-1")
    private val theme = Theme("t1", "Portrait", "studio", "")

    /** Extras by activity; activities not named here need none. */
    private val extras: Map<String, Intent.() -> Unit> = mapOf(
        "AiCreationDetailActivity" to { putExtra("person_image", image); putExtra("theme", theme); putExtra("requestId", "creation-1") },
        "AiCreationRecordActivity" to { putExtra("source", "test") },
        "AiFreeCreationActivity" to { putExtra("person_image", image) },
        "AiImageCreateFailActivity" to { putExtra("nickname", "Alice"); putExtra("modelId", "model-1"); putExtra("failReason", 1) },
        "AiImageManagerActivity" to { putExtra("trainId", "model-1") },
        "AiImageProgressActivity" to {
            putExtra("uploadPhotoFileInfo", ArrayList<String>()); putExtra("uploadPhotoMetaDataInfo", ArrayList<Any>())
            putExtra("album_name", "Alice")
        },
        "AiPersonAlbumActivity" to { putExtra("enter_source", "test") },
        "AiPhotoPageActivity" to {
            putParcelableArrayListExtra("data", arrayListOf(Photo(0, "", "creation-1", false)))
            putExtra("current_index", 0); putExtra("theme", theme); putExtra("source", "test")
        },
        "AiSelectPhotoActivity" to { putExtra("album_name", "Alice"); putExtra("enter_source", "test") },
        "AiSelectPhotoGuideActivity" to { putExtra("enter_source", "test") },
        "AiThemePickActivity" to {
            putExtra("person_image", image)
            putExtra("theme", ThemeSquareItem(0, 1, "Portrait", "Studio", listOf(""), listOf(theme)))
        },
        "AiThemeSquareActivity" to { putExtra("person_image", image) },
        "AiSettingsActivity" to { putExtra("type_key", 1); putExtra("title_key", R.string.app_name) },
    )

    @Test
    fun everyActivityShowsItsScreen() {
        StandIns.start(app)
        AiGalleryUtil.conferUseAccess()
        // GET_ACTIVITIES fills activities from the manifest; the package prefix keeps out
        // activities merged in from libraries.
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
            .activities!!.map { it.name }.filter { it.startsWith(app.packageName) }
        // A floor on the count, so the test cannot pass by finding no activities.
        assertTrue(activities.size >= 16)
        val problems = ArrayList<String>()
        for (name in activities) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            val intent = Intent(app, cls)
            extras[cls.simpleName]?.let { it(intent) }
            try {
                // setup runs create, start and resume; the 500 ms of looper time lets work posted
                // during creation run before the content is checked.
                val controller = Robolectric.buildActivity(cls, intent).setup()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                val activity = controller.get()
                // android.R.id.content is the frame setContentView fills; an activity that
                // finishes itself during setup is not counted as empty.
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                // MainActivity only routes: its window stays empty behind the loading dialog.
                if (cls.simpleName != "MainActivity" && !activity.isFinishing &&
                    (content.childCount == 0 || content.getChildAt(0).visibility == View.GONE)) {
                    problems += "$name shows nothing"
                }
                // Each activity is destroyed before the next one is built.
                controller.pause().stop().destroy()
            } catch (e: Throwable) {
                // Catching Throwable also catches linkage errors such as a missing class; only the
                // first 12 lines of the trace are kept.
                problems += "$name: ${e.stackTraceToString().lines().take(12).joinToString("\n")}"
            }
        }
        assertTrue(problems.joinToString("\n\n"), problems.isEmpty())
    }
}
