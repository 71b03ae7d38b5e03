/*
 * Runs an execute request on the bound service: when the framework invokes accept with a connected
 * zzm, the stored request goes to the service's zzc, paired with a zzj that completes the caller's
 * task source.
 */
package com.google.android.gms.internal.recaptchabase

import android.os.RemoteException
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.recaptchabase.ExecuteRequest
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzg(@JvmField val zza: ExecuteRequest) : RemoteCall<zzm, TaskCompletionSource<ExecuteResult?>?> {
    @Throws(RemoteException::class)
    override fun accept(recaptchaGmsClient: zzm, taskCompletionSource: TaskCompletionSource<ExecuteResult?>?) {
        val apiVersion = zzl.zza
        (recaptchaGmsClient.service as zzf).zzc(zzj(taskCompletionSource), zza)
    }
}
