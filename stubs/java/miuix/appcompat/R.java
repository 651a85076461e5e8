// Stand-in for the miuix UI library's resource class miuix.appcompat.R. The resources are declared
// in stubs/res/values/miuix.xml (or come from AndroidX appcompat, which the stand-in dialogs use)
// and linked into the app's R.
package miuix.appcompat;

public final class R {

    public static final class id {
        /** The message view of AndroidX's alert dialog layout. */
        public static final int message = android.R.id.message;
        /** The root panel of AndroidX's alert dialog layout. */
        public static final int parentPanel = com.xiaomi.hyper.aiphoto.R.id.parentPanel;
    }

    public static final class string {
        public static final int more = com.xiaomi.hyper.aiphoto.R.string.more;
    }

    public static final class style {
        public static final int AlertDialog_Theme_DayNight = com.xiaomi.hyper.aiphoto.R.style.AlertDialog_Theme_DayNight;
        public static final int Theme_DayNight_NoTitle = com.xiaomi.hyper.aiphoto.R.style.Theme_DayNight_NoTitle;
    }
}
