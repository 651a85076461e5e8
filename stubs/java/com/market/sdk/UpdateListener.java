// Stand-in for the market update SDK's update listener (com.market.sdk): told the answer of an
// update check; status XiaomiUpdateAgent.STATUS_UPDATE (0) comes with the offered UpdateInfo.
package com.market.sdk;

public interface UpdateListener {
    void onUpdateReturned(int status, UpdateInfo info);
}
