/*
 * Checks how the build region, set through GlobalConfig, decides whether the app counts as
 * international and whether network use needs the consent flag. Each test sets the region it
 * needs, and backToChina resets it to "cn" afterwards so a switch to "global" leaves no region
 * change behind.
 */
package com.miui.gallery.util

import com.miui.gallery.preference.BaseGalleryPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesAndRegionTest {

    @After fun backToChina() = GlobalConfig.setBuildRegion("cn")

    @Test fun regionDecidesInternational() {
        GlobalConfig.setBuildRegion("cn")
        assertFalse(BaseBuildUtil.isInternational())
        GlobalConfig.setBuildRegion("global")
        assertTrue(BaseBuildUtil.isInternational())
    }

    /** China builds go online only after consent; the consent block runs on the false→true turn only. */
    @Test fun ctaFlagGatesNetworkInChina() {
        GlobalConfig.setBuildRegion("cn")
        // In a fresh China build both consent flags start false, so network use stays off until
        // one is set.
        assertFalse(AiPhotoPreferences.CTA.canConnectNetwork())
        assertFalse(BaseGalleryPreferences.CTA.isSystemCTAPermissionAllowed())

        var runs = 0
        AiPhotoPreferences.CTA.setCanConnectNetwork(true) { runs++ }
        AiPhotoPreferences.CTA.setCanConnectNetwork(true) { runs++ }
        assertTrue(AiPhotoPreferences.CTA.canConnectNetwork())
        assertEquals(1, runs)

        BaseGalleryPreferences.CTA.setSystemCTAPermissionAllowed(true)
        assertTrue(BaseGalleryPreferences.CTA.isSystemCTAPermissionAllowed())
    }

    @Test fun internationalBuildsNeedNoCtaFlag() {
        GlobalConfig.setBuildRegion("global")
        // No flag was set in this test, yet a global build reports network use as allowed.
        assertTrue(AiPhotoPreferences.CTA.canConnectNetwork())
    }
}
