/*
 * Starts the settings activity in its about mode under Robolectric and drains the main looper. It
 * then checks the version text and the customer-service text. Finally it taps the ICP number's
 * only clickable span and inspects the VIEW intent that the tap starts.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J18: the about page (type 3) shows version and service number; the ICP text opens the register. */
@RunWith(RobolectricTestRunner::class)
class J18AboutTest {
    @Test fun aboutShowsVersionNumberAndIcpLink() {
        val app = RuntimeEnvironment.getApplication()
        // type_key picks what the settings activity shows, and TYPE_ABOUT gives the about page.
        // The title comes in as a string resource id under title_key.
        val intent = Intent(app, AiSettingsActivity::class.java).putExtra("type_key", AiSettingsActivity.TYPE_ABOUT)
            .putExtra("title_key", R.string.ai_about_title)
        val activity = Robolectric.buildActivity(AiSettingsActivity::class.java, intent).setup().get()
        // Runs any work posted to the main thread, so the views are final before the asserts read
        // them.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Version 1.0.0", activity.findViewById<TextView>(R.id.about_version).text.toString())
        assertEquals("Customer service: 555\u2013010\u20130199",
            activity.findViewById<TextView>(R.id.about_customer_service).text.toString())
        // single() fails unless exactly one ClickableSpan covers the whole text. Calling onClick
        // with the text view itself acts as a tap.
        val icp = activity.findViewById<TextView>(R.id.about_icp_number)
        (icp.text as Spanned).getSpans(0, icp.text.length, ClickableSpan::class.java).single().onClick(icp)
        // nextStartedActivity returns the last start that Robolectric recorded on the application,
        // so the link's intent is checked without leaving the test.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://beian.miit.gov.cn", view.dataString)
    }
}
