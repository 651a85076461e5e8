// Stand-in for the miuix UI library's miuix.viewpager2.widget.ViewPager2: the pager of
// androidx.viewpager2.widget.OriginalViewPager2 (its callbacks are OriginalViewPager2's) under the
// name layouts and callers use.
package miuix.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager2.widget.OriginalViewPager2;

public class ViewPager2 extends OriginalViewPager2 {

    public ViewPager2(Context context) {
        super(context);
    }

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
