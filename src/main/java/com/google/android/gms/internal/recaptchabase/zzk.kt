/*
 * Adapts service replies for init calls. An init reply completes the wrapped task source, and an
 * execute reply is ignored, so only the matching call kind settles the task.
 */
package com.google.android.gms.internal.recaptchabase

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzk internal constructor(private val zza: TaskCompletionSource<InitResult?>?) : zzd() {
    override fun zzb(status: Status?, result: ExecuteResult?) {
        // ignore
    }

    override fun zzc(status: Status, result: InitResult?) {
        // A successful status sets the result on the task; any other status fails it with an
        // ApiException built from that status.
        TaskUtil.setResultOrApiException(status, result, zza)
    }
}
