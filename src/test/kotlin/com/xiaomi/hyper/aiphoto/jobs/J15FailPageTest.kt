/*
 * Tests the create-fail page. image stores PersonImage "train-9" with a status and an extras JSON
 * whose timeStamp is now minus age, and open starts AiImageCreateFailActivity with a fail reason
 * code. With status 101, an age under one hour turns the button into continue-upload, which leads
 * to the progress page; an older upload is cancelled. Reasons 1 and 2 show the illegal-photo and
 * network texts. The build region is process-wide, so the @After resets it to "cn".
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.widget.TextView
import com.miui.gallery.util.AiPhotoPreferences
import com.miui.gallery.util.GlobalConfig
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageCreateFailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns

/** J15: the fail page's reason, continue-upload within 1 h of status 101, cancel otherwise. */
@RunWith(RobolectricTestRunner::class)
class J15FailPageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        startJobStandIns()
    }

    @After fun backToChina() = GlobalConfig.setBuildRegion("cn")

    /**
     * age is in milliseconds: 10 * 60 * 1000 = 600,000 ms (10 min) falls inside the hour, 2 * 60 *
     * 60 * 1000 = 7,200,000 ms (2 h) outside it.
     */
    private fun image(status: Int, age: Long) = AiImageDBHelper.insertPersonImage(PersonImage().apply {
        imageToken = "train-9"; imagePeopleName = "Alice"; peopleId = "1,1"; this.status = status
        extras = """{"timeStamp":${System.currentTimeMillis() - age}}"""
    })

    private fun open(failReason: Int) = Robolectric.buildActivity(AiImageCreateFailActivity::class.java,
        Intent(app, AiImageCreateFailActivity::class.java).putExtra("nickname", "Alice")
            .putExtra("modelId", "train-9").putExtra("failReason", failReason).putExtra("enter_source", "test")).setup().get()

    @Test fun uploadStoppedWithinAnHourContinuesOnTheProgressPage() {
        image(101, 10 * 60 * 1000L)
        val page = open(1)
        val button = page.findViewById<TextView>(R.id.recreate_image)
        // The label changes only after the page reads the stored image, so the test waits for it.
        runUntil { button.text == app.getString(R.string.ai_continue_upload_photo) }
        button.performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(AiImageProgressActivity::class.java.name, next.component!!.className)
        assertEquals("train-9", next.getStringExtra("trainId"))
        assertTrue(next.getBooleanExtra("recreate_image_direct", false))
        assertTrue(page.isFinishing)
        // Continuing leaves the stored status at 101.
        assertEquals(101, AiImageDBHelper.queryByTrainId("train-9").status)
    }

    @Test fun reasonShownAndAnOldUploadIsCancelled() {
        image(101, 2 * 60 * 60 * 1000L)
        val page = open(1)
        assertEquals(app.getString(R.string.ai_create_image_fail_by_illegal_photo), page.findViewById<TextView>(R.id.fail_reason).text)
        // Holds once no "train-9" entry still has status 101, whether the entry was changed or
        // removed.
        runUntil { AiImageDBHelper.queryPeopleImageList().none { it.imageToken == "train-9" && it.status == 101 } }
        assertEquals(app.getString(R.string.ai_create_image_fail_by_net),
            open(2).findViewById<TextView>(R.id.fail_reason).text)
    }

    /** Recreate on a failed image, through the dialog whose button reads [button], to the person albums. */
    private fun recreateToThePersonAlbums(button: Int) {
        // Status 13 with age 0; open(2) gives the network reason.
        image(13, 0)
        val page = open(2)
        page.findViewById<TextView>(R.id.recreate_image).performClick()
        tapDialogButton(button)
        runUntil { page.isFinishing }
        // The person albums are started through the application, so its shadow is read.
        assertEquals(AiPersonAlbumActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // no right bought yet: the pay-later notice, then on to choose the person
    @Test fun recreateGoesThroughThePayNoticeToThePersonAlbums() = recreateToThePersonAlbums(R.string.ai_go_to_select_photo)

    // the service's times left today, then create
    @Test fun internationalRecreateGoesThroughTheTimesCheckToThePersonAlbums() {
        // The global region replaces the pay notice with the times-left dialog, whose button is
        // tapped instead.
        GlobalConfig.setBuildRegion("global")
        recreateToThePersonAlbums(R.string.ai_image_over_limit_button_create)
    }
}
