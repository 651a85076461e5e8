// Stand-in for the miuix UI library's resource class miuix.miuixbasewidget.R. The id is declared in
// stubs/res/values/miuix.xml and linked into the app's R.
package miuix.miuixbasewidget;

public final class R {

    public static final class id {
        /** The close button of MessageView. */
        public static final int close = com.xiaomi.hyper.aiphoto.R.id.close;
    }
}
