package com.miui.gallery.app.activity;

import com.miui.gallery.app.StrategyContext;

import miuix.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: a miuix activity that keeps the screen strategies it turned off.
 */
public abstract class GalleryActivity extends AppCompatActivity {
    private final StrategyContext mStrategyContext = new StrategyContext();

    public void requestDisableStrategy(StrategyContext.DisableStrategyType type) {
        mStrategyContext.disable(type);
    }
}
