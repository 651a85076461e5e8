package com.miui.gallery.preference;

/**
 * Named preferences shared by the app's base code, stored through PreferenceHelper.
 */
public class BaseGalleryPreferences {

    private BaseGalleryPreferences() {
    }

    /**
     * The user's consent to the privacy terms (CTA) that lets the app go online.
     */
    public static class CTA {
        private static final String KEY_SYSTEM_CTA_ALLOWED = "system_cta_permission_allowed";

        public static boolean isSystemCTAPermissionAllowed() {
            return PreferenceHelper.getBoolean(KEY_SYSTEM_CTA_ALLOWED, false);
        }

        public static void setSystemCTAPermissionAllowed(boolean allowed) {
            PreferenceHelper.putBoolean(KEY_SYSTEM_CTA_ALLOWED, allowed);
        }
    }

    /**
     * Debug switches; both are off unless set in the preferences.
     */
    public static class Debug {
        private static final String KEY_PRINT_LOG = "debug_print_log";
        private static final String KEY_IMAGE_LOG = "debug_image_log";

        public static boolean isPrintLog() {
            return PreferenceHelper.getBoolean(KEY_PRINT_LOG, false);
        }

        public static boolean isImageLog() {
            return PreferenceHelper.getBoolean(KEY_IMAGE_LOG, false);
        }
    }
}
