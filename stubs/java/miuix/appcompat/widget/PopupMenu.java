// Stand-in for the miuix UI library's miuix.appcompat.widget.PopupMenu: the AndroidX PopupMenu,
// its third constructor argument being the popup's style.
package miuix.appcompat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class PopupMenu extends androidx.appcompat.widget.PopupMenu {

    public PopupMenu(Context context, View anchor, int styleRes) {
        super(context, anchor, Gravity.NO_GRAVITY, 0, styleRes);
    }
}
