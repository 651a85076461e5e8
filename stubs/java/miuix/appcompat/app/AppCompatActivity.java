// Stand-in for the miuix UI library's miuix.appcompat.app.AppCompatActivity: an AndroidX
// AppCompatActivity whose action bar is handed out as the miuix ActionBar wrapper.
package miuix.appcompat.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActionBar mActionBar;

    /**
     * The support action bar in its miuix form, or null when the theme gives the activity none.
     */
    public ActionBar getAppCompatActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return null;
        }
        if (mActionBar == null || mActionBar.mBar != bar) {
            mActionBar = new ActionBar(bar);
        }
        return mActionBar;
    }
}
