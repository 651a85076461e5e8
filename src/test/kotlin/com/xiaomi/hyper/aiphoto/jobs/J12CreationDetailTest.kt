package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.os.Handler
import android.view.View
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import android.os.Looper
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationDetailActivity
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** J12: the detail page polls the creation every 3 s (looper time) until its pictures are ready. */
@RunWith(RobolectricTestRunner::class)
class J12CreationDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    private val theme = Theme("t-studio", "Portrait", "Studio portrait", "")

    @After fun tearDown() = AiCreateQueryManager.stopPolling()

    @Test fun pollingUntilReadySavesThePicturesAndUpdatesTheRecord() {
        val image = Trained.image()
        AiCreateQueryManager.pollContext = Handler(Looper.getMainLooper()).asCoroutineDispatcher()
        val creationId = RequestUtils.create(image.aiImageToken, theme.id, theme.sceneName, 4).mData
        GalleryEntityManager.getInstance().insert(CreationRecord(creationId, image.aiImageToken, theme.sceneName,
            theme.themeName, 0, "", theme.id, 0))
        val activity = Robolectric.buildActivity(AiCreationDetailActivity::class.java, Intent(app, AiCreationDetailActivity::class.java)
            .putExtra("person_image", image).putExtra("theme", theme).putExtra("requestId", creationId)).setup().get()
        // the first poll answers "creating", the next one, 3 s of looper time later, "ready"
        waitFor(Duration.ofMillis(200)) { records(image.aiImageToken)[0].status == 1 }
        val record = records(image.aiImageToken)[0]
        assertTrue(record.extraInfo.isNotEmpty())
        assertTrue(File(StorageConstants.RELATIVE_PATH_AI_CREATION).list()!!.count { it.endsWith(".jpg") } >= 1)
        // a ready slot opens the photo page
        val slot = activity.findViewById<View>(R.id.image0).findViewById<View>(R.id.image)
        waitFor { slot.hasOnClickListeners() }
        slot.performClick()
        assertEquals(AiPhotoPageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
