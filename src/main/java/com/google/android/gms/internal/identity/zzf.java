/*
 * Receives calls from the service: transaction 2 reads an int and a possibly absent Bundle and
 * passes them to zzc. Any other code returns false.
 */
package com.google.android.gms.internal.identity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import apkmanager.stringen.v1.StringDecoder;

public abstract class zzf extends zzb implements zzg {
    public zzf() {
        super(StringDecoder.decodeString("").intern());
    }

    @Override
    protected final boolean zza(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 2) {
            return false;
        }
        zzc(parcel.readInt(), zzc.zza(parcel, Bundle.CREATOR));
        parcel2.writeNoException();
        return true;
    }
}
