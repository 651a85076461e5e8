package com.xiaomi.hyper.aiphoto

import org.junit.Assert.assertEquals
import org.junit.Test

class BuildTest {
    /** public.xml keeps the first commit's resource ids. */
    @Test fun pinnedIdsKeepTheirValues() {
        assertEquals(2131886300, R.string.app_name)
        assertEquals(0x7f020001, androidx.fragment.R.animator.fragment_close_enter)
    }
}
