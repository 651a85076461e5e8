package com.xiaomi.hyper.aiphoto.cloud;

import android.accounts.Account;

import com.miui.gallery.util.AccountHelper;
import com.miui.gallery.util.StaticContext;

/**
 * The device's Xiaomi account, looked up once and kept for the requests that need its name.
 * getAccountInfo looks it up again (at start and after an account change).
 */
public final class AccountCache {
    private static volatile Account sAccount;

    private AccountCache() {
    }

    /** The cached account, looked up on first use; null without an account. */
    public static Account getAccount() {
        Account account = sAccount;
        return account != null ? account : getAccountInfo();
    }

    public static Account getAccountInfo() {
        sAccount = AccountHelper.getXiaomiAccount(StaticContext.sGetAndroidContext());
        return sAccount;
    }
}
