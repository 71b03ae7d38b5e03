// Stand-in for the recaptcha base library's ExecuteRequest: the request that the client sends to the service as a parcel.
package com.google.android.gms.recaptchabase;

import android.os.Parcel;
import android.os.Parcelable;

public final class ExecuteRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // it holds no fields: the service gets the bare request
    }
}
