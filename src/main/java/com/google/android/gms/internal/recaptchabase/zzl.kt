/*
 * Implements RecaptchaBaseClient on top of GoogleApi with no options. The init and execute methods
 * each wrap their request in a RemoteCall (zzh or zzg), attach a required feature list and a
 * method key, and submit it through doRead. The returned Task completes when the matching callback
 * receives the service reply. The companion holds the Api registration that the constructor
 * receives as zzd.
 */
package com.google.android.gms.internal.recaptchabase

import android.content.Context
import apkmanager.stringen.v1.StringDecoder
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.recaptchabase.ExecuteRequest
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.recaptchabase.InitRequest
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.recaptchabase.RecaptchaBaseClient
import com.google.android.gms.tasks.Task

class zzl(context: Context) : GoogleApi<Api.ApiOptions.NoOptions>(context, zzd, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS), RecaptchaBaseClient {
    override fun init(initRequest: InitRequest): Task<InitResult?> {
        // Connected services must support the listed features. Method key 34001 tags init calls,
        // and execute uses 34002.
        return doRead(TaskApiCall.builder<zzm, InitResult?>().setFeatures(*com.google.android.gms.recaptchabase.zze.zzb).run(zzh(initRequest))
                .setMethodKey(34001).build())
    }

    override fun execute(executeRequest: ExecuteRequest): Task<ExecuteResult?> {
        // This takes the same path as init, but uses its own feature list and zzg as the remote
        // call.
        return doRead(TaskApiCall.builder<zzm, ExecuteResult?>().setFeatures(*com.google.android.gms.recaptchabase.zze.zza).run(zzg(executeRequest))
                .setMethodKey(34002).build())
    }

    companion object {
        const val zza = 0
        private val zzb: Api.AbstractClientBuilder<zzm, Api.ApiOptions.NoOptions> = zzi()
        private val zzc = Api.ClientKey<zzm>()
        /**
         * This reads zzb and zzc, so it must stay declared after them, because companion
         * properties initialize in order.
         */
        private val zzd = Api<Api.ApiOptions.NoOptions, zzm>(StringDecoder._se_v1("").intern(), zzb, zzc)
    }
}
