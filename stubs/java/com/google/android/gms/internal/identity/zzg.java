// Stand-in for the identity library's address callback interface: receives the service's result code and data.
package com.google.android.gms.internal.identity;

import android.os.Bundle;
import android.os.IInterface;

public interface zzg extends IInterface {
    void zzc(int resultCode, Bundle data);
}
