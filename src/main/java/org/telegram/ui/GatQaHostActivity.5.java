package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;

public class GatQaHostActivity extends Activity {
    private void prepareGatAccountSecurityQa(Intent intent, String scenario) {
        String reason = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(reason)) {
            if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else {
                reason = "";
            }
        }
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putString(StringDecoder._se_v1("").intern(), reason)
                .apply();
    }

    private void prepareGatChatListQa(Intent intent, String scenario) {
        String title = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(title)) {
            if (StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)
                    || StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else {
                title = StringDecoder._se_v1("").intern();
            }
        }
        boolean openFloat = StringDecoder._se_v1("").intern().equals(scenario)
                || intent != null && intent.getBooleanExtra("", false);
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putLong(StringDecoder._se_v1("").intern(), System.currentTimeMillis())
                .putBoolean("", intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putString(StringDecoder._se_v1("").intern(), title)
                .putBoolean(StringDecoder._se_v1("").intern(), openFloat)
                .apply();
    }

    private void prepareGatCollectQa(Intent intent, String scenario) {
        String reason = StringDecoder._se_v1("").intern().equals(scenario) || StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : "";
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putString(StringDecoder._se_v1("").intern(), reason)
                .apply();
    }

    private void prepareGatExchangeHallQa(String scenario) {
        String reason = StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putString(StringDecoder._se_v1("").intern(), reason)
                .apply();
    }

    private void prepareGatFriendsQa(Intent intent, String scenario) {
        boolean simulateUnconfirmedOutgoing = StringDecoder._se_v1("").intern().equals(scenario)
                || intent != null && intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false);
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putBoolean(StringDecoder._se_v1("").intern(), intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putBoolean(StringDecoder._se_v1("").intern(), simulateUnconfirmedOutgoing)
                .putLong(StringDecoder._se_v1("").intern(), intent != null ? intent.getLongExtra(StringDecoder._se_v1("").intern(), 0L) : 0L)
                .apply();
    }
}
