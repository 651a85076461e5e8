// Stand-in for the miuix UI library's miuix.view.MiuiBlurUiHelper. Background blur is drawn by the
// system's renderer, which is not here: this plain stand-in keeps the support/enable/apply state,
// asks the callback for its blur parameters on the first apply and reports each state change.
package miuix.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.ColorUtils;

public class MiuiBlurUiHelper {

    public interface BlurStateCallback {
        void onCreateBlurParams(MiuiBlurUiHelper helper);

        void onBlurApplyStateChanged(boolean applied);

        void onBlurEnableStateChanged(boolean enabled);
    }

    private final BlurStateCallback mCallback;
    private boolean mSupportBlur;
    private boolean mEnableBlur;
    private boolean mApplied;
    private boolean mParamsCreated;
    private int[] mBlendColors;
    private int[] mBlendModes;
    private int mBlurRadius;

    /**
     * The view and flag are taken for the call form; this stand-in draws no blur on the view.
     */
    public MiuiBlurUiHelper(Context context, View view, boolean flag, BlurStateCallback callback) {
        mCallback = callback;
    }

    public void setBlurParams(int[] blendColors, int[] blendModes, int blurRadius) {
        mBlendColors = blendColors;
        mBlendModes = blendModes;
        mBlurRadius = blurRadius;
    }

    public void setSupportBlur(boolean support) {
        mSupportBlur = support;
        if (!support) {
            setEnableBlur(false);
        }
    }

    public void setEnableBlur(boolean enable) {
        boolean enabled = enable && mSupportBlur;
        if (enabled == mEnableBlur) {
            return;
        }
        mEnableBlur = enabled;
        if (!enabled) {
            applyBlur(false);
        }
        mCallback.onBlurEnableStateChanged(enabled);
    }

    /**
     * Applying takes effect only while blur is supported and enabled.
     */
    public void applyBlur(boolean apply) {
        boolean applied = apply && mEnableBlur;
        if (applied && !mParamsCreated) {
            mParamsCreated = true;
            mCallback.onCreateBlurParams(this);
        }
        if (applied != mApplied) {
            mApplied = applied;
            mCallback.onBlurApplyStateChanged(applied);
        }
    }

    /**
     * The blend colours as they show over the view's background: laid over it when the
     * background is a plain colour, else unchanged.
     */
    public static int[] getFinalBlendColorForViewByBackgroundColor(Context context, Drawable background,
                                                                   int[] blendColors) {
        int[] result = blendColors.clone();
        if (background instanceof ColorDrawable) {
            int backgroundColor = ((ColorDrawable) background).getColor();
            for (int i = 0; i < result.length; i++) {
                result[i] = ColorUtils.compositeColors(result[i], backgroundColor);
            }
        }
        return result;
    }
}
