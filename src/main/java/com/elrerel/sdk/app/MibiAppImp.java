/*
 * Starts payment of an order from a caller's Activity, picking one of two launch paths by the
 * version code MibiFactory reports. Both paths use startActivityForResult with request code 424,
 * so results arrive in the caller's onActivityResult.
 */
package com.elrerel.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elrerel.sdk.IMibi;
import com.elrerel.sdk.IMibiAccountProvider;
import com.elrerel.sdk.MibiFactory;
import com.elrerel.sdk.account.AccountProviderHolder;

import java.security.InvalidParameterException;

public class MibiAppImp implements IMibi {

    @Override
    public void release() {

    }

    /**
     * Older path: opens MibiTransitionActivity in this app. The extras are copied after the order
     * extra, so an order key in extras replaces orderInfo.
     */
    private void payForOrderByResponse(Activity activity, String orderInfo, IMibiAccountProvider accountProvider,
                                       Bundle extras) {
        AccountProviderHolder.put(accountProvider);
        Intent intent = new Intent(activity, MibiTransitionActivity.class);
        intent.putExtra("order", orderInfo);
        if (null != extras) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, 424);
    }

    /**
     * Newer path: orderInfo is written last, so it wins over any order key in extras. A non-null
     * extras Bundle is used directly, so the caller's own Bundle gains the order key.
     */
    private void payForOrderByResult(Activity activity, String orderInfo, IMibiAccountProvider accountProvider,
            Bundle extras) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage("com.xiaomi.payment");
        intent.setData(Uri.parse("https://app.mibi.xiaomi.com?id=mibi.pay"));
        Bundle bundle = new Bundle();
        if (null != extras) {
            bundle = extras;
        }
        bundle.putString("order", orderInfo);
        intent.putExtra("payment_fragment_arguments", bundle);
        activity.startActivityForResult(intent, 424);
    }

    @Override
    public void payForOrder(Activity activity, String orderInfo, IMibiAccountProvider accountProvider, Bundle extras) {
        if (activity == null) {
            throw new InvalidParameterException("activity cannot be null");
        }
        // A reported code of 1033001 or more takes the VIEW-intent path; 1033000 takes the
        // transition activity.
        if (MibiFactory.getMibiVersionCode(activity) >= 1033001) {
            payForOrderByResult(activity, orderInfo, accountProvider, extras);
        } else {
            payForOrderByResponse(activity, orderInfo, accountProvider, extras);
        }
    }

}
