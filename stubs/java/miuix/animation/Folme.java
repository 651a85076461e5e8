// Stand-in for the miuix UI library's animation entry point miuix.animation.Folme: press and hover
// effects played with the framework's view property animations.
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

public class Folme {
    private static final float PRESSED_SCALE = 0.92f;
    private static final float FLOATED_SCALE = 1.05f;
    private static final long DURATION_MS = 150L;

    /**
     * Effects on the given views; the views are the ones animated, whichever view the touch or
     * hover is taken from.
     */
    public static IFolme useAt(View... views) {
        return new Style(views);
    }

    private static final class Style implements IFolme, ITouchStyle, IHoverStyle {
        private final View[] mTargets;
        private HoverEffect mHoverEffect = HoverEffect.NORMAL;

        Style(View[] targets) {
            mTargets = targets;
        }

        @Override
        public ITouchStyle touch() {
            return this;
        }

        @Override
        public IHoverStyle hover() {
            return this;
        }

        @Override
        public void handleTouchOf(View view) {
            handleTouchOf(view, false);
        }

        @Override
        public void handleTouchOf(View view, boolean flag) {
            // Returns false, so clicks and the view's own touch handling go on as before.
            view.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        scaleTo(PRESSED_SCALE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        scaleTo(1f);
                        break;
                    default:
                        break;
                }
                return false;
            });
        }

        @Override
        public IHoverStyle setEffect(HoverEffect effect) {
            mHoverEffect = effect;
            return this;
        }

        @Override
        public void handleHoverOf(View view) {
            view.setOnHoverListener((v, event) -> {
                if (mHoverEffect == HoverEffect.FLOATED) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_HOVER_ENTER) {
                        scaleTo(FLOATED_SCALE);
                    } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                        scaleTo(1f);
                    }
                }
                return false;
            });
        }

        private void scaleTo(float scale) {
            for (View target : mTargets) {
                if (target != null) {
                    target.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start();
                }
            }
        }
    }
}
