// Stand-in for the push SDK's MiPushClient (com.xiaomi.mipush.sdk, not served by any registry): the
// push service is not reachable here, so the user accounts and the alias set for the app are kept
// in the app's SharedPreferences "mipush_client". The category arguments are not used.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {
    private static final String PREFS = "mipush_client";
    private static final String KEY_USER_ACCOUNTS = "user_accounts";
    private static final String KEY_ALIAS = "alias";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> accounts(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_USER_ACCOUNTS, new HashSet<>()));
    }

    public static List<String> getAllUserAccount(Context context) {
        return new ArrayList<>(accounts(context));
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        Set<String> accounts = accounts(context);
        accounts.add(userAccount);
        prefs(context).edit().putStringSet(KEY_USER_ACCOUNTS, accounts).apply();
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        Set<String> accounts = accounts(context);
        accounts.remove(userAccount);
        prefs(context).edit().putStringSet(KEY_USER_ACCOUNTS, accounts).apply();
    }

    public static void setAlias(Context context, String alias, String category) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
    }
}
