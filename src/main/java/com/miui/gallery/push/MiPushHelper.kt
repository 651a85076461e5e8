/*
 * Ties MiPush to the signed-in Xiaomi account, using the SHA-1 encoded account name. Every other
 * non-empty account already held by the MiPush client is unset. If the current account was not
 * already among them, it is set, along with an alias that joins the hashed account and the hashed
 * OAID. unRegister does nothing.
 */
package com.miui.gallery.push

import android.content.Context
import android.text.TextUtils
import com.miui.gallery.util.AccountHelper
import com.miui.gallery.util.Encode
import com.miui.gallery.util.IdentifierManagerCompat
import com.xiaomi.mipush.sdk.MiPushClient

class MiPushHelper : IPushHelper {
    override fun init(context: Context, callback: IPushInitCallback?) {
        val account = AccountHelper.getXiaomiAccount(context)?.name
        // With no account or an empty name, userAccount is null, so every stored account is unset
        // and nothing new is set.
        val userAccount = if (account.isNullOrEmpty()) null else Encode.SHA1Encode(account.toByteArray())

        var currentAccountRegistered = false
        val allAccount = MiPushClient.getAllUserAccount(context)
        if (allAccount?.isNotEmpty() == true) {
            for (targetAccount in allAccount) {
                // 去掉与当前账号不一致的旧账号
                if (targetAccount.isNullOrEmpty()) continue

                if (TextUtils.equals(targetAccount, userAccount)) {
                    currentAccountRegistered = true
                } else {
                    MiPushClient.unsetUserAccount(context, targetAccount, null)
                }
            }
        }

        // An already registered account keeps its existing alias, because setAlias runs only on
        // first registration.
        if (!currentAccountRegistered && !userAccount.isNullOrEmpty()) {
            MiPushClient.setUserAccount(context, userAccount, null)
            // 设置设备 id
            val deviceId = Encode.SHA1Encode(IdentifierManagerCompat.getOAID(context).toByteArray())
            MiPushClient.setAlias(context, userAccount + deviceId, null)
        }
    }

    override fun unRegister(context: Context) {
        // MiPush do nothing
    }

    companion object
}
