/*
 * Runs an init request on the bound service: when the framework invokes accept with a connected
 * zzm, the stored request goes to the service's zzd, paired with a zzk that completes the caller's
 * task source.
 */
package com.google.android.gms.internal.recaptchabase

import android.os.RemoteException
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.recaptchabase.InitRequest
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzh(@JvmField val zza: InitRequest) : RemoteCall<zzm, TaskCompletionSource<InitResult?>?> {
    @Throws(RemoteException::class)
    override fun accept(recaptchaGmsClient: zzm, taskCompletionSource: TaskCompletionSource<InitResult?>?) {
        val apiVersion = zzl.zza
        (recaptchaGmsClient.service as zzf).zzd(zzk(taskCompletionSource), zza)
    }
}
