// Stand-in for the miuix UI library's miuix.appcompat.app.ProgressDialog: an AlertDialog whose
// content is a progress bar (android.R.id.progress, spinner or horizontal) and a message.
package miuix.appcompat.app;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds its content view in onCreate, before the superclass setup, so values set earlier are held
 * in fields and applied then; afterwards message, max and progress go straight to the views. Style
 * 1 stacks the message over a horizontal bar, and any other value puts an indeterminate spinner
 * beside it.
 */
public class ProgressDialog extends AlertDialog {
    private static final int STYLE_HORIZONTAL = 1;

    private ProgressBar mProgressBar;
    private TextView mMessageView;
    private CharSequence mMessage;
    private int mProgressStyle;
    private int mMax = 100;
    private int mProgress;

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        content.setPadding(padding, padding, padding, padding);
        content.setGravity(Gravity.CENTER_VERTICAL);
        mMessageView = new TextView(context);
        mMessageView.setText(mMessage);
        if (mProgressStyle == STYLE_HORIZONTAL) {
            content.setOrientation(LinearLayout.VERTICAL);
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            mProgressBar.setMax(mMax);
            mProgressBar.setProgress(mProgress);
            content.addView(mMessageView);
            content.addView(mProgressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            content.setOrientation(LinearLayout.HORIZONTAL);
            mProgressBar = new ProgressBar(context);
            mProgressBar.setIndeterminate(true);
            content.addView(mProgressBar);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(padding);
            content.addView(mMessageView, params);
        }
        mProgressBar.setId(android.R.id.progress);
        setView(content);
        super.onCreate(savedInstanceState);
    }

    /**
     * Shown beside (spinner) or above (horizontal) the progress bar, not in the alert's message
     * area.
     */
    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    /**
     * 0 is a spinner, 1 a horizontal bar; takes effect when the dialog is first created.
     */
    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    public int getMax() {
        return mProgressBar != null ? mProgressBar.getMax() : mMax;
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgressBar != null) {
            mProgressBar.setMax(max);
        }
    }

    public int getProgress() {
        return mProgressBar != null ? mProgressBar.getProgress() : mProgress;
    }

    public void setProgress(int value) {
        mProgress = value;
        if (mProgressBar != null) {
            mProgressBar.setProgress(value);
        }
    }
}
