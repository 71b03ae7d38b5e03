/*
 * Opens a group member's profile through two chained server requests. The first sends the current
 * user's id and a username, and canViewProfiles checks the returned privacy object. Only if
 * viewing is allowed does a second request fetch the member's profile by id, and that profile is
 * handed to a new GatPersonalInfoActivity. Each callback re-checks that the fragment is not paused
 * and still has an activity before it touches the UI. A failure at either step ends with a short
 * toast instead of navigation.
 */
package org.telegram.ui;

import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.BaseFragment;

final class GatGroupPrivacy {
    /**
     * Reads three flags from a nested privacy object. The first and third must be present and
     * true. The second must be false, and because its default is true, a missing key also fails
     * the check. A null response or a missing privacy object yields false.
     */
    static boolean canViewProfiles(JSONObject response) {
        JSONObject privacy = response == null ? null : response.optJSONObject(StringDecoder._se_v1("").intern());
        return privacy != null
            && privacy.optBoolean(StringDecoder._se_v1("").intern(), false)
            && !privacy.optBoolean(StringDecoder._se_v1("").intern(), true)
            && privacy.optBoolean(StringDecoder._se_v1("").intern(), false);
    }

    static void openMember(BaseFragment fragment, long selfId, String username, long userId, String displayName) {
        // Non-positive ids, a paused fragment or a detached fragment make the call do nothing,
        // with no message shown.
        if (selfId <= 0L || userId <= 0L || fragment.isPaused() || fragment.getParentActivity() == null) {
            return;
        }

        JSONObject settingsBody = new JSONObject();
        // Any failure while building the body abandons the request silently, before anything is
        // sent.
        try {
            settingsBody.put(StringDecoder._se_v1("").intern(), selfId);
            settingsBody.put("", username);
        } catch (Exception ignore) {
            return;
        }

        GatNativeChat.request(
            fragment,
            "",
            settingsBody,
            (ok, message, response) -> {
                // The fragment may have paused or lost its activity by the time the reply is
                // handled, so nothing is shown in that case.
                if (fragment.isPaused()
                    || fragment.getParentActivity() == null) {
                    return;
                }
                if (!ok
                    || !canViewProfiles(response)) {
                    // A failed request and a successful reply that denies viewing get different
                    // messages, chosen by ok.
                    Toast.makeText(
                        fragment.getParentActivity(),
                        ok
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(),
                        Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                JSONObject profileBody = new JSONObject();
                try {
                    // The profile lookup is keyed only by the member's id; the username was used
                    // just for the privacy check.
                    profileBody.put(StringDecoder._se_v1("").intern(), userId);
                } catch (Exception ignore) {
                    return;
                }
                GatNativeChat.request(
                    fragment,
                    StringDecoder._se_v1("").intern(),
                    profileBody,
                    (profileOk, profileMessage, profile) -> {
                        if (fragment.isPaused()
                            || fragment.getParentActivity() == null) {
                            return;
                        }
                        // A successful reply with a null profile counts as a failure;
                        // GatUserMessage.forDisplay gets the server message together with a
                        // fallback text.
                        if (!profileOk || profile == null) {
                            Toast.makeText(
                                fragment.getParentActivity(),
                                GatUserMessage.forDisplay(
                                    profileMessage,
                                    StringDecoder._se_v1("").intern()
                                ),
                                Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }
                        // The screen opens in group mode with the caller's display name, and the
                        // fetched profile is passed in as prefetched data.
                        GatPersonalInfoActivity activity =
                            new GatPersonalInfoActivity(
                                1,
                                userId
                            )
                                .setInitialProfile(
                                    "",
                                    displayName,
                                    ""
                                )
                                .setFromGroup(true)
                                .setPrefetchedProfile(profile);
                        // The new screen is given the same account as the calling fragment.
                        activity.setCurrentAccount(
                            fragment.getCurrentAccount());
                        fragment.presentFragment(activity);
                    }
                );
            }
        );
    }
}
