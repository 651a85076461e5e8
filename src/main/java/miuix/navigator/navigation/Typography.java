/*
 * Applies cached system sans-serif typefaces to TextViews, creating each lazily on first use and
 * falling back to a platform default typeface if creation or assignment throws.
 */
package miuix.navigator.navigation;

import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

public abstract class Typography {

	/**
	 * Null until the matching setter first runs, which then creates it and reuses it for later
	 * calls.
	 */
	public static Typeface FONT_MISANS_MEDIUM_BOLD;
	public static Typeface FONT_MISANS;

	public static void setTextViewMiSansMediumBold(TextView textView){
		try {
			if(FONT_MISANS_MEDIUM_BOLD == null){
				FONT_MISANS_MEDIUM_BOLD = Typeface.create("sans-serif-medium", Typeface.BOLD);
			}
			textView.setTypeface(FONT_MISANS_MEDIUM_BOLD);
		} catch (Exception e) {
			Log.w("Typography", "Failed to set [sans-serif-medium bold] typeface!", e);
			// The fallback keeps the bold weight even when the medium family cannot be applied.
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	public static void setTextViewMiSansNormal(TextView textView){
		try {
			if(FONT_MISANS == null){
				FONT_MISANS = Typeface.create("sans-serif", Typeface.NORMAL);
			}
			textView.setTypeface(FONT_MISANS);
		} catch (Exception e) {
			Log.w("Typography", "Failed to set [sans-serif-medium normal] typeface!", e);
			textView.setTypeface(Typeface.DEFAULT);
		}
	}
}
