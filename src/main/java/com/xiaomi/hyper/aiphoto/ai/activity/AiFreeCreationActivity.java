/*
 * Hosts AiFreeCreationFragment in the shared fragment-container activity and opts into the
 * back-invoked dispatcher. Each back press reports a click event carrying a fixed tip value and
 * the back element name.
 */
package com.xiaomi.hyper.aiphoto.ai.activity;

import com.miui.gallery.analytics.TrackController;
import com.xiaomi.hyper.aiphoto.ai.fragment.AiFreeCreationFragment;
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils;

import java.util.HashMap;
import java.util.Map;

public final class AiFreeCreationActivity extends AiBaseFragmentContainerActivity {
    @Override
    public Class getTargetFragmentClass() {
        return AiFreeCreationFragment.class;
    }
    @Override
    protected boolean useBackInvokedDispatcher() {
        return true;
    }
    @Override
    public void onBackPressed() {
    // The default back handling runs first, and the tracking event is sent after it returns.
    super.onBackPressed();
        Map<String, String> extra = new HashMap<>();
        extra.put("tip", "1386.10.4.1.35576");
        extra.put("element_name",AiTrackUtils.INSTANCE.getAI_CLICK_ELEMENT_NAME_BACK());
        TrackController.trackClick(extra);
    }
}
