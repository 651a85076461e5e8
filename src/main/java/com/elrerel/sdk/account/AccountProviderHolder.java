/*
 * Holds no state: put discards the provider and get always returns null, so nothing passes between
 * callers.
 */
package com.elrerel.sdk.account;

import com.elrerel.sdk.IMibiAccountProvider;

public abstract class AccountProviderHolder {

    /**
     * 不保存传入的account提供者
     *
     * @param accountProvider
     */
    public static void put(IMibiAccountProvider accountProvider) {
    }

    public static IMibiAccountProvider get() {
        return null;
    }
}
