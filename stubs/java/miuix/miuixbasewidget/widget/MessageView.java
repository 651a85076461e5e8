// Stand-in for the miuix UI library's miuix.miuixbasewidget.widget.MessageView: a horizontal bar
// with a message (android.R.id.text1) and, while closable, a close button (R.id.close) that hides
// the bar.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import miuix.miuixbasewidget.R;

/**
 * The message takes the width the close button leaves, and clicking that button sets the whole bar
 * GONE.
 */
public class MessageView extends LinearLayout {
    private final TextView mMessageView;
    private final ImageView mCloseView;

    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mMessageView = new TextView(context);
        mMessageView.setId(android.R.id.text1);
        addView(mMessageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mCloseView = new ImageView(context);
        mCloseView.setId(R.id.close);
        mCloseView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mCloseView.setOnClickListener(v -> setVisibility(View.GONE));
        addView(mCloseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
    }

    public void setClosable(boolean closable) {
        mCloseView.setVisibility(closable ? View.VISIBLE : View.GONE);
    }
}
