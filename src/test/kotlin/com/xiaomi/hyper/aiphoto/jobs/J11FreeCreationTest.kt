/*
 * Drives the free creation page with a trained image in three cases: filling the prompt from the
 * random button and creating, refusing a prompt that is too long, and reusing prompts already
 * fetched. open returns the image together with the activity, so records can be looked up by the
 * image's token.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationDetailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiFreeCreationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.ServiceStandIn

/** J11: free creation with a random prompt from the service; a prompt over 300 characters is refused. */
@RunWith(RobolectricTestRunner::class)
class J11FreeCreationTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Trained.image().let { image ->
        image to Robolectric.buildActivity(AiFreeCreationActivity::class.java,
            Intent(app, AiFreeCreationActivity::class.java).putExtra("person_image", image)).setup().get()
    }

    @Test fun randomPromptCreatesAndOpensTheDetailPage() {
        val (image, activity) = open()
        val text = activity.findViewById<EditText>(R.id.edit_text)
        activity.findViewById<View>(R.id.random_text_btn).performClick()
        waitFor { text.text.isNotEmpty() }
        val prompt = text.text.toString()
        // The prompt must begin with one of the three openings accepted here.
        assertTrue(prompt.startsWith("A portrait") || prompt.startsWith("Standing") || prompt.startsWith("Reading"))
        activity.findViewById<View>(R.id.create).performClick()
        confirm(R.string.ai_tip_title)
        var detail: Intent? = null
        waitFor { detail = shadowOf(app).nextStartedActivity; detail?.component?.className == AiCreationDetailActivity::class.java.name }
        waitFor { records(image.aiImageToken).isNotEmpty() }
        // The free text prompt is saved as the record's themeInfo.
        assertEquals(prompt, records(image.aiImageToken).single().themeInfo)
    }

    @Test fun promptOver300CharactersIsRefused() {
        val (image, activity) = open()
        // 301 characters, one over the limit; the refusal comes only after the tip dialog is
        // confirmed.
        activity.findViewById<EditText>(R.id.edit_text).setText("a".repeat(301))
        activity.findViewById<View>(R.id.create).performClick()
        confirm(R.string.ai_tip_title)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ai_free_creation_text_count_exceed_limit) }
        // No record is stored for a refused prompt.
        assertTrue(records(image.aiImageToken).isEmpty())
    }

    @Test fun randomPromptsAreCachedAfterTheFirstFetch() {
        val (_, activity) = open()
        val text = activity.findViewById<EditText>(R.id.edit_text)
        val random = activity.findViewById<View>(R.id.random_text_btn)
        random.performClick()
        waitFor { text.text.isNotEmpty() }
        // a fresh service no longer knows the image: only the cached list can answer now
        ServiceStandIn.start()
        text.setText("")
        Thread.sleep(600) // past the 500 ms click throttle, which reads the wall clock
        random.performClick()
        waitFor { text.text.isNotEmpty() }
        // The second fill must not end in the network failure toast.
        assertTrue(ShadowToast.getTextOfLatestToast() != app.getString(R.string.ai_network_failed))
    }
}
