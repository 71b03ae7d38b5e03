// Stand-in for the recaptcha base library's result callback: a binder that the service answers through; hands a check's
// answer to zzb and a session start's to zzc.
package com.google.android.gms.internal.recaptchabase;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.recaptchabase.ExecuteResult;
import com.google.android.gms.recaptchabase.InitResult;

public abstract class zzd extends Binder {
    public abstract void zzb(Status status, ExecuteResult result);

    public abstract void zzc(Status status, InitResult result);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == zzf.EXECUTE) {
            zzb(Status.CREATOR.createFromParcel(data), read(data, ExecuteResult.CREATOR));
            return true;
        }
        if (code == zzf.INIT) {
            zzc(Status.CREATOR.createFromParcel(data), read(data, InitResult.CREATOR));
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static <T extends Parcelable> T read(Parcel data, Parcelable.Creator<T> creator) {
        return data.readInt() == 0 ? null : creator.createFromParcel(data);
    }
}
