/*
 * Opens the access page, a type-1 settings page and the privacy settings page. It then sends the
 * exit-all broadcast from the privacy page and checks which pages are finishing once the main
 * looper drains.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.os.Looper
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns

/** J22: the EXIT_PAGE broadcast closes every AI page but the privacy settings page. */
@RunWith(RobolectricTestRunner::class)
class J22ExitPageTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun settings(type: Int) = Robolectric.buildActivity(
        AiSettingsActivity::class.java, Intent(app, AiSettingsActivity::class.java).putExtra("type_key", type)
    ).setup().get()

    @Test fun exitBroadcastClosesAllButThePrivacyPage() {
        StandIns.start(app)
        AiGalleryUtil.conferUseAccess()
        val access = Robolectric.buildActivity(AiAccessActivity::class.java).setup().get()
        val settings = settings(1)
        val privacy = settings(AiSettingsActivity.TYPE_PRIVACY)
        // The sender is the privacy page itself, and that page must stay open.
        AiIntentUtils.broadcastToExitAllPage(privacy)
        // Delivery happens on the main looper, so pages only finish after it idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(access.isFinishing)
        assertTrue(settings.isFinishing)
        assertFalse(privacy.isFinishing)
    }
}
