// Stand-in for the miuix UI library's miuix.preference.PreferenceFragment: the AndroidX
// PreferenceFragmentCompat, reporting its created view through onViewInflated.
package miuix.preference;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewInflated(view, savedInstanceState);
    }

    public void onViewInflated(View view, Bundle savedInstanceState) {
    }
}
