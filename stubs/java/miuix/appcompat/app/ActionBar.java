// Stand-in for the miuix UI library's miuix.appcompat.app.ActionBar: wraps the AndroidX support
// action bar (title, subtitle, an end view, resizable flag, coordinated scroll views, hide/show).
package miuix.appcompat.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ActionBar {
    final androidx.appcompat.app.ActionBar mBar;
    private View mEndView;
    private boolean mResizable = true;
    private final List<View> mCoordinatedScrollViews = new ArrayList<>();

    ActionBar(androidx.appcompat.app.ActionBar bar) {
        mBar = bar;
    }

    public CharSequence getTitle() {
        return mBar.getTitle();
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public CharSequence getSubtitle() {
        return mBar.getSubtitle();
    }

    public void setSubtitle(CharSequence subtitle) {
        mBar.setSubtitle(subtitle);
    }

    public View getEndView() {
        return mEndView;
    }

    /**
     * Shows the view at the end of the bar, replacing the previous end view; null removes it.
     */
    public void setEndView(View view) {
        mEndView = view;
        if (view == null) {
            mBar.setCustomView(null);
            mBar.setDisplayShowCustomEnabled(false);
            return;
        }
        mBar.setCustomView(view, new androidx.appcompat.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        mBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Whether the bar may expand to a large title. The AndroidX bar has one height only, so the
     * flag is kept for callers and the bar stays collapsed.
     */
    public boolean isResizable() {
        return mResizable;
    }

    public void setResizable(boolean resizable) {
        mResizable = resizable;
    }

    /**
     * Views whose scrolling would drive the expanding title; kept, as the AndroidX bar does not
     * expand.
     */
    public void registerCoordinatedScrollView(View view) {
        if (view != null && !mCoordinatedScrollViews.contains(view)) {
            mCoordinatedScrollViews.add(view);
        }
    }

    public void unregisterCoordinatedScrollView(View view) {
        mCoordinatedScrollViews.remove(view);
    }

    public void hide() {
        mBar.hide();
    }

    public void show() {
        mBar.show();
    }

    public boolean isShowing() {
        return mBar.isShowing();
    }

    public int getHeight() {
        return mBar.getHeight();
    }
}
