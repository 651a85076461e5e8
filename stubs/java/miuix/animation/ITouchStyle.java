// Stand-in for the miuix UI library's press effect (the type IFolme.touch() returns).
package miuix.animation;

import android.view.View;

public interface ITouchStyle {

    /**
     * Presses on the view shrink the Folme views slightly until the touch ends.
     */
    void handleTouchOf(View view);

    /**
     * The same press effect; the flag is taken for the call form and changes nothing here.
     */
    void handleTouchOf(View view, boolean flag);
}
