/*
 * Holds reward and exchange rules taken from a server response, keeping the defaults until apply
 * accepts a response. apply reads a nested rules object and changes nothing unless both the
 * minimum points and flow per point are at least 1; it then sets the flags, rule text and sign
 * rewards, and marks the rules loaded.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class GatRewardRules {
    int minimumPoints = 1;
    int flowPerPoint = 10;
    final int[] signRewards = new int[7];
    boolean exchangeEnabled;
    boolean signEnabled;
    boolean loaded;
    String flowRule = StringDecoder._se_v1("").intern();

    void apply(JSONObject response) {
        JSONObject rules = response == null ? null
                : response.optJSONObject(StringDecoder._se_v1("").intern());
        if (rules == null) {
            return;
        }

        int nextMinimumPoints = rules.optInt(StringDecoder._se_v1("").intern(), 0);
        int nextFlowPerPoint = rules.optInt(StringDecoder._se_v1("").intern(), 0);
        // Example: a minimum of 0 with a flow of 10 rejects the whole response, leaving every
        // field, including loaded, unchanged.
        if (nextMinimumPoints < 1 || nextFlowPerPoint < 1) {
            return;
        }

        minimumPoints = nextMinimumPoints;
        flowPerPoint = nextFlowPerPoint;
        exchangeEnabled = rules.optBoolean(StringDecoder._se_v1("").intern(), false);
        signEnabled = rules.optBoolean(StringDecoder._se_v1("").intern(), false);
        flowRule = rules.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());

        JSONArray rewards = rules.optJSONArray(StringDecoder._se_v1("").intern());
        // Only a seven-entry array replaces signRewards, element by element, with non-numeric
        // entries read as 0; any other length keeps the previous values.
        if (rewards != null && rewards.length() == 7) {
            for (int i = 0; i < 7; i++) {
                signRewards[i] = rewards.optInt(i, 0);
            }
        }
        loaded = true;
    }
}
