// Stand-in for the miuix UI library's miuix.androidbasewidget.widget.LinkMovementMethod: the
// framework LinkMovementMethod (clickable spans in a TextView), one shared instance.
package miuix.androidbasewidget.widget;

import android.text.method.MovementMethod;

public class LinkMovementMethod extends android.text.method.LinkMovementMethod {
    private static LinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementMethod();
        }
        return sInstance;
    }
}
