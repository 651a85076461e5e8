/*
 * Tests the photo pager page. openPage builds AiPhotoPageActivity from a list of Photo entries, a
 * start index, a fixed theme and a source extra, and each test first waits until the pager's
 * adapter holds its items. The save tests point a Photo at a file written by savedPicture, or at
 * one never written, then check the DCIM directory for a .jpg and the toast text. The indicator
 * test swipes the inner pager by fake drag, advances frames by hand, then dispatches a downward
 * touch drag. The enhance tests store a CreationRecord whose extraInfo is JSON for an
 * AiCreationList and check that the HD flag and file land in it. Tests that decode real JPEGs run
 * with native graphics.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.miui.gallery.util.StorageUtils
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationList
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.ServiceStandIn
import java.io.File
import java.time.Duration

/**
 * J13: the photo page pages through the pictures under its indicator, saves the shown picture, watermarked, as a
 * JPEG under DCIM/AiCreative, enhances it to HD, and closes on the exit gesture.
 */
@RunWith(RobolectricTestRunner::class)
class J13PhotoPageTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * index becomes "current_index", the page shown first; it defaults to 0.
     */
    private fun openPage(photos: ArrayList<Photo>, index: Int = 0) = Robolectric.buildActivity(AiPhotoPageActivity::class.java,
        Intent(app, AiPhotoPageActivity::class.java).putParcelableArrayListExtra("data", photos).putExtra("current_index", index)
            .putExtra("theme", Theme("t-studio", "Portrait", "Studio portrait", "")).putExtra("source", "test")).setup().get()

    @Test fun saveWritesAJpegUnderDcimAiCreative() {
        Trained.image()
        // savedPicture returns a file name; it is joined to RELATIVE_PATH_AI_CREATION to form the
        // Photo's path.
        val name = savedPicture(256)
        val photos = arrayListOf(Photo(0, "${StorageConstants.RELATIVE_PATH_AI_CREATION}/$name", "creation-1", false))
        val activity = openPage(photos)
        // The save target directory, resolved from RELATIVE_DIRECTORY_AI_CREATIVE through
        // StorageUtils.getPathInPriorStorage.
        val dir = File(StorageUtils.getPathInPriorStorage(StorageConstants.RELATIVE_DIRECTORY_AI_CREATIVE))
        // Save is clicked only once the adapter holds the one page, so a picture is shown to save.
        waitFor { activity.findViewById<miuix.viewpager2.widget.ViewPager2>(R.id.ai_photo_view).adapter?.itemCount == 1 }
        activity.findViewById<View>(R.id.ai_photo_save).performClick()
        // Waits for the file first, then for the toast, which is compared with the success
        // message.
        waitFor { dir.listFiles()?.any { it.name.endsWith(".jpg") } == true }
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.ai_creation_save_success_msg), ShadowToast.getTextOfLatestToast())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing file decodes to no picture
    @Test fun savingAPictureThatCannotBeReadToastsTheFailure() {
        Trained.image()
        // gone.jpg is never written, so the save has nothing to decode.
        val photos = arrayListOf(Photo(0, "${StorageConstants.RELATIVE_PATH_AI_CREATION}/gone.jpg", "creation-1", false))
        val activity = openPage(photos)
        waitFor { activity.findViewById<miuix.viewpager2.widget.ViewPager2>(R.id.ai_photo_view).adapter?.itemCount == 1 }
        activity.findViewById<View>(R.id.ai_photo_save).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.ai_creation_save_fail_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test fun theIndicatorFollowsThePageAndDraggingDownCloses() {
        Trained.image()
        val path = "${StorageConstants.RELATIVE_PATH_AI_CREATION}/" + savedPicture(256)
        // Three entries share one file and differ only in their index; the page opens on index 1,
        // the second.
        val photos = (0..2).mapTo(ArrayList()) { Photo(it, path, "creation-1", false) }
        val activity = openPage(photos, 1)
        val pager = activity.findViewById<miuix.viewpager2.widget.ViewPager2>(R.id.ai_photo_view)
        val indicator = activity.findViewById<View>(R.id.indicator)
        val track = indicator.findViewById<View>(R.id.scrolling_layout)
        // the highlight scrolls as frames are drawn, which Robolectric doesn't: a second passes, then one frame
        fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)).also { indicator.computeScroll() }
        waitFor { pager.adapter?.itemCount == 3 }
        frame()
        // The track's scroll offset with page 1 shown; the test requires it to be negative.
        val second = track.scrollX
        assertTrue(second < 0)
        // a swipe to the third picture moves the highlight one page further
        val inner = pager.getChildAt(0) as androidx.viewpager2.widget.ViewPager2
        inner.beginFakeDrag()
        // A drag of 0.6 of the width goes past the halfway point, so the pager settles one page
        // on, from 1 to 2.
        inner.fakeDragBy(-pager.width * 0.6f)
        inner.endFakeDrag()
        frame()
        assertEquals(2, pager.currentItem)
        // The offset must double: if page 1 reads -40, page 2 must read -80.
        assertEquals(2 * second, track.scrollX)
        // dragging the picture down closes the page
        val photo = (inner.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.photo_image_view)
        val t = SystemClock.uptimeMillis()
        // Down at y 10, then move and up at half the photo's height, all at x 100 with event time
        // t + 50, drag the picture downward.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to photo.height / 2f, MotionEvent.ACTION_UP to photo.height / 2f)
            .forEach { (action, y) -> photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, 100f, y, 0)) }
        assertTrue(activity.isFinishing)
    }

    /** Real JPEG decoding (the picture is read, sent and the answer decoded): native graphics. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun enhanceSavesTheHdPictureAndMarksItInTheRecord() {
        startJobStandIns()
        val name = savedPicture()
        // extraInfo holds one success entry for the saved file, not yet HD, and the creation id
        // matches the Photo's so the page finds the entry to update.
        val record = CreationRecord("creation-hd", "train-1", "Studio portrait", "Portrait", 0,
            GsonUtils.toJson(AiCreationList(listOf(AiCreationResult(0, name, false, AiCreationPreViewViewModel.STATE_SUCCESS)))), "t-studio", 1)
        GalleryEntityManager.getInstance().insert(record)
        val photos = arrayListOf(Photo(0, "${StorageConstants.RELATIVE_PATH_AI_CREATION}/$name", "creation-hd", false))
        val activity = openPage(photos)
        // the bar shows once the picture is loaded; a tap sends it and stores the answer (twice the size)
        val bar = { activity.findViewById<View>(R.id.photo_generation) }
        waitFor { bar()?.isShown == true }
        bar()!!.performClick()
        // Reads the record from the database on every call and parses extraInfo; single() fails if
        // enhancing added a second entry instead of updating the first.
        val stored = { GsonUtils.safefromJson(GalleryEntityManager.getInstance().find(CreationRecord::class.java,
            "creation_id = ?", arrayOf("creation-hd")).extraInfo, AiCreationList::class.java).imageInfo.single() }
        waitFor { stored().isHd }
        // The HD file name is the updated entry's imageUrl, resolved in the creation directory.
        val hd = BitmapFactory.decodeFile("${StorageConstants.RELATIVE_PATH_AI_CREATION}/${stored().imageUrl}")
        assertEquals(128, hd.width)
        // The bar hides once the enhanced picture is shown.
        waitFor { !bar()!!.isShown }
    }

    /** The HD picture of a record that holds no entries yet is kept in it. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun enhanceShowsTheHdPictureWithoutItsRecordEntry() {
        startJobStandIns()
        // An empty extraInfo means the record holds no AiCreationResult entries when the page
        // opens.
        GalleryEntityManager.getInstance().insert(CreationRecord("creation-new", "train-1", "Studio portrait", "Portrait", 0, "", "t-studio", 1))
        val photo = Photo(0, "${StorageConstants.RELATIVE_PATH_AI_CREATION}/" + savedPicture(), "creation-new", false)
        val activity = openPage(arrayListOf(photo))
        val bar = { activity.findViewById<View>(R.id.photo_generation) }
        waitFor { bar()?.isShown == true }
        bar()!!.performClick()
        waitFor { !bar()!!.isShown }
        val stored = GalleryEntityManager.getInstance().find(CreationRecord::class.java, "creation_id = ?", arrayOf("creation-new")).extraInfo
        // After enhancing, the record holds exactly one entry, marked HD.
        assertTrue(GsonUtils.safefromJson(stored, AiCreationList::class.java).imageInfo.single().isHd)
    }
}
