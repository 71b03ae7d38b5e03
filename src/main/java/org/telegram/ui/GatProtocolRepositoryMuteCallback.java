/*
 * A request delegate that passes a mute request's response or error to
 * GatProtocolRepository.finishGroupMemberMuteOnTimeout. It also passes the flags array, completion
 * runnable, group, type, text, user ids and callback captured when the request was sent.
 */
package org.telegram.ui;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class GatProtocolRepositoryMuteCallback implements RequestDelegate {
    /**
     * The delegate holds the array by reference, so writes made by any other holder of the same
     * array are visible when run is called.
     */
    public final boolean[] flags;
    public final Runnable onDone;
    public final long groupId;
    public final int type;
    public final String text;
    public final long userId;
    public final long otherId;
    public final GatProtocolRepository.BizRawCallback callback;

    public GatProtocolRepositoryMuteCallback(boolean[] flags, Runnable onDone, long groupId, int type, String text, long userId, long otherId, GatProtocolRepository.BizRawCallback callback) {
        this.flags = flags;
        this.onDone = onDone;
        this.groupId = groupId;
        this.type = type;
        this.text = text;
        this.userId = userId;
        this.otherId = otherId;
        this.callback = callback;
    }

    @Override
    public void run(TLObject response, TLRPC.TL_error error) {
        // This is a static call with no thread switch, so it runs on the thread that delivers the
        // response.
        GatProtocolRepository.finishGroupMemberMuteOnTimeout(flags, onDone, groupId, type, text, userId, otherId, callback, response, error);
    }
}
