// Stand-in for the miuix UI library's miuix.autodensity.AutoDensityConfig, which rescales the app's
// display density to the library's design size. A plain stand-in: the framework's density stays.
package miuix.autodensity;

import android.app.Application;

public class AutoDensityConfig {

    public static void init(Application application) {
    }
}
