/*
 * Tests the push client in four ways. PushManager.init must keep only the signed-in account,
 * stored as a SHA-1 hash, and set an alias built from the hashed account and the hashed OAID. A
 * MESSAGE_ARRIVED broadcast must be relayed as a local AI_IMAGE_PUSH_ARRIVE broadcast. The
 * create-fail page must read the album name and the fail reason from a message's extras. Push log
 * lines must carry the process tag. Each test calls the library or app code directly, then reads
 * stored preferences, counted broadcasts, views or Robolectric's captured log.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.miui.gallery.push.PushManager
import com.miui.gallery.util.Encode
import com.miui.gallery.util.IdentifierManagerCompat
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageCreateFailActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountStandIn

/** J20: push registration by account and device, arrival broadcast, and the pages a push opens. */
@RunWith(RobolectricTestRunner::class)
class J20PushTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Hashes the string's UTF-8 bytes with the same Encode.SHA1Encode call, so the expected
     * accounts and alias can be built in the test.
     */
    private fun sha1(s: String) = Encode.SHA1Encode(s.toByteArray())

    /** The current account is registered with alias account+device; a stale account is unset. */
    @Test fun registersAccountAndAliasAndDropsStaleAccounts() {
        AccountStandIn.signIn(app, "20002")
        // Registers a stale account before init, so the assert can show that init removes it.
        MiPushClient.setUserAccount(app, "stale", null)
        // Unregisters first, so init starts from no registration.
        PushManager.unRegister()
        PushManager.init(app, null)
        // The list must be exactly one entry, the hash of 20002, so the stale account is gone and
        // nothing else was added.
        assertEquals(listOf(sha1("20002")), MiPushClient.getAllUserAccount(app))
        // The alias is two hashes joined, the account's first and then the OAID's. It is read from
        // the push client's private preferences.
        assertEquals(sha1("20002") + sha1(IdentifierManagerCompat.getOAID(app)),
            app.getSharedPreferences("mipush_client", Context.MODE_PRIVATE).getString("alias", null))
        // Unregisters again, so no registration carries over into later tests.
        PushManager.unRegister()
    }

    @Test fun arrivingNotificationIsRelayedLocally() {
        var arrived = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { arrived++ }
        }, IntentFilter("com.miui.gallery.action.AI_IMAGE_PUSH_ARRIVE"))
        // The broadcast is limited to this package and carries an empty MiPushMessage under
        // key_message.
        app.sendBroadcast(Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.packageName).putExtra("key_message", MiPushMessage()))
        // Idling lets the app's receiver run and send the local relay before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly 1, so the test fails on a missing relay and on a duplicate one.
        assertEquals(1, arrived)
    }

    /** A fail notification's extras name the image and the reason (1 = illegal photo). */
    @Test fun failNotificationOpensFailPageWithItsReason() {
        val message = MiPushMessage().apply {
            extra = mapOf("nickname" to "Ann", "failReason" to "1")
            // The content is an empty JSON object, so only the extras carry the album name and the
            // reason.
            content = "{}"
        }
        AiGalleryUtil.conferUseAccess()
        val intent = Intent(app, AiImageCreateFailActivity::class.java).putExtra("key_message", message)
        val page = Robolectric.buildActivity(AiImageCreateFailActivity::class.java, intent).setup().get()
        assertEquals("Ann", page.findViewById<TextView>(R.id.album_name).text.toString())
        // mFailReason is read straight from the activity field. The reason "1" must resolve to the
        // illegal-photo string.
        assertEquals(app.getString(R.string.ai_create_image_fail_by_illegal_photo), page.mFailReason.text.toString())
    }

    @Test fun pushLogLinesCarryTheProcessTag() {
        com.xiaomi.channel.commonutils.logger.PushLogger.error("probe")
        // Keeps only log lines ending in "probe" and expects exactly one, tagged "XMPush-"
        // followed by this process's pid.
        assertEquals(listOf("XMPush-" + android.os.Process.myPid()), org.robolectric.shadows.ShadowLog.getLogs().filter { it.msg.endsWith("probe") }.map { it.tag })
    }
}
