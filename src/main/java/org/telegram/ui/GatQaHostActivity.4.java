package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Host activity that opens screens with canned data for QA checks.
 */
public class GatQaHostActivity extends Activity {

    /**
     * Builds a canned order-detail response for the scenario named by the intent extra and
     * returns the order detail fragment fed with it, or null if the JSON cannot be built.
     */
    private BaseFragment orderDetailClosureForQa(Intent bizIntent) {
        String orderCodeFromConfirmReceipt = StringDecoder.decodeString("").intern();
        String midAfterCode = StringDecoder.decodeString("").intern();
        String companionSourceClosure = bizIntent.getStringExtra(StringDecoder.decodeString("").intern());
        boolean isFirstVariant = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean isSecondVariant = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean closurePairedCompanion = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean receiverSenderSwapScenario = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean isReceiverRole = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean closureHasCompanionPart = closurePairedCompanion || receiverSenderSwapScenario || isReceiverRole;

        int p1 = closureHasCompanionPart ? 0 : (isFirstVariant ? 2 : (isSecondVariant ? 1 : 3));

        GatOrderDetailActivity closureActivity = new GatOrderDetailActivity(p1, StringDecoder.decodeString("").intern());
        try {
            JSONObject h = new JSONObject();
            String companionStateValue = StringDecoder.decodeString("").intern();
            h.put(orderCodeFromConfirmReceipt, closureHasCompanionPart ? companionStateValue : (isFirstVariant ? StringDecoder.decodeString("").intern() : (isSecondVariant ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())));
            String midValue = StringDecoder.decodeString("").intern();
            String companionMidValue = StringDecoder.decodeString("").intern();
            h.put(midAfterCode, closureHasCompanionPart ? companionMidValue
                    : (!isFirstVariant && !isSecondVariant ? StringDecoder.decodeString("").intern() : midValue));

            JSONObject item = new JSONObject();
            String itemStateKey = StringDecoder.decodeString("").intern();
            String fallbackStateValue = StringDecoder.decodeString("").intern();
            String secondStateValue = StringDecoder.decodeString("").intern();
            String companionItemState = StringDecoder.decodeString("").intern();
            String itemState;
            if (closureHasCompanionPart) {
                itemState = companionItemState;
            } else if (isFirstVariant) {
                itemState = secondStateValue;
            } else if (isSecondVariant) {
                itemState = StringDecoder.decodeString("").intern();
            } else {
                itemState = fallbackStateValue;
            }
            item.put(itemStateKey, itemState);
            item.put(StringDecoder.decodeString("").intern(), closureHasCompanionPart ? ""
                    : (isFirstVariant ? StringDecoder.decodeString("").intern() : (isSecondVariant ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())));

            String companionFifthRowValue = StringDecoder.decodeString("").intern();
            String companionFourthRowValue = StringDecoder.decodeString("").intern();
            String companionThirdRowKey = StringDecoder.decodeString("").intern();
            String companionSecondRowValue = StringDecoder.decodeString("").intern();
            String firstRowKey = StringDecoder.decodeString("").intern();

            String[][] rowsClosure;
            if (closureHasCompanionPart) {
                rowsClosure = new String[][]{
                        {firstRowKey, companionItemState},
                        {StringDecoder.decodeString("").intern(), companionSecondRowValue},
                        {companionThirdRowKey, StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), companionFourthRowValue},
                        {StringDecoder.decodeString("").intern(), companionFifthRowValue}
                };
            } else {
                if (isFirstVariant) {
                    fallbackStateValue = StringDecoder.decodeString("").intern();
                } else if (isSecondVariant) {
                    fallbackStateValue = StringDecoder.decodeString("").intern();
                }
                String[] firstRow = {firstRowKey, fallbackStateValue};
                String receiverBidKeyClosure = isFirstVariant ? StringDecoder.decodeString("").intern() : (isSecondVariant ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
                if (!isFirstVariant) {
                    if (isSecondVariant) {
                        secondStateValue = StringDecoder.decodeString("").intern();
                    } else {
                        secondStateValue = StringDecoder.decodeString("").intern();
                    }
                }
                rowsClosure = new String[][]{
                        firstRow,
                        {receiverBidKeyClosure, secondStateValue},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}
                };
            }
            // These two scenarios use their own rows and an extra nested object.
            if (receiverSenderSwapScenario || isReceiverRole) {
                rowsClosure = new String[][]{
                        {firstRowKey, companionItemState},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), companionSecondRowValue},
                        {companionThirdRowKey, StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}
                };
                JSONObject companionExtra = new JSONObject();
                companionExtra.put(StringDecoder.decodeString("").intern(), companionFourthRowValue);
                if (!isReceiverRole) {
                    companionExtra.put(StringDecoder.decodeString("").intern(), companionFifthRowValue);
                }
                h.put(StringDecoder.decodeString("").intern(), companionExtra);
            }
            JSONArray recordsClosure = new JSONArray();
            for (String[] row : rowsClosure) {
                JSONObject r = new JSONObject();
                r.put(StringDecoder.decodeString("").intern(), row[0]);
                r.put(StringDecoder.decodeString("").intern(), row[1]);
                recordsClosure.put(r);
            }
            item.put(StringDecoder.decodeString("").intern(), recordsClosure);
            h.put(StringDecoder.decodeString("").intern(), new JSONArray().put(item));

            if (companionSourceClosure != null
                    && companionSourceClosure.startsWith(StringDecoder.decodeString("").intern())) {
                h.remove(midAfterCode);
            } else if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                h.put(midAfterCode, midValue);
            }
            if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                h.put(StringDecoder.decodeString("").intern(), new JSONArray());
            } else if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                h.put(orderCodeFromConfirmReceipt, companionStateValue);
                h.put(midAfterCode, companionMidValue);
            }
            if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                return closureActivity.setDetailResponseForQa(null, StringDecoder.decodeString("").intern());
            }
            GatOrderDetailActivity depositTarget = StringDecoder.decodeString("").intern().equals(companionSourceClosure) ? new GatOrderDetailActivity(p1, "") : closureActivity;
            return depositTarget.setDetailResponseForQa(h, "");
        } catch (JSONException e) {
            return null;
        }
    }

}
