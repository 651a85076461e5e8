// Stand-in for the miuix UI library's miuix.animation.IHoverStyle: the pointer-hover effect.
package miuix.animation;

import android.view.View;

public interface IHoverStyle {

    enum HoverEffect {
        /** No change while hovered. */
        NORMAL,
        /** The views rise a little while hovered. */
        FLOATED
    }

    IHoverStyle setEffect(HoverEffect effect);

    void handleHoverOf(View view);
}
