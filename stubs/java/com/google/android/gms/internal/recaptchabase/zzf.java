// Stand-in for the recaptcha base library's service proxy: sends a session start or a check, with the callback that takes the
// answer, to the remote service.
package com.google.android.gms.internal.recaptchabase;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import apkmanager.stringen.v1.StringDecoder;

import com.google.android.gms.recaptchabase.ExecuteRequest;
import com.google.android.gms.recaptchabase.InitRequest;

public class zzf implements IInterface {
    static final int EXECUTE = IBinder.FIRST_CALL_TRANSACTION;
    static final int INIT = IBinder.FIRST_CALL_TRANSACTION + 1;

    private final IBinder remote;

    public zzf(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void zzc(zzd callback, ExecuteRequest request) throws RemoteException {
        send(EXECUTE, callback, request);
    }

    public void zzd(zzd callback, InitRequest request) throws RemoteException {
        send(INIT, callback, request);
    }

    private void send(int code, zzd callback, Parcelable request) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(StringDecoder._se_v1("").intern());
            data.writeStrongBinder(callback);
            data.writeInt(1);
            request.writeToParcel(data, 0);
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
