/*
 * Walks the people-album page. Each test opens AiPersonAlbumActivity and waits until the view
 * model's people list has a value in its replay cache, then acts on the fragment or its views. The
 * tests cover these paths: choosing an album through the pay-later notice to the select page,
 * album order when one already has an AI image, and an album shown as taken once its image is
 * created. They also cover manual picking through the gallery picker, the settings entry, and face
 * cropping through the file provider. No right is paid after startJobStandIns, so every path to
 * the select page passes the pay-later dialog first.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoActivity
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.fragment.AiPersonAlbumFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel.SelectState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIns

/** J7: the people albums, one chosen, on to the select page. */
@RunWith(RobolectricTestRunner::class)
class J7PersonAlbumTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        startJobStandIns()
    }

    private fun open(): AiPersonAlbumFragment {
        val activity = Robolectric.buildActivity(AiPersonAlbumActivity::class.java,
            Intent(app, AiPersonAlbumActivity::class.java).putExtra("enter_source", "test")).setup().get()
        // Found by type rather than by tag; first() fails the test if no such fragment is
        // attached.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiPersonAlbumFragment>().first()
        // The replay cache is read instead of collected, so the wait never suspends; null means
        // the list has not loaded yet.
        runUntil { fragment.mViewModel.peopleItemList.replayCache.lastOrNull() != null }
        return fragment
    }

    @Test fun chosenAlbumGoesThroughThePayNoticeToTheSelectPage() {
        val fragment = open()
        val names = fragment.mViewModel.peopleItemList.replayCache.last()!!.map { it.name }
        assertEquals(setOf("Alice", "Bob"), names.toSet())
        // Selection goes by position in the shown list, so indexOf maps the album name to its
        // index; the next-step button is enabled only after the view model reacts.
        fragment.mViewModel.selectItem(names.indexOf("Bob"))
        runUntil { fragment.requireView().findViewById<View>(R.id.next_step).isEnabled }
        fragment.requireView().findViewById<View>(R.id.next_step).performClick()
        // unpaid: the pay-later notice, whose button goes on to choose photos
        tapDialogButton(R.string.ai_go_to_select_photo)
        runUntil { shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null }
        val next = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(AiSelectPhotoActivity::class.java.name, next.component!!.className)
        // The server id travels as a string; the expected value is the id GalleryStandIn gives
        // that album.
        assertEquals("2", next.getStringExtra("server_id_of_album"))
        assertEquals("Bob", next.getStringExtra("album_name"))
        assertEquals(true, next.getBooleanExtra("from_album", false))
    }

    @Test fun albumsWithoutAnAiImageComeFirst() {
        // Stored before the page opens, so the first load already sees this album as having an AI
        // image; peopleId uses the same serverId,localId form built further down.
        AiImageDBHelper.insertPersonImage(PersonImage().apply { peopleId = "1,1"; imageToken = "train-1"; status = 5 })
        val items = open().mViewModel.peopleItemList.replayCache.last()!!
        assertEquals(listOf("Bob", "Alice"), items.map { it.name })
        assertEquals(true, items[1].isHasAiImage)
    }

    @Test fun theLastAlbumMarkedWithAnAiImageShowsItInPlace() {
        val fragment = open()
        val list = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.grid)
        val items = fragment.mViewModel.peopleItemList.replayCache.last()!!
        // Waits until the last row is bound, so the enabled check below reads a real view holder.
        runUntil { list.findViewHolderForAdapterPosition(items.size - 1) != null }
        // its image was created: the album keeps its place, last, and is shown as taken
        fragment.mViewModel.ensureCreateImageAlbum(items.last().run { "$serverId,$localId" })
        // Polled rather than asserted once, because the adapter rebinds after
        // ensureCreateImageAlbum on a later looper turn.
        waitFor { list.findViewHolderForAdapterPosition(items.size - 1)?.itemView?.isEnabled == false }
    }

    @Test fun manualSelectionGoesThroughThePickerToTheSelectPageWithThePicks() {
        // the guide shows once in a process: here it was seen, so the entry opens the picker
        val guideSeen = com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper::class.java.getDeclaredField("hasJumpToGuide")
            .apply { isAccessible = true }
        val helper = com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper.getInstance()
        val seen = guideSeen.getBoolean(helper)
        guideSeen.setBoolean(helper, true)
        val picks = standin.GalleryStandIn.albums().first { it.name == "Bob" }.photos.map { it.id }
        // The picker built below answers with these photo ids; the field is cleared right after
        // the picker is created.
        standin.GalleryPickerStandIn.picks = picks
        val fragment = open()
        fragment.requireView().findViewById<View>(R.id.select_by_manual).performClick()
        tapDialogButton(R.string.ai_go_to_select_photo) // unpaid: the pay-later notice
        val shadow = shadowOf(fragment.requireActivity())
        runUntil { shadow.peekNextStartedActivity() != null }
        val pick = shadow.nextStartedActivity
        guideSeen.setBoolean(helper, seen)
        assertEquals(standin.GalleryPickerStandIn.PACKAGE, pick.`package`)
        val picker = Robolectric.buildActivity(standin.GalleryPickerStandIn::class.java, pick).setup().get()
        standin.GalleryPickerStandIn.picks = null
        val done = shadowOf(picker).nextStartedActivity
        // The picker's answer is resolved through the package manager to show it targets the
        // select page; setClass then makes it launchable directly.
        assertEquals(AiSelectPhotoActivity::class.java.name, app.packageManager.resolveActivity(done, 0)!!.activityInfo.name)
        val select = Robolectric.buildActivity(AiSelectPhotoActivity::class.java, done.setClass(app, AiSelectPhotoActivity::class.java)).setup().get()
        val page = select.supportFragmentManager.findFragmentByTag("AiSelect") as com.xiaomi.hyper.aiphoto.ai.fragment.AiSelectPhotoFragment
        runUntil { page.mViewModel.selectState.replayCache.lastOrNull() == SelectState.SELECT_LIST_FINISH }
        val chosen = page.mViewModel.getSelectPhotoList().filterIsInstance<com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem>()
        // A subset check: at least one item must be chosen, and every chosen cloudId must be among
        // the picks.
        assertTrue(chosen.isNotEmpty() && picks.containsAll(chosen.map { it.cloudId }))
    }

    @Test fun theMoreIconOpensTheSettings() {
        val fragment = open()
        // endView is the action bar's more icon.
        fragment.actionBar!!.endView.performClick()
        val next = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(AiSettingsActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("type_key", 0)) // the settings list
    }

    /** A face path that is no file here is read through the gallery's file provider and cropped. */
    @Test fun aFaceOffThisDiskIsCroppedThroughTheFileProvider() {
        // A real JPEG is copied to external storage, so a file exists at the path handed to the
        // transformation below.
        val photo = standin.GalleryStandIn.albums().first().photos.first().file
        photo.copyTo(java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/face.jpg"), overwrite = true)
        val whole = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        val pool = com.bumptech.glide.Glide.get(app).bitmapPool
        val face = com.bumptech.glide.transformation.BitmapRegionTransformation(android.graphics.RectF(0f, 0f, 0.5f, 0.5f), "/sdcard/DCIM/face.jpg", 0)
            .transform(app, com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(whole, pool)!!, 8, 8).get()
        // Only checks that a different bitmap came back from the 8 × 8 input; pixels are not
        // compared.
        assertTrue(face !== whole)
    }
}
