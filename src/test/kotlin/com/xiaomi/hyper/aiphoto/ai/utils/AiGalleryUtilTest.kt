package com.xiaomi.hyper.aiphoto.ai.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiGalleryUtilTest {
    /** Access is never assumed: only conferUseAccess grants it, deleteAccess takes it back. */
    @Test fun useAccessIsAStoredGrant() {
        assertFalse(AiGalleryUtil.hasUseAccess())
        AiGalleryUtil.conferUseAccess()
        assertTrue(AiGalleryUtil.hasUseAccess())
        AiGalleryUtil.deleteAccess()
        assertFalse(AiGalleryUtil.hasUseAccess())
    }
}
