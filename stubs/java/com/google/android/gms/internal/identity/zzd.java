// Stand-in for the identity library's address callback: hands the service's answer to the activity that asked, as its result.
package com.google.android.gms.internal.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class zzd extends zzf {
    private final int requestCode;
    private Activity activity;

    public zzd(int requestCode, Activity activity) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    static void access$40800(zzd callback, Activity activity) {
        callback.activity = activity;
    }

    @Override
    public void zzc(int resultCode, Bundle data) {
        Activity target = activity;
        if (target == null) {
            return;
        }
        Intent result = new Intent();
        if (data != null) {
            result.putExtras(data);
        }
        try {
            target.createPendingResult(requestCode, result, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).send(resultCode);
        } catch (PendingIntent.CanceledException e) {
            Log.w(zzd.class.getSimpleName(), e);
        }
    }
}
