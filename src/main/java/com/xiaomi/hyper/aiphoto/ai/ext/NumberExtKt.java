package com.xiaomi.hyper.aiphoto.ai.ext;

import com.xiaomi.hyper.aiphoto.util.CommonUtil;

/**
 * Both overloads only delegate to CommonUtil, which decides rounding.
 */
public abstract class NumberExtKt {
    public static final int dp2px(int dp) {
        return CommonUtil.dpToPx(dp);
    }

    public static final float dp2px(float f) {
        return CommonUtil.dpToPx(f);
    }
}
