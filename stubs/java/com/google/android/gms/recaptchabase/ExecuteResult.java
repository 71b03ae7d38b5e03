// Stand-in for the recaptcha base library's ExecuteResult: the answer that the service sends back as a parcel.
package com.google.android.gms.recaptchabase;

import android.os.Parcel;
import android.os.Parcelable;

public final class ExecuteResult implements Parcelable {
    public static final Creator<ExecuteResult> CREATOR = new Creator<ExecuteResult>() {
        @Override
        public ExecuteResult createFromParcel(Parcel source) {
            return new ExecuteResult();
        }

        @Override
        public ExecuteResult[] newArray(int size) {
            return new ExecuteResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // it holds no fields
    }
}
