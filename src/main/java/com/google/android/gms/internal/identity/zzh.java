/*
 * Sends address requests to the remote service: zzc writes the callback, the request and the
 * bundle into one parcel, in that order, and sends it as transaction 2.
 */
package com.google.android.gms.internal.identity;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import apkmanager.stringen.v1.StringDecoder;

import com.google.android.gms.identity.intents.UserAddressRequest;

public final class zzh extends zza implements IInterface {
    zzh(IBinder iBinder) {
        super(iBinder, StringDecoder.decodeString("").intern());
    }

    public final void zzc(zzg addressCallback, UserAddressRequest userAddressRequest, Bundle bundle) throws RemoteException {
        Parcel parcel = super.zza();
        zzc.zzc(parcel, addressCallback);
        zzc.zzb(parcel, userAddressRequest);
        zzc.zzb(parcel, bundle);
        // The receiving side reads the callback, the request and the bundle back in the order they
        // were written.
        super.zzb(2, parcel);
    }
}
