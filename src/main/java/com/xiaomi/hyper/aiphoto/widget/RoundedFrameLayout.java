/*
 * Clips a frame layout's children to a rounded rectangle over its full bounds, with the radius
 * read once from the attributes at construction. A radius of 0 or less turns clipping off, so the
 * outline is still set but the content is drawn unclipped.
 */
package com.xiaomi.hyper.aiphoto.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content is clipped to rounded corners of the outlineCornerRadius attribute.
 */
public class RoundedFrameLayout extends FrameLayout {
    public RoundedFrameLayout(Context context) {
        this(context, null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int radius = RoundedViewHelper.obtainRoundedCornerRadius(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(radius > 0);
    }
}
