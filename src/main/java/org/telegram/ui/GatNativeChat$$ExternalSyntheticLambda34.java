package org.telegram.ui;

import org.json.JSONObject;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public final class GatNativeChat$$ExternalSyntheticLambda34 implements RequestDelegate {
    public final long f$0;
    public final int f$1;
    public final long f$2;
    public final String f$3;
    public final JSONObject f$4;
    public final BaseFragment f$5;
    public final GatProtocolRepository.BizRawCallback f$6;

    public GatNativeChat$$ExternalSyntheticLambda34(long longValue, int intValue, long secondLongValue, String path, JSONObject body, BaseFragment fragment, GatProtocolRepository.BizRawCallback callback) {
        this.f$0 = longValue;
        this.f$1 = intValue;
        this.f$2 = secondLongValue;
        this.f$3 = path;
        this.f$4 = body;
        this.f$5 = fragment;
        this.f$6 = callback;
    }

    @Override // org.telegram.tgnet.RequestDelegate
    public final void run(TLObject response, TLRPC.TL_error error) {
        GatNativeChat._lambda$request$67(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, response, error);
    }
}
