/*
 * Connects to the Play services side of this API and exposes the bound binder as a zzf, which zzg
 * and zzh cast the service to. While connecting, the framework reads the service descriptor, the
 * start action, the minimum APK version, the dynamic-lookup flag and the feature list from these
 * overrides. The client builder zzi creates one instance per connection.
 */
package com.google.android.gms.internal.recaptchabase

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import apkmanager.stringen.v1.StringDecoder
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.GmsClient

class zzm(context: Context, looper: Looper, clientSettings: ClientSettings,
          connectionCallbacks: ConnectionCallbacks, onConnectionFailedListener: OnConnectionFailedListener) : GmsClient<IInterface>(context, looper, 380, clientSettings, connectionCallbacks, onConnectionFailedListener) {
    override fun getServiceDescriptor(): String {
        return StringDecoder._se_v1("").intern()
    }

    override fun getStartServiceAction(): String {
        return StringDecoder._se_v1("").intern()
    }

    public override fun createServiceInterface(iBinder: IBinder): IInterface? {
        return if (iBinder == null) {
            null
        } else {
            // Prefer the in-process implementation, otherwise wrap the binder in a proxy
            val queryLocalInterface = iBinder.queryLocalInterface(StringDecoder._se_v1("").intern())
            // A local zzf is returned as is. Any other binder is wrapped in a new zzf, so callers
            // always receive a zzf.
            if (queryLocalInterface is zzf) queryLocalInterface else zzf(iBinder)
        }
    }

    override fun getMinApkVersion(): Int {
        // Installed Play services with a lower version code than this are treated as unable to
        // serve this client.
        return 17895000
    }

    override fun getUseDynamicLookup(): Boolean {
        return true
    }

    override fun usesClientTelemetry(): Boolean {
        // Returning false opts this client out of the framework's client telemetry.
        return false
    }

    override fun getApiFeatures(): Array<Feature> {
        // These are the features this client reports as available, while init and execute each
        // name their own required list.
        return com.google.android.gms.recaptchabase.zze.zzc
    }
}
