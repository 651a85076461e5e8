/*
 * Computes a target display density for the app from the screen's pixel sizes, its reported
 * xdpi/ydpi, a per-device scale and the user's forced density setting. updateConfig drives the
 * work: it stores the incoming configuration as the origin, re-reads the current and physical
 * screen sizes from the default display, derives a PPI and a scale, and writes the resulting
 * densityDpi, density and scaledDensity into the target config. The inch, PPI and dpi helpers read
 * the two Point fields that updatePhysicalSize fills, so they depend on that step having run
 * first. One lazily created instance holds all of this state, and init must run before any update
 * because it is what creates the target config.
 */
package miuix.autodensity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import miuix.core.util.EnvStateManager;
import miuix.core.util.SystemProperties;
import miuix.os.Build;
import miuix.os.DeviceHelper;
import miuix.provider.ExtraSettings;

public class DensityConfigManager {
    /**
     * Last scale chosen by getDeviceScale, whether from the user override or computed.
     */
    private float mDeviceScale = 0.0f;
    /**
     * Last PPI produced by updatePPIOfDevice.
     */
    private int mPPI = 0;
    /**
     * Rewritten on every updateDeviceScale call; false only while the debug scale is negative.
     */
    private boolean mAutoDensityEnable = true;
    private static DensityConfigManager sInstance;
    private DensityConfig mTargetConfig;
    private DensityConfig mOriginConfig;
    /**
     * When true, inch sizes come from the current real resolution instead of the largest physical
     * mode size.
     */
    private boolean mUseDeprecatedDensityLogic = false;
    /**
     * Used as the device scale when positive; zero or below means the scale is computed.
     */
    private float mUserDeviceScale = 0.0f;
    /**
     * Used as the PPI when positive; zero or below means the PPI is computed from the display.
     */
    private int mUserPPI = 0;
    /**
     * Largest width and largest height across the display's supported modes, in pixels.
     */
    private Point mPhysicalScreenSize = new Point();
    /**
     * Current real size of the default display, in pixels.
     */
    private Point mScreenSize = new Point();

    private DensityConfigManager() {
    }

    /**
     * Grows with the longer side in inches relative to 9.3 and is clamped to 1..1.15: 8 in gives
     * 0.91, so 1; 9.3 in gives 1.06; 11 in gives 1.25, so 1.15.
     */
    private float calcPadScale(Context context) {
        float maxSizeInch = getMaxSizeInch(context);
        return Math.max(1, Math.min(1.06f * (maxSizeInch / 9.3f), 1.15f));
    }

    /**
     * Only screens whose shorter side is under 2.7 in are scaled down, for example 2.52 in gives
     * 0.9; a 2.7 in side already returns 1.0.
     */
    private float calcPhoneScale(Context context) {
        float minSizeInch = getMinSizeInch(context);
        if (minSizeInch < 2.7f) {
            return minSizeInch / 2.8f;
        }
        return 1.0f;
    }

    /**
     * Returns the forced density divided by the current default dpi, for example 480 / 440 = 1.09.
     * It returns 1.0 on a flip device's tiny screen, when the default dpi is -1, or when the
     * setting is absent, because the forced value then equals the default.
     */
    private float getAccessibilityDelta(Context context) {
        float accessibilityDelta = 1.0f;
        if (Build.IS_FLIP && DeviceHelper.isTinyScreen(context)) {
            DebugUtil.printDensityLog("in flip external screen delta: 1.0f");
            return accessibilityDelta;
        }
        int deviceCurrentDefaultDpi = getDeviceCurrentDefaultDpi();
        DebugUtil.printDensityLog("default dpi: " + deviceCurrentDefaultDpi);
        if (deviceCurrentDefaultDpi != -1) {
            int forcedDpi;
            try {
                forcedDpi = ExtraSettings.Secure.getInt(context.getContentResolver(), "display_density_forced");
            } catch (Settings.SettingNotFoundException e) {
                DebugUtil.printDensityLog("Exception: " + e);
                forcedDpi = deviceCurrentDefaultDpi;
            }
            accessibilityDelta = (forcedDpi * 1.0f) / deviceCurrentDefaultDpi;
            DebugUtil.printDensityLog("accessibility dpi: " + forcedDpi + ", delta: " + accessibilityDelta);
        }
        return accessibilityDelta;
    }

