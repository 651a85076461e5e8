/*
 * Supplies PayOrderListFragment as the target fragment class for this container activity through
 * its one override.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.ui;

import com.xiaomi.hyper.aiphoto.ai.activity.AiBaseFragmentContainerActivity;
import com.xiaomi.hyper.aiphoto.ai.pay.fragment.PayOrderListFragment;

public final class PayOrderListActivity extends AiBaseFragmentContainerActivity {
    @Override
    public Class getTargetFragmentClass() {
        return PayOrderListFragment.class;
    }
}
