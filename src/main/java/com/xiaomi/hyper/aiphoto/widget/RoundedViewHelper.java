/*
 * Reads the outlineCornerRadius attribute from a view's XML attributes as a pixel size. It returns
 * 0 when no attributes are given or the attribute isn't set, and index 0 refers to the single
 * entry in ATTRS.
 */
package com.xiaomi.hyper.aiphoto.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.xiaomi.hyper.aiphoto.R;

public abstract class RoundedViewHelper {

    private static final int[] ATTRS = new int[] {
            R.attr.outlineCornerRadius
    };

    public static int obtainRoundedCornerRadius(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
            int roundRadius = typedArray.getDimensionPixelSize(0, 0);
            typedArray.recycle();
            return roundRadius;
        } else {
            return 0;
        }
    }

}
