/*
 * Runs one group lifecycle step later by calling GatGroupInfoActivity.onGroupLifecycleStep with
 * the status, group id and context captured at construction.
 */
package org.telegram.ui;

import android.content.Context;

/** Runs a group lifecycle step of GatGroupInfoActivity. */
public final class GatGroupInfoLifecycleRunnable implements Runnable {
    public final GatGroupInfoActivity activity;
    public final int status;
    public final long groupId;
    public final Context context;

    public GatGroupInfoLifecycleRunnable(GatGroupInfoActivity activity, int status,
                                        long groupId, Context context) {
        this.activity = activity;
        this.status = status;
        this.groupId = groupId;
        this.context = context;
    }

    @Override
    public void run() {
        activity.onGroupLifecycleStep(status, groupId, context);
    }
}
