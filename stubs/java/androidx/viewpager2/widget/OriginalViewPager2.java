// Stand-in for the miuix UI library's androidx.viewpager2.widget.OriginalViewPager2, the pager that
// miuix.viewpager2.widget.ViewPager2 extends: AndroidX's ViewPager2 is final, so this class holds one
// as its only child and can itself be extended. It offers the pager members the app uses, with its
// own page callback type.
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.recyclerview.widget.RecyclerView;

public class OriginalViewPager2 extends FrameLayout {
    private final ViewPager2 mPager;

    public OriginalViewPager2(@NonNull Context context) {
        this(context, null);
    }

    public OriginalViewPager2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager2(context);
        addView(mPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Nullable
    public RecyclerView.Adapter getAdapter() {
        return mPager.getAdapter();
    }

    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        mPager.setAdapter(adapter);
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mPager.setCurrentItem(item, smoothScroll);
    }

    public void registerOnPageChangeCallback(@NonNull final OnPageChangeCallback callback) {
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels) {
                callback.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                callback.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                callback.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Told when the pager scrolls and when a page becomes the current one.
     */
    public abstract static class OnPageChangeCallback {
        public void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }
}
