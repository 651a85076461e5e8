// Stand-in for the miuix UI library's miuix.animation.utils.DeviceUtils: a device class taken from
// the number of processors.
package miuix.animation.utils;

public class DeviceUtils {

    /**
     * 2 for a high-end device (8 or more cores), 1 for a middle one (4 or more), else 0.
     */
    public static int getDeviceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 8) {
            return 2;
        }
        return cores >= 4 ? 1 : 0;
    }
}
