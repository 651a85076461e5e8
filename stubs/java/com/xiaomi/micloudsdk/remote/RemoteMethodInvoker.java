// Stand-in for the cloud request SDK's RemoteMethodInvoker (com.xiaomi.micloudsdk): binds a service
// through the subclass's bindService, waits (off the main thread, at most 10 s) for its binder,
// calls invokeRemoteMethod on it and unbinds. Returns null when binding fails or times out.
package com.xiaomi.micloudsdk.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class RemoteMethodInvoker<R> implements ServiceConnection {
    private static final String TAG = "RemoteMethodInvoker";
    private final Context mContext;
    private final CountDownLatch mConnected = new CountDownLatch(1);
    private volatile IBinder mBinder;

    public RemoteMethodInvoker(Context context) {
        mContext = context;
    }

    protected abstract boolean bindService(Context context, ServiceConnection connection);

    protected abstract R invokeRemoteMethod(IBinder binder) throws RemoteException;

    public R invoke() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "invoke: not allowed on the main thread");
            return null;
        }
        if (!bindService(mContext, this)) {
            Log.w(TAG, "invoke: bind failed");
            return null;
        }
        try {
            if (!mConnected.await(10, TimeUnit.SECONDS) || mBinder == null) {
                Log.w(TAG, "invoke: service not connected");
                return null;
            }
            return invokeRemoteMethod(mBinder);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (RemoteException e) {
            Log.w(TAG, "invoke: remote call failed", e);
            return null;
        } finally {
            mContext.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mBinder = service;
        mConnected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBinder = null;
    }
}
