// Stand-in for the market update SDK's update info (com.market.sdk): the version the app store
// offers.
package com.market.sdk;

public class UpdateInfo {
    public final int versionCode;

    public UpdateInfo(int versionCode) {
        this.versionCode = versionCode;
    }
}
