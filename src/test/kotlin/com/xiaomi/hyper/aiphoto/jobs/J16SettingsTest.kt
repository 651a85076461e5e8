/*
 * Tests the settings list. openSettings starts AiSettingsActivity with type_key 1, idles the main
 * looper so its fragment is attached, and returns it by tag. tap clicks a preference by key and
 * returns the intent started from it. A global build drops the order entry, and the @After
 * restores the "cn" region for later tests.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.preference.Preference
import com.miui.gallery.util.GlobalConfig
import com.xiaomi.hyper.aiphoto.ai.pay.ui.PayOrderListActivity
import com.xiaomi.hyper.aiphoto.ai.settings.AiPhotoSettingsFragment
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import miuix.preference.PreferenceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J16: the settings list (AiSettingsActivity type 1) opens each of its screens. */
@RunWith(RobolectricTestRunner::class)
class J16SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun backToChina() = GlobalConfig.setBuildRegion("cn")

    private fun openSettings(): PreferenceFragment {
        val intent = Intent(app, AiSettingsActivity::class.java).putExtra("type_key", 1)
        val activity = Robolectric.buildActivity(AiSettingsActivity::class.java, intent).setup().get()
        // Without idling, the fragment may not be added yet, and the lookup and cast would fail.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("AiPhotoSettingsFragment") as AiPhotoSettingsFragment
    }

    /**
     * !! fails if the key is absent; nextStartedActivity consumes the intent, so each tap reads
     * only its own.
     */
    private fun PreferenceFragment.tap(key: String): Intent {
        findPreference<Preference>(key)!!.performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test fun eachEntryOpensItsScreen() {
        // the system's feedback app
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("miui.intent.action.BUGREPORT"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.miui.bugreport"; name = "Feedback" } })
        val settings = openSettings()
        val privacy = settings.tap("privacy_setting")
        assertEquals(AiSettingsActivity::class.java.name, privacy.component!!.className)
        // 0 is only the fallback if the extra is missing.
        assertEquals(AiSettingsActivity.TYPE_PRIVACY, privacy.getIntExtra("type_key", 0))
        assertEquals("miui.intent.action.BUGREPORT", settings.tap("feedback").action)
        assertEquals(AiSettingsActivity.TYPE_ABOUT, settings.tap("about").getIntExtra("type_key", 0))
        assertEquals(PayOrderListActivity::class.java.name, settings.tap("order").component!!.className)
    }

    /** International builds drop the order entry and keep about hidden. */
    @Test fun internationalBuildHasNoOrdersOrAbout() {
        GlobalConfig.setBuildRegion("global")
        val settings = openSettings()
        // The order entry is absent; the about entry exists but is hidden.
        assertNull(settings.findPreference<Preference>("order"))
        assertFalse(settings.findPreference<Preference>("about")!!.isVisible)
    }
}
