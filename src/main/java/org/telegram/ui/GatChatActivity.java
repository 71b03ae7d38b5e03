package org.telegram.ui;

import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONObject;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment {

    static final class FinanceOrderPayload {
        final String kind;
        final String orderNo;
        final String cardId;
        final String method;
        final String amount;

        private FinanceOrderPayload(JSONObject object) {
            kind = object.optString(StringDecoder.decodeString("").intern()).trim();
            orderNo = object.optString(StringDecoder.decodeString("").intern()).trim();
            cardId = object.optString(StringDecoder.decodeString("").intern()).trim();
            method = object.optString(StringDecoder.decodeString("").intern()).trim();
            amount = object.optString(StringDecoder.decodeString("").intern()).trim();
        }

        static FinanceOrderPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            String marker = StringDecoder.decodeString("").intern();
            if (!text.startsWith(marker)) {
                return null;
            }
            try {
                FinanceOrderPayload payload = new FinanceOrderPayload(new JSONObject(text.substring(marker.length()).trim()));
                return TextUtils.isEmpty(payload.orderNo) ? null : payload;
            } catch (Exception ignored) {
                return null;
            }
        }

        boolean isWithdraw() {
            return StringDecoder.decodeString("").intern().equals(kind);
        }

        String amountDisplay() {
            return (isWithdraw() ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) + amount;
        }
    }
}
