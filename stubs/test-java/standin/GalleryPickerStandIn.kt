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
 * Stand-in for the host gallery app's photo picker (package com.miui.gallery): answers the pick
 * actions with the ids of the photos picked from [GalleryStandIn]'s folder. It picks [picks] when
 * a test set them, else the first photos, as many as the request's lower bound asks. Registered
 * in Robolectric's package manager by [register] (the Launcher and tests, through [StandIns]).
 */
class GalleryPickerStandIn : Activity() {

    companion object {
        const val PACKAGE = "com.miui.gallery"
        val ACTIONS = listOf("com.miui.gallery.action.AI_SELECT_PHOTO", "com.hyper.gallery.action.PICK_ALBUM")

        /** The ids the next pick answers (tests set them); null: the first photos of the folder. */
        @JvmStatic
        var picks: List<Long>? = null

        @JvmStatic
        fun register(app: Application) {
            val pm = shadowOf(app.packageManager)
            pm.installPackage(PackageInfo().apply { packageName = PACKAGE })
            val component = ComponentName(PACKAGE, GalleryPickerStandIn::class.java.name)
            pm.addActivityIfNotPresent(component)
            for (action in ACTIONS) {
                pm.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val min = intent.getIntExtra("pick-lower-bound", 1)
        val max = intent.getIntExtra("pick-upper-bound", Int.MAX_VALUE)
        val ids = (picks ?: GalleryStandIn.albums().flatMap { it.photos }.map { it.id }.take(maxOf(min, 1))).take(max)
        setResult(RESULT_OK, Intent().putExtra("pick-result-data", ArrayList(ids)))
        finish()
    }
}
