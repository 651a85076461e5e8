/*
 * Computes once whether the device level equals 2 and caches the answer for every later call.
 */
package com.xiaomi.hyper.aiphoto.util.blur;

import miuix.animation.utils.DeviceUtils;

public abstract class Device {
    // 缓存的高端设备判断结果
    private static Boolean isHighDevice;

    public static boolean isHighDevice() {
        // A null boxed value means not yet computed.
        if (isHighDevice == null) {
            isHighDevice = DeviceUtils.getDeviceLevel() == 2;
        }
        return isHighDevice;
    }

}
