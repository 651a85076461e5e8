// Stand-in for the cloud request SDK's IXiaomiAccountServiceProxy (com.xiaomi.micloudsdk): asks the
// bound account service for the encrypted user id of an account with one binder transaction
// (interface token of the binder, then the account; the reply holds an exception header and the id).
package com.xiaomi.micloudsdk.utils;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

public class IXiaomiAccountServiceProxy {

    public static String getEncryptedUserId(IBinder binder, Account account) {
        if (binder == null || account == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(binder.getInterfaceDescriptor());
            account.writeToParcel(data, 0);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readString();
        } catch (RemoteException | RuntimeException e) {
            Log.w("IXiaomiAccountServiceProxy", "getEncryptedUserId failed", e);
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