    /**
     * Zero means no debug override; a negative value makes updateDeviceScale turn auto density
     * off.
     */
    private float getDebugScale() {
        if (RootUtil.isDeviceRooted()) {
            return DebugUtil.getAutoDensityScaleInDebugMode();
        }
        return 0.0f;
    }

    /**
     * The first source that applies wins: a positive user scale, then the SKU scale, then the
     * foldable rule (one device name is fixed at 1.0), then the tablet rule, then the phone rule.
     */
    private float getDeviceScale(Context context) {
        float deviceScale;
        float f = this.mUserDeviceScale;
        if (f <= 0.0f) {
            if (SkuScale.hasSkuScale()) {
                deviceScale = SkuScale.getSkuScale(context);
            } else if (Build.IS_FOLDABLE) {
                if ("cetus".contentEquals(android.os.Build.DEVICE)) {
                    deviceScale = 1.0f;
                } else {
                    deviceScale = calcPhoneScale(context);
                }
            } else if (Build.IS_TABLET) {
                deviceScale = calcPadScale(context);
            } else {
                deviceScale = calcPhoneScale(context);
            }
            DebugUtil.printDensityLog("getDeviceScale " + deviceScale);
            this.mDeviceScale = deviceScale;
            return deviceScale;
        }
        this.mDeviceScale = f;
        return f;
    }

