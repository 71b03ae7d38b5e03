/*
 * Connects to a Google Play services identity service that needs an account, and sends it user
 * address requests. createServiceInterface turns the bound binder into a zzh proxy. zzp then sends
 * the request with a Bundle holding the package name, an optional Account and the int given to the
 * constructor. The callback for the latest request is kept in pendingCallback until disconnect
 * releases it.
 */
package com.google.android.gms.internal.identity;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import apkmanager.stringen.v1.StringDecoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.identity.intents.UserAddressRequest;

public final class zze extends GmsClient {
    private final String accountName;
    private final Activity activity;
    private zzd pendingCallback;
    private final int zzh;

    public zze(Activity activity, Looper looper, ClientSettings clientSettings, int i, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        super(activity, looper, 12, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.accountName = clientSettings.getAccountName();
        this.activity = activity;
        this.zzh = i;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A zzh returned by the local lookup is reused as it is; any other binder is wrapped in a
        // new zzh proxy.
        IInterface queryLocalInterface = iBinder.queryLocalInterface(StringDecoder.decodeString("").intern());
        return queryLocalInterface instanceof zzh ? (zzh) queryLocalInterface : new zzh(iBinder);
    }

    @Override
    public final void disconnect() {
        super.disconnect();
        // Passes null to the pending callback and clears the field, so the client stops holding it
        // once disconnected.
        if (this.pendingCallback != null) {
            com.google.android.gms.internal.identity.zzd.access$40800(this.pendingCallback, null);
            this.pendingCallback = null;
        }
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    protected final String getServiceDescriptor() {
        return StringDecoder.decodeString("").intern();
    }

    @Override
    protected final String getStartServiceAction() {
        return StringDecoder.decodeString("").intern();
    }

    @Override
    public final boolean requiresAccount() {
        return true;
    }

    public final void zzp(UserAddressRequest userAddressRequest, int i) {
        // Runs before pendingCallback is replaced, so a call made while disconnected fails without
        // touching the stored callback.
        super.checkConnected();
        // Each request replaces the previous callback, so disconnect only reaches the latest one.
        this.pendingCallback = new zzd(i, this.activity);
        try {
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decodeString("").intern(), getContext().getPackageName());
            // A null or empty account name leaves the Account entry out of the bundle.
            if (!TextUtils.isEmpty(this.accountName)) {
                bundle.putParcelable(StringDecoder.decodeString("").intern(), new Account(this.accountName, StringDecoder.decodeString("").intern()));
            }
            // The int passed to the constructor goes to the service unchanged.
            bundle.putInt(StringDecoder.decodeString("").intern(), this.zzh);
            ((zzh) super.getService()).zzc(Preconditions.checkNotNull(this.pendingCallback), userAddressRequest, bundle);
        } catch (RemoteException e) {
            // The request never reached the service, so the callback is completed here with code 1
            // and a bundle holding 555, and the caller still gets a result.
            Log.e(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), e);
            Bundle bundle2 = new Bundle();
            bundle2.putInt(StringDecoder.decodeString("").intern(), 555);
            Preconditions.checkNotNull(this.pendingCallback).zzc(1, bundle2);
        }
    }
}
