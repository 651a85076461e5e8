/*
 * An image view that can keep a fixed width-to-height ratio, read from XML along with a stroke
 * color and a stroke width for subclasses to use. When the ratio is positive, onMeasure takes
 * whichever side the parent sets exactly, derives the other side from the ratio, and passes both
 * as exact specs to the base measure.
 */
package com.xiaomi.hyper.aiphoto.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.xiaomi.hyper.aiphoto.R;

public abstract class WHRatioImageView extends AppCompatImageView {

    /**
     * A value of 0, which is also the default, turns the ratio off, and measuring then falls
     * through unchanged.
     */
    private float mWHRatio = 0f;

    protected int mStrokeColor;
    protected float mStrokeWidth;

    public WHRatioImageView(Context context, AttributeSet attrs, int defAttrs) {
        super(context, attrs, defAttrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WHRatioImageView, defAttrs, 0);
        if (typedArray != null) {
            mWHRatio = typedArray.getFloat(R.styleable.WHRatioImageView_whRatio, 0);
            mStrokeColor = typedArray.getColor(R.styleable.WHRatioImageView_strokeColor, Color.TRANSPARENT);
            mStrokeWidth = typedArray.getDimension(R.styleable.WHRatioImageView_strokeWidth, 0f);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWHRatio > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Width wins when both sides are exact. Example: width 300 exactly with a ratio of 1.5
            // gives a height of (int)(300 / 1.5) = 200.
            if (widthMode == MeasureSpec.EXACTLY) {
                heightSize = (int) (widthSize / mWHRatio);
                heightMode = MeasureSpec.EXACTLY;
            } else if (heightMode == MeasureSpec.EXACTLY) {
                widthSize = (int) (heightSize * mWHRatio);
                widthMode = MeasureSpec.EXACTLY;
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
