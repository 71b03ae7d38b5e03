/*
 * Binds the status, group id, key, user id, value and context of a group lifecycle request. The
 * repository's result, meaning the success flag, error and data, then reaches
 * GatGroupInfoActivity.handleGroupLifecycleResult together with the request's own parameters.
 */
package org.telegram.ui;

import android.content.Context;

import org.json.JSONObject;

/** Hands the group lifecycle request's result back to GatGroupInfoActivity. */
public final class GatGroupInfoLifecycleCallback implements GatProtocolRepository.BizRawCallback {
    public final GatGroupInfoActivity activity;
    public final int status;
    public final long groupId;
    public final String key;
    public final long userId;
    public final String value;
    public final Context context;

    public GatGroupInfoLifecycleCallback(GatGroupInfoActivity activity, int status, long groupId,
                                        String key, long userId, String value, Context context) {
        this.activity = activity;
        this.status = status;
        this.groupId = groupId;
        this.key = key;
        this.userId = userId;
        this.value = value;
        this.context = context;
    }

    @Override
    public void onResult(boolean success, String error, JSONObject data) {
        // The captured request values come first, then the three result arguments.
        activity.handleGroupLifecycleResult(status, groupId, key, userId, value,
                context, success, error, data);
    }
}
