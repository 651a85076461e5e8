/*
 * Drives the creation detail page under Robolectric. Each test asks the service for a creation
 * through RequestUtils.create and stores a CreationRecord with status 0 under the returned id. It
 * then either opens AiCreationDetailActivity with the image, the theme and that id as extras, or
 * starts AiCreateQueryManager's polling directly, and waits until the record's status, the four
 * picture slots or the service's image list change. AiCreateQueryManager's polling is process-wide
 * state, so tearDown stops it after every test; otherwise a poll could run on into the next test.
 * The open and slot helpers keep the record insert and the slot lookup in one place.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.view.View
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationDetailActivity
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.data.ImageCloudDataSource
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.CreationObserver
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * J12: the detail page polls the creation every 3 s until its pictures are ready or it
 * failed; re-create and the retry of one picture make them through the service's create/image.
 */
@RunWith(RobolectricTestRunner::class)
class J12CreationDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same id and scene name go into both the create request and the stored record, so the
     * page's polling and the record refer to the same theme.
     */
    private val theme = Theme("t-studio", "Portrait", "Studio portrait", "")

    /**
     * Stops any polling started by a page or by the last test, so it cannot write records while
     * the next test runs.
     */
    @After fun tearDown() = AiCreateQueryManager.stopPolling()

    @Test fun pollingUntilReadySavesThePicturesAndUpdatesTheRecord() {
        val image = Trained.image()
        // mData is the creation id the service returns; it keys the stored record and is also the
        // "requestId" extra the page polls with.
        val creationId = RequestUtils.create(image.aiImageToken, theme.id, theme.sceneName, 4).mData
        // The record starts with status 0 and an empty extraInfo, so the later checks for status 1
        // and a non-empty extraInfo show that polling wrote them.
        GalleryEntityManager.getInstance().insert(CreationRecord(creationId, image.aiImageToken, theme.sceneName,
            theme.themeName, 0, "", theme.id, 0))
        val activity = Robolectric.buildActivity(AiCreationDetailActivity::class.java, Intent(app, AiCreationDetailActivity::class.java)
            .putExtra("person_image", image).putExtra("theme", theme).putExtra("requestId", creationId)).setup().get()
        // the first poll answers "creating", the next one, 3 s later, "ready"
        waitFor(Duration.ofMillis(200)) { records(image.aiImageToken)[0].status == 1 }
        val record = records(image.aiImageToken)[0]
        assertTrue(record.extraInfo.isNotEmpty())
        // Counts .jpg files in the creation directory; the check needs only one, not all four.
        assertTrue(File(StorageConstants.RELATIVE_PATH_AI_CREATION).list()!!.count { it.endsWith(".jpg") } >= 1)
        // a ready slot opens the photo page
        val slot = activity.findViewById<View>(R.id.image0).findViewById<View>(R.id.image)
        // The slot's click listener is what the test waits on before clicking; with no listener
        // the click would start nothing and nextStartedActivity would be null.
        waitFor { slot.hasOnClickListeners() }
        slot.performClick()
        assertEquals(AiPhotoPageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun failedOutcomesShowEverySlotFailedAndReCreateMakesFourPictures() {
        Trained.image()
        val image = ImageCloudDataSource().queryImages().single() // its head image: the service's URL
        // Declared outside the loop so that, after it, page and id refer to the last outcome
        // ("create failed"), which the re-create step then acts on.
        lateinit var page: AiCreationDetailActivity
        lateinit var id: String
        // a refused review is stored as 3, a failed picture or creation as 4; no slot offers a retry
        for ((outcome, status) in listOf("content review failed" to 3, "img failed" to 4, "create failed" to 4)) {
            // A fresh creation per outcome, so single { creationId == id } below picks this
            // iteration's record among those left by earlier ones.
            id = RequestUtils.create(image.aiImageToken, theme.id, theme.sceneName, 4).mData
            // Fixes what the service answers for this creation before the page opens, so its first
            // poll already sees the end state.
            Trained.service.endCreation(id, outcome)
            page = open(image, id)
            waitFor(Duration.ofMillis(200)) { records(image.aiImageToken).single { it.creationId == id }.status == status }
            // The create button being shown marks the page as settled in its ended state before
            // the slots are checked.
            waitFor { page.findViewById<View>(R.id.create).isShown }
            // In each of the four slots neither the retry icon nor the loading animation may be
            // shown.
            for (i in 0..3) assertFalse(slot(page, i, R.id.ai_retry_icon).isShown || slot(page, i, R.id.loading_anim).isShown)
        }
        // "re-create" makes the four pictures again from the head image
        page.findViewById<View>(R.id.create).performClick()
        waitFor { (0..3).all { slot(page, it, R.id.image).hasOnClickListeners() } }
        // Asks the service again; !! fails the test if it returns null, and all four entries must
        // be STATE_SUCCESS.
        assertEquals(4, AiCreateQueryManager.queryCreationImage(id)!!.imageInfo.count { it.state == AiCreationPreViewViewModel.STATE_SUCCESS })
    }

    @Test fun aPictureTheServiceDidNotMakeIsRetriedAlone() {
        Trained.image()
        val image = ImageCloudDataSource().queryImages().single()
        val id = RequestUtils.create(image.aiImageToken, theme.id, theme.sceneName, 4).mData
        // With made = 3 the service makes only three of the four pictures, so slots 0 to 2 fill
        // and slot 3 offers the retry.
        Trained.service.endCreation(id, "ready", made = 3)
        val page = open(image, id)
        val retry = slot(page, 3, R.id.ai_retry_icon)
        waitFor(Duration.ofMillis(200)) { retry.isShown }
        assertTrue((0..2).all { slot(page, it, R.id.image).hasOnClickListeners() })
        retry.performClick()
        confirm(R.string.ai_tip_title) // the creations left today
        waitFor { slot(page, 3, R.id.image).hasOnClickListeners() }
        // Four successes under the same id show that the retry added the missing picture to this
        // creation rather than starting a new one.
        assertEquals(4, AiCreateQueryManager.queryCreationImage(id)!!.imageInfo.count { it.state == AiCreationPreViewViewModel.STATE_SUCCESS })
    }

    @Test fun pollingAgainAfterAStopFillsTheNewSlot() {
        val image = Trained.image()
        val id = RequestUtils.create(image.aiImageToken, theme.id, theme.sceneName, 4).mData
        GalleryEntityManager.getInstance().insert(CreationRecord(id, image.aiImageToken, theme.sceneName, theme.themeName, 0, "", theme.id, 0))
        // The callbacks do nothing; the test checks only the stored record and the service's image
        // list.
        val observer = object : CreationObserver(id, "test") {
            override fun onDefault(datas: List<AiCreationResult>) = Unit
            override fun onCreating(data: Triple<Long, Long, Int>) = Unit
            override fun onReady(datas: List<AiCreationResult>) = Unit
        }
        // The first polling is stopped at once; the restart with 2 must still run to the end. The
        // assertion expects only the entry with fileNo 2 to have succeeded, so the stopped run
        // made no picture.
        AiCreateQueryManager.startPolling(id, true, theme, 1, observer)
        AiCreateQueryManager.stopPolling()
        AiCreateQueryManager.startPolling(id, true, theme, 2, observer)
        // Status 1 is the same ready status the first test waits for.
        waitFor { records(image.aiImageToken).single().status == 1 }
        assertEquals(listOf(2), AiCreateQueryManager.queryCreationImage(id)!!.imageInfo
            .filter { it.state == AiCreationPreViewViewModel.STATE_SUCCESS }.map { it.fileNo })
    }

    /** Opens the detail page of the creation [id] (its record stored). */
    private fun open(image: AiImage, id: String): AiCreationDetailActivity {
        // Inserted before the activity is built so the page finds its record when it starts.
        GalleryEntityManager.getInstance().insert(CreationRecord(id, image.aiImageToken, theme.sceneName, theme.themeName, 0, "", theme.id, 0))
        return Robolectric.buildActivity(AiCreationDetailActivity::class.java, Intent(app, AiCreationDetailActivity::class.java)
            .putExtra("person_image", image).putExtra("theme", theme).putExtra("requestId", id)).setup().get()
    }

    /**
     * Maps slot index 0 to 3 onto the containers image0 to image3 and returns the child view
     * inside it; any other index throws ArrayIndexOutOfBoundsException.
     */
    private fun slot(page: AiCreationDetailActivity, i: Int, view: Int): View =
        page.findViewById<View>(intArrayOf(R.id.image0, R.id.image1, R.id.image2, R.id.image3)[i]).findViewById(view)
}
