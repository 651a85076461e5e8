package com.xiaomi.hyper.aiphoto

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import java.time.Duration

/** The README's start path: consent, upgrade check, the access page, and the service's "no access" answer. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test fun startEndsAtTheNoAccessAnswer() {
        StandIns.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val consent = shadowOf(main).nextStartedActivityForResult
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW", consent.intent.action)
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AiAccessActivity::class.java.name, next.component?.className)

        val access = Robolectric.buildActivity(AiAccessActivity::class.java, next).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val noAccess = access.getString(R.string.ai_no_access_message)
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end && noAccess !in texts(ShadowDialog.getLatestDialog().window!!.decorView)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(noAccess in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertFalse(AiGalleryUtil.hasUseAccess())
    }
}
