// Stand-in for the identity library's UserAddressRequest: a request for the user's address, sent to the service as a parcel.
package com.google.android.gms.identity.intents;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserAddressRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // it holds no fields: the service gets the bare request
    }
}
