package com.miui.gallery.util.anim;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for list items: while touched, a view animates to the pressed look of its
 * AnimParams and back when released.
 */
public class FolmeUtil {
    private static final long DURATION_MS = 150;

    private FolmeUtil() {
    }

    /**
     * @param view          the view to animate
     * @param params        its pressed look
     * @param clickListener set on the view when not null
     * @param longClickListener set on the view when not null
     * @param animate       whether the press is animated (false sets the looks at once)
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setCustomTouchAnim(View view, AnimParams params, View.OnClickListener clickListener,
                                          View.OnLongClickListener longClickListener, boolean animate) {
        if (view == null || params == null) {
            return;
        }
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }
        if (longClickListener != null) {
            view.setOnLongClickListener(longClickListener);
        }
        int tint = Color.argb(params.tintAlpha, params.tintRed, params.tintGreen, params.tintBlue);
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    show(v, params.alpha, params.scale, animate);
                    v.setForeground(Color.alpha(tint) > 0 ? new ColorDrawable(tint) : null);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    show(v, 1.0f, 1.0f, animate);
                    v.setForeground(null);
                    break;
                default:
                    break;
            }
            // The touch still reaches the view's own click handling.
            return false;
        });
    }

    private static void show(View v, float alpha, float scale, boolean animate) {
        if (animate) {
            v.animate().alpha(alpha).scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start();
        } else {
            v.setAlpha(alpha);
            v.setScaleX(scale);
            v.setScaleY(scale);
        }
    }
}
