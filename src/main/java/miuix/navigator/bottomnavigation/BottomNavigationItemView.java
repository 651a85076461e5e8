/*
 * Bottom-navigation item view that gives the shared navigation item base its own layout and
 * default margin resources, and keeps the display density so a configuration change at a new
 * density re-applies icon and label sizes and relayouts.
 */
package miuix.navigator.bottomnavigation;

import android.content.Context;
import android.content.res.Configuration;

import miuix.core.util.MiuixUIUtils;
import miuix.navigator.R;
import miuix.navigator.navigation.NavigationBarItemView;

public class BottomNavigationItemView extends NavigationBarItemView {

    /**
     * Density last applied to the sizes; seeded from the constructing context.
     */
    private int mDensityDpi;

    public BottomNavigationItemView(Context context, int layoutResId) {
        super(context, layoutResId);

        mDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.miuix_design_bottom_navigation_item;
    }

    @Override
    protected int getItemDefaultMarginResId() {
        return R.dimen.miuix_design_bottom_navigation_margin;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newDensityDpi = newConfig.densityDpi;
        // A change such as 440 to 480 dpi triggers resizing; an unchanged density skips it.
        if (mDensityDpi != newDensityDpi) {
            // refresh icon and label sizes for the new density
            mDensityDpi = newDensityDpi;
            // The 26dp icon size is converted to pixels for the current context.
            setIconSize(MiuixUIUtils.dp2px(getContext(), 26.0F));
            setLabelSize(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.miuix_design_bottom_navigation_active_text_size));
            updateLayout();
        }
    }

}
