// Stand-in for the host gallery app's photo picker; see the class comment.
package standin

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the host gallery app's photo picker (package com.miui.gallery): answers a pick
 * (ACTION_GET_CONTENT of images, and the gallery's pick actions) with the ids of the photos picked
 * from [GalleryStandIn]'s folder, as the result (extra [EXTRA_IDS], a long array) and, when the
 * request names a done action (extra_picker_done_target_page_action), by starting that action with
 * the same extra. It picks [picks] when a test set them, else the first photos, as many as the
 * request's lower bound asks. Registered in Robolectric's package manager by [register] (the
 * Launcher and tests, through [StandIns]).
 */
class GalleryPickerStandIn : Activity() {

    companion object {
        const val PACKAGE = "com.miui.gallery"
        const val EXTRA_IDS = "pick-result-data"

        /** The ids the next pick answers (tests set them); null: the first photos of the folder. */
        @JvmStatic
        var picks: List<Long>? = null

        @JvmStatic
        fun register(app: Application) {
            val pm = shadowOf(app.packageManager)
            pm.installPackage(PackageInfo().apply { packageName = PACKAGE })
            val component = ComponentName(PACKAGE, GalleryPickerStandIn::class.java.name)
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_GET_CONTENT, "image/*")
                .apply { addCategory(Intent.CATEGORY_DEFAULT) })
            pm.addIntentFilterForActivity(component, IntentFilter("com.hyper.gallery.action.PICK_ALBUM")
                .apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val min = intent.getIntExtra("pick-lower-bound", 1)
        val max = intent.getIntExtra("pick-upper-bound", Int.MAX_VALUE)
        // a pick inside a people album (album_name) takes that album's photos
        val albums = GalleryStandIn.albums().filter { a -> intent.getStringExtra("album_name").let { it == null || it == a.name } }
        val ids = (picks ?: albums.flatMap { it.photos }.map { it.id }.take(maxOf(min, 1))).take(max)
        val result = Intent().putExtra(EXTRA_IDS, ids.toLongArray())
        setResult(RESULT_OK, result)
        intent.getStringExtra("extra_picker_done_target_page_action")?.let { startActivity(Intent(result).setAction(it)) }
        finish()
    }
}
