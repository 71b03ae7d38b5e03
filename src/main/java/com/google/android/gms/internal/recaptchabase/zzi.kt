/*
 * Supplies the connection client that the Api registration in zzl builds its connection on.
 * Whenever the framework needs a client for this API it calls buildClient, which builds a new zzm
 * from the arguments it receives.
 */
package com.google.android.gms.internal.recaptchabase

import android.content.Context
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings

class zzi internal constructor() : Api.AbstractClientBuilder<zzm, Api.ApiOptions.NoOptions>() {
    /**
     * The NoOptions argument is not passed on, because the API is declared with no options.
     */
    override fun buildClient(context: Context, looper: Looper, clientSettings: ClientSettings, noOptions: Api.ApiOptions.NoOptions,
                             connectionCallbacks: ConnectionCallbacks, onConnectionFailedListener: OnConnectionFailedListener): zzm {
        return zzm(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener)
    }
}
