// Stand-in for the miuix UI library's miuix.appcompat.app.Fragment: an AndroidX Fragment that
// inflates its view through onInflateView (in its own theme when one is set), reports it through
// onViewInflated, hands out the host's miuix ActionBar and tells the content inset the bar takes.
package miuix.appcompat.app;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public class Fragment extends androidx.fragment.app.Fragment {
    private int mThemeRes;

    /**
     * Theme laid over the activity's theme for this fragment's views; 0 keeps the activity's.
     */
    public void setThemeRes(int resId) {
        mThemeRes = resId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mThemeRes != 0) {
            inflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), mThemeRes));
        }
        return onInflateView(inflater, container, savedInstanceState);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewInflated(view, savedInstanceState);
        onContentInsetChanged(getContentInset());
    }

    public void onViewInflated(View view, Bundle savedInstanceState) {
    }

    /**
     * Called with the space the action bar covers over this fragment's content. The AndroidX bar
     * covers the content only in overlay mode; otherwise the content starts below it.
     */
    public void onContentInsetChanged(Rect contentInset) {
    }

    public ActionBar getActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            return ((AppCompatActivity) getActivity()).getAppCompatActionBar();
        }
        return null;
    }

    private Rect getContentInset() {
        Rect inset = new Rect();
        ActionBar bar = getActionBar();
        if (bar != null && bar.isShowing() && ((AppCompatActivity) getActivity()).getDelegate()
                .hasWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)) {
            inset.top = bar.getHeight();
        }
        return inset;
    }
}
