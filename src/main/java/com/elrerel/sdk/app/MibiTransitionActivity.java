/*
 * Transition screen for the older payment path. On creation it asks AccountProviderHolder for the
 * account provider; when none is found, it returns result code 17 with a code and a message, then
 * closes.
 */
package com.elrerel.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elrerel.sdk.IMibiAccountProvider;
import com.elrerel.sdk.account.AccountProviderHolder;

public class MibiTransitionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IMibiAccountProvider accountProvider = AccountProviderHolder.get();
        // AccountProviderHolder.get always returns null, so this failure branch runs on every
        // launch.
        if (accountProvider == null) {
            // No account provider: report failure and close
            Bundle extras = new Bundle();
            extras.putInt("code", 17);
            extras.putString("result",
                    "Has no account info");
            Intent intentFinish = new Intent();
            intentFinish.putExtras(extras);
            setResult(17, intentFinish);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountProviderHolder.get();
    }
}
