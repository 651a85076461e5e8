package com.miui.gallery.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the Xiaomi account signed in on the device.
 */
public class AccountHelper {
    public static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    private AccountHelper() {
    }

    /**
     * @return the first account of type "com.xiaomi", or null when none is signed in
     */
    public static Account getXiaomiAccount(Context context) {
        if (context == null) {
            return null;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
