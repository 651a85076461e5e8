/*
 * Holds a screen width and height, fixed at construction, with a toString that prints both values.
 */
package com.miui.gallery.app.screenChange;

public class ScreenSize {
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Both values are stored as given, with no check for zero or negative sizes.
     */
    public ScreenSize(int screenWidth,int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }
    public int getScreenWidth() {
        return mScreenWidth;
    }

    @Override
    public String toString() {
        return "ScreenSize{" +
                "mScreenWidth=" + mScreenWidth +
                ", mScreenHeight=" + mScreenHeight +
                '}';
    }
}
