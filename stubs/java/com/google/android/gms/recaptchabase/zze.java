// Stand-in for the recaptcha base library's feature table: what the service must offer for a check (zza), a session start
// (zzb) and the whole API (zzc).
package com.google.android.gms.recaptchabase;

import apkmanager.stringen.v1.StringDecoder;

import com.google.android.gms.common.Feature;

public final class zze {
    private static final Feature EXECUTE = new Feature(StringDecoder._se_v1("").intern(), 1L);
    private static final Feature INIT = new Feature(StringDecoder._se_v1("").intern(), 1L);

    public static final Feature[] zza = {EXECUTE};
    public static final Feature[] zzb = {INIT};
    public static final Feature[] zzc = {INIT, EXECUTE};

    private zze() {
    }
}