    /**
     * Lazily creates the shared instance on the first call and returns the same object afterwards.
     */
    public static DensityConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new DensityConfigManager();
        }
        return sInstance;
    }

    /**
     * Pairs the shorter pixel side with the lower dpi and the longer side with the higher dpi,
     * then returns the larger inch length. For example, 1600x2560 at 274 dpi gives 2560 / 274 =
     * 9.34 in.
     */
    private float getMaxSizeInch(Context context) {
        float shortSide;
        float longSide;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float max = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        float min = Math.min(displayMetrics.xdpi, displayMetrics.ydpi);
        float physicalLongSide = Math.max(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y);
        float physicalShortSide = Math.min(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y);
        if (this.mUseDeprecatedDensityLogic) {
            longSide = Math.max(this.mScreenSize.x, this.mScreenSize.y);
            shortSide = Math.min(this.mScreenSize.x, this.mScreenSize.y);
        } else {
            shortSide = physicalShortSide;
            longSide = physicalLongSide;
        }
        return Math.max(shortSide / min, longSide / max);
    }

    /**
     * Uses the same side and dpi pairing but returns the smaller inch length. For example,
     * 1080x2400 at 400 dpi gives 2.7 in, which calcPhoneScale leaves at 1.0.
     */
    private float getMinSizeInch(Context context) {
        float shortSide;
        float longSide;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float max = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        float min = Math.min(displayMetrics.xdpi, displayMetrics.ydpi);
        float physicalLongSide = Math.max(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y);
        float physicalShortSide = Math.min(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y);
        if (this.mUseDeprecatedDensityLogic) {
            longSide = Math.max(this.mScreenSize.x, this.mScreenSize.y);
            shortSide = Math.min(this.mScreenSize.x, this.mScreenSize.y);
        } else {
            shortSide = physicalShortSide;
            longSide = physicalLongSide;
        }
        return Math.min(shortSide / min, longSide / max);
    }

    /**
     * A positive debug scale is used directly, while zero or a negative value falls back to the
     * device scale. The accessibility ratio is multiplied in either way.
     */
    private float updateDeviceScale(Context context) {
        float debugScale = getDebugScale();
        if (debugScale < 0.0f) {
            this.mAutoDensityEnable = false;
            Log.d("AutoDensity", "disable auto density in debug mode");
        } else {
            this.mAutoDensityEnable = true;
        }
        if (debugScale <= 0.0f) {
            debugScale = getDeviceScale(context);
        }
        float accessibilityDelta = getAccessibilityDelta(context);
        return debugScale * accessibilityDelta;
    }

    /**
     * Measures the diagonal in inches from the physical (or, in deprecated mode, current) size and
     * the dpi, then divides the current pixel diagonal by it, so a lower render resolution gives a
     * lower PPI. Example: physical 1440x3200 at 515 dpi is 6.81 in; current 1080x2400 has a
     * diagonal of 2631.8 px, giving 386.
     */
    private int updatePPIOfDevice(Context context) {
        boolean isWindowScaled = false;
        int userPPI = this.mUserPPI;
        if (userPPI > 0) {
            this.mPPI = userPPI;
            return userPPI;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        DebugUtil.printDensityLog("physical size: " + this.mPhysicalScreenSize + " cur size: " + this.mScreenSize + ", display xdpi: " + displayMetrics.xdpi + ", ydpi: " + displayMetrics.ydpi);
        float max = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        float min = Math.min(displayMetrics.xdpi, displayMetrics.ydpi);
        float physicalLongSide = Math.max(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y);
        float physicalShortSide = Math.min(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y);
        float realLongSide = Math.max(this.mScreenSize.x, this.mScreenSize.y);
        float realShortSide = Math.min(this.mScreenSize.x, this.mScreenSize.y);
        float longSide = physicalLongSide;
        float shortSide = physicalShortSide;
        if (this.mUseDeprecatedDensityLogic) {
            longSide = realLongSide;
            shortSide = realShortSide;
        }
        float longSideInch = longSide / max;
        float shortSideInch = shortSide / min;
        double diagonalInch = Math.sqrt(Math.pow(longSideInch, 2.0d) + Math.pow(shortSideInch, 2.0d));
        // In deprecated mode both long sides are the same value, so this is never true there.
        if (longSide < realLongSide) {
            isWindowScaled = true;
        }
        int ppi = (int) (Math.sqrt(Math.pow(realLongSide, 2.0d) + Math.pow(realShortSide, 2.0d)) / diagonalInch);
        // On a flip device's tiny screen, the SKU PPI replaces the computed one only when the
        // window is not scaled.
        if (Build.IS_FLIP && DeviceHelper.isTinyScreen(context) && !isWindowScaled && SkuScale.hasSkuPPI()) {
            ppi = SkuScale.getSkuPPI(context, false);
        }
        this.mPPI = ppi;
        DebugUtil.printDensityLog("Screen inches : " + diagonalInch + ", isWindowScaled:" + isWindowScaled + ", ppi:" + ppi + ", physicalX:" + longSideInch + " physicalY:" + shortSideInch + ", logicalX:" + this.mScreenSize.x + " logicalY:" + this.mScreenSize.y + ",min size inches: " + (Math.min(shortSideInch, longSideInch) / 2.8f));
        return ppi;
    }

    /**
     * Both Points must be refreshed here before any PPI or scale is computed, since those reads
     * depend on them.
     */
    private void updatePhysicalSize(Context context) {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        display.getRealSize(this.mScreenSize);
        updatePhysicalSizeFromDisplay(display);
    }

    private void updatePhysicalSizeFromDisplay(Display display) {
        // Reset first so that maxima from an earlier display do not carry over into the max
        // comparisons below.
        this.mPhysicalScreenSize.set(0, 0);
        int i = 0;
        for (Display.Mode mode : display.getSupportedModes()) {
            DebugUtil.printDensityLog("updatePhysicalSizeFromDisplay mode" + (i) + " " + mode);
            // Width and height maxima are taken separately, so they may come from different modes.
            this.mPhysicalScreenSize.x = Math.max(mode.getPhysicalWidth(), this.mPhysicalScreenSize.x);
            this.mPhysicalScreenSize.y = Math.max(mode.getPhysicalHeight(), this.mPhysicalScreenSize.y);
            i++;
        }
        DebugUtil.printDensityLog("updatePhysicalSizeFromDisplay mPhysicalScreenSize " + this.mPhysicalScreenSize + " mScreenSize " + this.mScreenSize);
    }

    /**
     * With a switched-down resolution, scales the default dpi by the ratio of the short sides, for
     * example 560 * 1080 / 1440 = 420. It returns the default unchanged when switching is
     * unsupported or when the long sides match.
     */
    public int getDeviceCurrentDefaultDpi() {
        int deviceDefaultDpi = getDeviceDefaultDpi();
        if (!DensityUtil.isSupportSwitchResolution() || Math.max(this.mScreenSize.x, this.mScreenSize.y) == Math.max(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y)) {
            return deviceDefaultDpi;
        }
        return Math.round((((deviceDefaultDpi * Math.min(this.mScreenSize.x, this.mScreenSize.y)) * 1.0f) / Math.min(this.mPhysicalScreenSize.x, this.mPhysicalScreenSize.y)));
    }

    /**
     * Falls back to the origin densityDpi, or to -1 before any origin config exists.
     */
    public int getDeviceDefaultDpi() {
        DensityConfig densityConfig = this.mOriginConfig;
        return SystemProperties.getInt("ro.sf.lcd_density", densityConfig != null ? densityConfig.densityDpi : -1);
    }

    public DensityConfig getOriginConfig() {
        return this.mOriginConfig;
    }

    public DensityConfig getTargetConfig() {
        return this.mTargetConfig;
    }

    /**
     * The target config copies the current configuration here; updateConfig then overwrites its
     * density fields.
     */
    public void init(Context context) {
        this.mTargetConfig = new DensityConfig(context.getResources().getConfiguration());
        DebugUtil.printDensityLog("DensityConfigManager init");
        updateConfig(context, context.getResources().getConfiguration());
    }

    public boolean isAutoDensityEnabled() {
        return this.mAutoDensityEnable;
    }

    public void setUseDeprecatedDensityLogic(boolean useDeprecatedDensityLogic) {
        this.mUseDeprecatedDensityLogic = useDeprecatedDensityLogic;
    }

    public void setUserDeviceScale(float userDeviceScale) {
        this.mUserDeviceScale = userDeviceScale;
    }

    public void setUserPPI(int userPPI) {
        this.mUserPPI = userPPI;
    }

    /**
     * Recomputes only on the first call or when the screen dp size differs from the stored origin
     * window size. It returns true only when a recompute ran.
     */
    public boolean tryUpdateConfig(Context context, Configuration configuration) {
        DebugUtil.printDensityLog("tryUpdateConfig newConfig " + configuration + " context " + context);
        if (this.mOriginConfig == null) {
            updateConfig(context, configuration);
            return true;
        } else if (configuration.screenWidthDp == this.mOriginConfig.windowWidthDp && configuration.screenHeightDp == this.mOriginConfig.windowHeightDp) {
            DebugUtil.printDensityLog("tryUpdateConfig failed");
            return false;
        } else {
            updateConfig(context, configuration);
            return true;
        }
    }

    public void updateConfig(Context context, Configuration configuration) {
        DebugUtil.printDensityLog("DensityConfigManager updateConfig " + configuration + " context " + context);
        this.mOriginConfig = new DensityConfig(configuration);
        EnvStateManager.updateOriginConfig(this.mOriginConfig);
        updatePhysicalSize(context);
        // Multiplies the PPI, the device scale and the fixed factor, then truncates to int. For
        // example, a PPI of 400 at scale 1.0 gives 455.96, so 455, and a current densityDpi of 440
        // then makes the ratio below 1.034.
        int updatePPIOfDevice = (int) (1.1398964f * updatePPIOfDevice(context) * updateDeviceScale(context));
        // One ratio scales density and scaledDensity alike, so they stay in the same proportion
        // to each other; fontScale, their quotient, is kept.
        float f = (updatePPIOfDevice * 1.0f) / configuration.densityDpi;
        DensityConfig densityConfig = this.mTargetConfig;
        // Bitmap density follows the new densityDpi, so bitmaps are decoded at the same target
        // density.
        densityConfig.defaultBitmapDensity = updatePPIOfDevice;
        densityConfig.densityDpi = updatePPIOfDevice;
        densityConfig.density = this.mOriginConfig.density * f;
        densityConfig.scaledDensity = f * this.mOriginConfig.scaledDensity;
        // fontScale is copied unchanged, because the scaling above already moves density and
        // scaledDensity together.
        this.mTargetConfig.fontScale = this.mOriginConfig.fontScale;
        DebugUtil.printDensityLog("Config changed. Raw config(" + this.mOriginConfig + ") TargetConfig(" + this.mTargetConfig + ")");
    }
}
