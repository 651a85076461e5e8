package miuix.internal.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

/**
 * Popup window based on PopupMenuAdapter
 */
public abstract class PopupMenuWindow extends ListPopup {
    private PopupMenuAdapter mAdapter;
    private View mLastAnchor;
    private ViewGroup mLastParent;

    public PopupMenuWindow(Context context) {
        super(context);

        mAdapter = new PopupMenuAdapter(context);
        setAdapter(mAdapter);
        setOnItemClickListener((parent, view, position, id) -> {
            MenuItem item = mAdapter.getItem(position);
            if (item.hasSubMenu()) {
                SubMenu subMenu = item.getSubMenu();
                // Show the sub menu at the last anchor once this popup is dismissed
                setOnDismissListener(() -> {
                    // Restored before reopening so that closing the sub menu calls onDismiss and
                    // does not show it again.
                    setOnDismissListener(this::onDismiss);
                    update(subMenu);
                    show(mLastAnchor, mLastParent);
                });
            } else {
                onMenuItemClick(item);
            }
            // Runs after the listener swap, so a sub-menu item reopens this popup instead of
            // calling onDismiss.
            dismiss();
        });
        setOnDismissListener(this::onDismiss);
    }

    protected abstract void onDismiss();
    protected abstract void onMenuItemClick(MenuItem item);

    @Override
    public void show(View anchor, ViewGroup parent) {
        // Kept so that a sub menu picked later can reopen at the same anchor and parent.
        mLastAnchor = anchor;
        mLastParent = parent;
        super.show(anchor, parent);
    }

    public void update(Menu menu) {
        mAdapter.update(menu);
    }
}
