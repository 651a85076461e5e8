/*
 * Exercises the AI home page from end to end. Each test trains one or more AI images through
 * Trained, whose image() first clears the stored AI data. It may then insert CreationRecord rows
 * straight into GalleryEntityManager and opens the home through open(), which files the controller
 * in homes for teardown. Waits use waitFor, often with a 200 ms clock step, so that delayed work
 * on the main looper, such as record polling, gets to run. Taps then lead to activities read back
 * from the application's shadow.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.miui.gallery.push.AiPhotoPushReceiver
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationDetailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationRecordActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageCreateFailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageManagerActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import com.xiaomi.hyper.aiphoto.ai.arch.Status
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.fragment.AiCreationRecordFragment
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationList
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import com.xiaomi.hyper.aiphoto.util.UpgradeHelper
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * J8: the AI home lists the service's image and its creation record; a card opens the detail, the menu
 * deletes, a picture opens the photo page; a push selects its image, an arriving one refreshes the images;
 * the banner, the picker's title and its "+" entry lead on.
 */
@RunWith(RobolectricTestRunner::class)
class J8HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The homes a test opened: closed after it, so that none answers a later test's push. */
    private val homes = ArrayList<ActivityController<AiCreationRecordActivity>>()

    /**
     * Pause, stop and destroy run the lifecycle down in order for each home opened in the test.
     */
    @After fun closeHomes() = homes.forEach { it.pause().stop().destroy() }

    @Test fun homeListsTheRecordOpensItsDetailAndDeletesIt() {
        val image = Trained.image()
        // Requested through the app's own request path; the returned id becomes the record's
        // creationId, and the 4 passed here matches the 4 picture files counted below.
        val creationId = RequestUtils.create(image.aiImageToken, "t-studio", "Studio portrait", 4).mData
        // Inserted before the home opens, so its first load already lists this record.
        GalleryEntityManager.getInstance().insert(CreationRecord(creationId, image.aiImageToken, "Studio portrait",
            "Portrait", 0, "", "t-studio", 0))
        val activity = open().get()
        // the record is polled to its pictures (3 s) and listed under the image
        // (perhaps beside the image's pre-work creation, taken a second after the home starts)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewList)
        // Each round moves the looper clock 200 ms, so the 3 s polling interval passes long before
        // the real-time limit.
        waitFor(Duration.ofMillis(200)) { records(image.aiImageToken).any { it.creationId == creationId && it.status == 1 } }
        waitFor(Duration.ofMillis(200)) { list.findViewHolderForAdapterPosition(0)?.itemView?.hasOnClickListeners() == true }
        // a picture opens the photo page on the card's pictures, at its own place
        val picture = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.create_image_1).findViewById<View>(R.id.image_container)
        waitFor(Duration.ofMillis(200)) { picture.hasOnClickListeners() }
        picture.performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(AiPhotoPageActivity::class.java.name, page.component!!.className)
        // With all pictures present, the second slot opens at index 1; the next test shows that
        // the index counts only slots that have a picture.
        assertEquals(1, page.getIntExtra("current_index", -1))
        // Counts only entries whose imageUrl names an existing file.
        assertEquals(4, page.getParcelableArrayListExtra<Photo>("data")!!.count { File(it.imageUrl).isFile })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(AiCreationDetailActivity::class.java.name, detail.component!!.className)
        val shown = detail.getStringExtra("requestId")
        assertTrue(records(image.aiImageToken).any { it.creationId == shown })
        // delete: the card's menu, its one item, the dialog's delete button
        val pictures = File(StorageConstants.RELATIVE_PATH_AI_CREATION).list()!!.size
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.action_icon).performClick()
        // Idling lets the popup window show before its content view is read.
        shadowOf(Looper.getMainLooper()).idle()
        // listIn searches the popup's views depth first for a ListView.
        val menu = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)
        confirm(R.string.ai_creation_delete_title)
        waitFor { records(image.aiImageToken).none { it.creationId == shown } }
        assertTrue(File(StorageConstants.RELATIVE_PATH_AI_CREATION).list()!!.size < pictures)
    }

    @Test fun aPictureAfterAFailedOneOpensThePhotoPageAtItself() {
        val image = Trained.image()
        val name = savedPicture()
        // Slot 0 failed and slot 1 holds a saved picture, so the second picture slot is the only
        // one with an image.
        val slots = listOf(AiCreationResult(0, "", false, AiCreationPreViewViewModel.STATE_FAILED), AiCreationResult(1, name, false, AiCreationPreViewViewModel.STATE_SUCCESS))
        GalleryEntityManager.getInstance().insert(CreationRecord("creation-f", image.aiImageToken, "Studio portrait", "Portrait", 0,
            GsonUtils.toJson(AiCreationList(slots)), "t-studio", 1))
        val home = open().get()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<AiCreationRecordFragment>().single()
        // A lambda, so each call looks up the record's current row, which can move as the list
        // reloads.
        val at = { fragment.creationRecord.creationRecord.value.orEmpty().indexOfFirst { it.creationId == "creation-f" } }
        val picture = { home.findViewById<RecyclerView>(R.id.recyclerViewList).findViewHolderForAdapterPosition(at())
            ?.itemView?.findViewById<View>(R.id.create_image_1)?.findViewById<View>(R.id.image_container) }
        waitFor { picture()?.hasOnClickListeners() == true }
        picture()!!.performClick()
        // Index 0 because the failed slot is left out of the page's data, making the successful
        // picture first.
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("current_index", -1))
    }

    @Test fun theImagesPreWorkIsTakenWhenTheImagesComeAfterTheFirstSecond() {
        val image = Trained.image()
        open()
        Thread.sleep(1200) // the main thread is busy through the home's first second: its images come later
        waitFor(Duration.ofMillis(200)) { records(image.aiImageToken).any { it.creationId.startsWith("prework-") } }
    }

    @Test fun aPushMessageSelectsItsImage() {
        val images = listOf(Trained.image().aiImageToken, Trained.upload("Bob"))
        val home = open()
        val fragment = home.get().supportFragmentManager.fragments.filterIsInstance<AiCreationRecordFragment>().single()
        // With two images the adapter holds three items, one beyond the images (the + entry seen
        // in a later test); null until that many are loaded.
        fun selected() = fragment.mImagePickAdapter.run { if (itemCount == 3) getImage(selectedItemPosition).aiImageToken else null }
        waitFor { selected() != null }
        // Whichever image the home did not select first becomes the push target, so the test does
        // not rely on the initial choice.
        val other = images.single { it != selected() }
        GalleryEntityManager.getInstance().insert(CreationRecord("creation-o", other, "Studio portrait", "Portrait", 0, "", "t-studio", 1))
        // a tapped push notification brings the page back with the message naming the other image
        val push = MiPushMessage().apply { extra = mapOf("modelId" to other) }
        // The home is paused, handed the new intent with the push in key_message, then resumed, as
        // happens when a notification is tapped.
        home.pause().newIntent(Intent(app, AiCreationRecordActivity::class.java).putExtra("key_message", push)).resume()
        waitFor { selected() == other }
        // The other image's record appearing shows that the records followed the selection.
        waitFor { fragment.creationRecord.creationRecord.value.orEmpty().any { it.creationId == "creation-o" } }
    }

    @Test fun anArrivingPushRefreshesTheImages() {
        val alice = Trained.image().aiImageToken
        val fragment = open().get().supportFragmentManager.fragments.filterIsInstance<AiCreationRecordFragment>().single()
        // Waits until the first load has succeeded, so the image uploaded next is known to be
        // missing from it.
        waitFor { fragment.imageViewModel.images.value?.status == Status.SUCCESS && fragment.mImagePickAdapter.getImage(alice) != null }
        val fang = Trained.upload("王芳") // trained after the home has loaded its images
        // An empty push message sent to the receiver is all it takes; the wait below expects the
        // refresh to fetch the new image.
        app.sendBroadcast(Intent(app, AiPhotoPushReceiver::class.java).putExtra("key_message", MiPushMessage()))
        waitFor { fragment.mImagePickAdapter.getImage(fang)?.name == "王芳" }
    }

    @Test fun theBannerLeadsATrainingImageToItsProgressAndAFailedOneToTheFailPage() {
        Trained.image()
        // polls = 0 leaves this image queued, so it still counts as training.
        val training = Trained.upload("Bob", polls = 0)
        val failed = Trained.upload("Carol", photo = false) // no photo: refused as illegal photos
        val box = open().get().findViewById<View>(R.id.msg_box_two)
        waitFor { box.isShown }
        // Each banner entry is tapped in turn, and the started activity's class is paired with its
        // trainId, or its modelId when trainId is absent; comparing maps ignores which entry shows
        // which image.
        val opened = listOf(R.id.msg_box_two_0, R.id.msg_box_two_1).associate { id ->
            box.findViewById<View>(id).performClick()
            shadowOf(app).nextStartedActivity.let { it.component!!.className to (it.getStringExtra("trainId") ?: it.getStringExtra("modelId")) }
        }
        assertEquals(mapOf(AiImageProgressActivity::class.java.name to training, AiImageCreateFailActivity::class.java.name to failed), opened)
    }

    @Test fun theTitleOpensTheImageManagerAndThePlusEntryGoesThroughThePayNoticeToChoosingAPerson() {
        val token = Trained.image().aiImageToken
        UpgradeHelper.init(app) // what the app's start does once consent is given (InitializerByCta)
        val picker = open().get().findViewById<RecyclerView>(R.id.image_container)
        // Two items here: the single trained image and the + entry.
        waitFor { picker.adapter!!.itemCount == 2 && picker.findViewHolderForAdapterPosition(1) != null }
        // the selected image's title opens its image manager
        picker.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.generate_bar).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(AiImageManagerActivity::class.java.name, it.component!!.className)
            assertEquals(token, it.getStringExtra("trainId"))
        }
        picker.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        tapDialogButton(R.string.ai_go_to_select_photo) // unpaid: the pay-later notice
        // Peeking keeps the intent the loop waits for, so the next line can take it.
        runUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(AiPersonAlbumActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun open() = Robolectric.buildActivity(AiCreationRecordActivity::class.java,
        Intent(app, AiCreationRecordActivity::class.java).putExtra("source", "test")).setup().also { homes += it }

    /**
     * Searches depth first and returns the first ListView found, or null if the tree has none.
     */
    private fun listIn(v: android.view.View): ListView? = v as? ListView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
}
