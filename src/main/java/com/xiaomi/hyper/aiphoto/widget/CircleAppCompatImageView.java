/*
 * Clips an image view to a centred circle through its outline: the provider takes the shorter side
 * as the diameter and offsets the oval by half the leftover. For a 200×120 view the size is 120,
 * left is 40 and top is 0, giving the oval 40,0 to 160,120.
 */
package com.xiaomi.hyper.aiphoto.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view clipped to the largest circle that fits it.
 */
public class CircleAppCompatImageView extends AppCompatImageView {
    public CircleAppCompatImageView(Context context) {
        this(context, null);
    }

    public CircleAppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int size = Math.min(view.getWidth(), view.getHeight());
                int left = (view.getWidth() - size) / 2;
                int top = (view.getHeight() - size) / 2;
                outline.setOval(left, top, left + size, top + size);
            }
        });
        setClipToOutline(true);
    }
}
