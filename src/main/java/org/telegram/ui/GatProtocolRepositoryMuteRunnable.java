/*
 * A Runnable that, when run, calls GatProtocolRepository.handleGroupMemberMuteResponse with the
 * flags, type, counts, group, user and callback it captured.
 */
package org.telegram.ui;

public final class GatProtocolRepositoryMuteRunnable implements Runnable {
    public final boolean[] flags;
    public final int type;
    /**
     * Both arrays are held by reference, so run sees their current contents rather than values
     * copied at construction.
     */
    public final int[] counts;
    public final long groupId;
    public final long userId;
    public final GatProtocolRepository.BizRawCallback callback;

    public GatProtocolRepositoryMuteRunnable(boolean[] flags, int type, int[] counts, long groupId, long userId, GatProtocolRepository.BizRawCallback callback) {
        this.flags = flags;
        this.type = type;
        this.counts = counts;
        this.groupId = groupId;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void run() {
        GatProtocolRepository.handleGroupMemberMuteResponse(flags, type, counts, groupId, userId, callback);
    }
}
