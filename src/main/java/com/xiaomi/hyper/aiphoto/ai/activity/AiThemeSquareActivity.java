/*
 * Hosts AiThemeSquareFragment in the fragment-container activity with the back-invoked dispatcher
 * enabled, and records a click event on every back press.
 */
package com.xiaomi.hyper.aiphoto.ai.activity;

import com.miui.gallery.analytics.TrackController;
import com.xiaomi.hyper.aiphoto.ai.fragment.AiThemeSquareFragment;

import java.util.HashMap;
import java.util.Map;

public final class AiThemeSquareActivity extends AiBaseFragmentContainerActivity {
    @Override
    public Class getTargetFragmentClass() {
        return AiThemeSquareFragment.class;
    }

    @Override
    protected boolean useBackInvokedDispatcher() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Map<String, String> extra = new HashMap<>();
        // Only the tip entry is sent here, with no element_name entry, unlike the free-creation
        // screen.
        extra.put("tip", "1386.8.2.1.35574");
        TrackController.trackClick(extra);
    }
}
