// Stand-in for PhotoView (com.github.chrisbanes.photoview; the code uses a fork with an exit listener
// that no registry serves): an ImageView that zooms its picture with a matrix on pinch
// (ScaleGestureDetector) and double tap, pans it while zoomed, and, while unzoomed, calls the exit
// listener on a single tap or when dragged down by more than a quarter of its height.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Unlike PhotoView, it zooms through its own matrix applied to the canvas in onDraw rather than
 * through the image matrix, and it clamps panning to the view's bounds rather than to the drawn
 * picture's rect. It also allows only scales 1 to 3, with a double tap that toggles between 1 and
 * 2.5, where PhotoView cycles through minimum, medium and maximum scales (1, 1.75 and 3 by
 * default).
 */
public class PhotoView extends AppCompatImageView {
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix mZoom = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnExitListener mOnExitListener;
    private float mDragY;

    /** Told when the user leaves the picture (tap or drag down while unzoomed). */
    public interface OnExitListener {
        void onExit();
    }

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (getScale() <= 1f) {
                    exit();
                }
                return true;
            }

            // Panning follows the finger only; unlike PhotoView there is no fling, so the picture
            // stops as soon as the finger lifts.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                if (getScale() > 1f) {
                    mZoom.postTranslate(-dx, -dy);
                    keepInBounds();
                } else {
                    mDragY = Math.max(0f, mDragY - dy);
                    setTranslationY(mDragY);
                }
                return true;
            }
        });
    }

    public void setOnExitListener(OnExitListener listener) {
        mOnExitListener = listener;
    }

    public float getScale() {
        mZoom.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mZoom != null) {
            mZoom.reset();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean dragged = mDragY > getHeight() / 4f;
            mDragY = 0f;
            setTranslationY(0f);
            if (dragged && action == MotionEvent.ACTION_UP) {
                exit();
            }
        }
        // While zoomed the picture keeps the gesture; unzoomed, a pager around it may take it.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(mZoom);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    private void exit() {
        if (mOnExitListener != null) {
            mOnExitListener.onExit();
        }
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_SCALE, scale));
        float factor = target / getScale();
        mZoom.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /** Keeps the zoomed view covering its own bounds; at scale 1 the zoom is reset. */
    private void keepInBounds() {
        mZoom.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        if (scale <= 1f) {
            mZoom.reset();
        } else {
            float minX = getWidth() * (1f - scale);
            float minY = getHeight() * (1f - scale);
            mValues[Matrix.MTRANS_X] = Math.max(minX, Math.min(0f, mValues[Matrix.MTRANS_X]));
            mValues[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0f, mValues[Matrix.MTRANS_Y]));
            mZoom.setValues(mValues);
        }
        invalidate();
    }
}
