package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;

public class GatRedPacketActivity extends BaseFragment {

    private float scaleFactor = 1f;
    private int mode;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decodeString("").intern();
    private String peerId = StringDecoder.decodeString("").intern();
    private String peerName = StringDecoder.decodeString("").intern();
    private long groupChatId;
    private String groupId = "";
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    private RedPacketState redPacket;
    private GatFundsRecovery fundsRecovery;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private boolean submitting;
    private boolean memberGroupGreetingPresetCleared;
    private boolean readOnlyQaPreview;
    private String memberGroupCountText = "";

    private static class RedPacketReceiver {
        String name;
        String displayUid;
        String amountDisplay;
        String time;
        boolean bestLuck;
    }

    private EditText sendEditText(Context c, String s, int sizeSp, int inputType, int gravity) {
        EditText editText = new EditText(c);
        boolean plainText = inputType == InputType.TYPE_CLASS_TEXT;
        editText.setText(normalizeAmountText(s));
        if (plainText) {
            editText.setText(s);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setInputType(inputType);
        editText.setTextColor(0xFF333333);
        editText.setHintTextColor(0xFF999999);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        editText.setIncludeFontPadding(false);
        editText.setGravity(plainText ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL) : gravity);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setSelectAllOnFocus(false);
        return editText;
    }

    private void sendRedPacket(Context c, boolean stars) {
        if (readOnlyQaPreview) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        if (mode == 8 && exclusiveTargetUserId <= 0) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            openExclusiveTargetPicker(c);
            return;
        }
        syncSendInputs();
        String sendAmount = normalizeAmountForSubmit();
        if (TextUtils.isEmpty(sendAmount)) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        int sendCount = normalizeCountForSubmit(stars);
        if (sendCount <= 0) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showPaymentPasswordDialog(c, stars, sendAmount, sendCount);
    }

    private float sf(float px) {
        return px * scaleFactor;
    }

    private void showModal(String title, String msg) {
        if (GatRealNameGate.showAuthenticationRequired(this, msg)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void showPaymentPasswordDialog(Context context, boolean stars, String sendAmount, int sendCount) {
        if (getParentActivity() == null) {
            return;
        }
        submitting = true;
        showDialog(new GatPaymentPasswordDialog(
                getParentActivity(),
                password -> submitRedPacket(context, stars, sendAmount, sendCount, password),
                () -> submitting = false));
    }

    private void showPaymentPasswordSetupDialog(String msg) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(TextUtils.isEmpty(msg) ? StringDecoder.decodeString("").intern() : msg);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> presentFragment(new GatSecurityActivity().openPaymentPasswordSetup()));
        showDialog(builder.create());
    }

    private View simpleBubble(Context c, int color) {
        View view = new View(c);
        view.setBackground(roundRect(color, 6, color == 0xFFFFFFFF ? 0xFFD1D1D1 : Color.TRANSPARENT));
        view.setElevation(px(1));
        return view;
    }

    private int statePointerResource(String state) {
        return StringDecoder.decodeString("").intern().equals(state) ? R.drawable.im_member_group_s1_009_x254_y417_w34_h29 : R.drawable.im_member_group_s2_008_x764_y417_w34_h29;
    }

    private void submitRedPacket(Context c, boolean stars, String sendAmount, int sendCount, String paymentPassword) {
        if (readOnlyQaPreview) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String password = paymentPassword == null ? "" : paymentPassword.trim();
        if (TextUtils.isEmpty(password)) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), sendAmount);
            body.put(StringDecoder.decodeString("").intern(), sendCount);
            body.put(StringDecoder.decodeString("").intern(), TextUtils.isEmpty(greeting) ? StringDecoder.decodeString("").intern() : greeting);
            body.put(StringDecoder.decodeString("").intern(), peerId);
            body.put(StringDecoder.decodeString("").intern(), peerName);
            body.put(StringDecoder.decodeString("").intern(), currentPacketType(stars));
            // Group id and a group-like peer id share the same key
            String groupKey = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(groupId)) {
                body.put(groupKey, groupId);
            } else if (!TextUtils.isEmpty(peerId) && peerId.startsWith(StringDecoder.decodeString("").intern())) {
                body.put(groupKey, peerId);
            }
            if (groupChatId > 0) {
                body.put(StringDecoder.decodeString("").intern(), groupChatId);
            }
            if (mode == 8) {
                body.put(StringDecoder.decodeString("").intern(), String.valueOf(exclusiveTargetUserId));
                body.put(StringDecoder.decodeString("").intern(), exclusiveTargetName);
            }
        } catch (Exception e) {
            submitting = false;
            return;
        }
        if (fundsRecovery == null) {
            submitting = false;
            return;
        }
        fundsRecovery.pay(body, password, (json, error) -> handleRedPacketResult(c, json, error));
    }

    private void switchMemberGroupRedPacketType(Context c, int index) {
        syncSendInputs();
        mode = index == 1 ? 7 : 8;
        renderMemberGroupRedPacketForm(c, index);
    }

    private void syncSendInputs() {
        if (amountInput != null && amountInput.getText() != null) {
            amount = amountInput.getText().toString().trim();
        }
        if (countInput != null && countInput.getText() != null) {
            try {
                count = Integer.parseInt(countInput.getText().toString().trim());
            } catch (Exception ignored) {
                count = 0;
            }
        }
        if (greetingInput != null && greetingInput.getText() != null) {
            greeting = normalizeGreetingInput(greetingInput.getText().toString().trim());
            if (TextUtils.isEmpty(greeting) && !isMemberGroupRedPacketSendMode()) {
                greeting = StringDecoder.decodeString("").intern();
            }
        }
    }

    private TextView text(Context c, String value, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return tv;
    }

    private TextView topTitle(Context c, String value, int color) {
        TextView tv = text(c, value, 18, color, true);
        tv.setGravity(Gravity.CENTER);
        tv.setClickable(true);
        return tv;
    }

    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = 375f;
        }
        scaleFactor = widthDp / 375f;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    private void updateSendAmountText() {
        if (sendAmountText != null) {
            sendAmountText.setText(displayAmount(amount));
        }
    }

    private void updateSendInputsFromState() {
        if (amountInput != null && !TextUtils.equals(amountInput.getText(), amount)) {
            amountInput.setText(normalizeAmountText(amount));
            amountInput.setSelection(amountInput.getText().length());
        }
        if (countInput != null) {
            String countValue = isMemberGroupRedPacketSendMode()
                ? memberGroupCountText
                : String.valueOf(Math.max(1, count));
            if (!TextUtils.equals(countInput.getText(), countValue)) {
                countInput.setText(countValue);
                countInput.setSelection(countInput.getText().length());
            }
        }
        if (greetingInput != null && (!isMemberGroupRedPacketSendMode() || !memberGroupGreetingPresetCleared || !TextUtils.isEmpty(greetingInput.getText())) && !TextUtils.equals(greetingInput.getText(), greeting)) {
            greetingInput.setText(greeting);
            greetingInput.setSelection(greetingInput.getText().length());
        }
        updateSendAmountText();
    }

    Dialog createOpenDialog(Context c, View.OnClickListener openClick) {
        return createOpenDialog(c, false, openClick, null);
    }

    void applyRedPacket(JSONObject packet) {
        if (packet == null) {
            return;
        }
        RedPacketState state = currentRedPacket();
        state.redPacketId = opt(packet, StringDecoder.decodeString("").intern(), state.redPacketId);
        String amountKey = StringDecoder.decodeString("").intern();
        state.amount = opt(packet, amountKey, state.amount);
        String amountDisplayKey = StringDecoder.decodeString("").intern();
        state.amountDisplay = opt(packet, amountDisplayKey, state.amountDisplay);
        state.claimAmountDisplay = "";
        state.openedByMe = packet.optBoolean(StringDecoder.decodeString("").intern(), false);
        state.exclusive = packet.optBoolean(StringDecoder.decodeString("").intern(), false)
                || packet.optLong(StringDecoder.decodeString("").intern(), 0L) > 0;
        state.targetName = opt(packet, StringDecoder.decodeString("").intern(), "");
        state.targetDisplayUid = GatDisplayUid.value(packet.optString(StringDecoder.decodeString("").intern()));
        state.greeting = opt(packet, StringDecoder.decodeString("").intern(), state.greeting);
        state.senderName = opt(packet, StringDecoder.decodeString("").intern(), state.senderName);
        state.senderDisplayUid = GatDisplayUid.value(packet.optString(StringDecoder.decodeString("").intern()));
        state.status = opt(packet, StringDecoder.decodeString("").intern(), state.status);
        String timeKey = StringDecoder.decodeString("").intern();
        state.time = opt(packet, timeKey, state.time);
        state.count = Math.max(1, packet.optInt(StringDecoder.decodeString("").intern(), state.count));
        // The same string serves as the flag key and as the status value
        String expiredKey = StringDecoder.decodeString("").intern();
        state.expired = packet.optBoolean(expiredKey, false) || expiredKey.equals(state.status);
        if (!state.expired) {
            if (packet.optBoolean(StringDecoder.decodeString("").intern(), false)) {
                state.soldOut = true;
            } else {
                String soldOutKey = StringDecoder.decodeString("").intern();
                state.soldOut = packet.optBoolean(soldOutKey, false) || soldOutKey.equals(state.status);
            }
        } else {
            state.soldOut = false;
        }

        JSONArray rows = packet.optJSONArray(StringDecoder.decodeString("").intern());
        state.receiversLoaded = rows != null;
        state.receivers.clear();
        long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) {
                    RedPacketReceiver receiver = new RedPacketReceiver();
                    receiver.name = opt(row, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                    receiver.displayUid = GatDisplayUid.value(row.optString(StringDecoder.decodeString("").intern()));
                    receiver.time = opt(row, timeKey, "");
                    receiver.bestLuck = row.optBoolean(StringDecoder.decodeString("").intern(), false);
                    String amountValue = opt(row, amountKey, "");
                    boolean emptyAmount = TextUtils.isEmpty(amountValue);
                    String noAmountText = StringDecoder.decodeString("").intern();
                    receiver.amountDisplay = emptyAmount
                            ? opt(row, amountDisplayKey, noAmountText)
                            : displayAmount(amountValue);
                    state.receivers.add(receiver);
                    if (currentUserId > 0 && row.optLong(StringDecoder.decodeString("").intern(), 0L) == currentUserId) {
                        state.openedByMe = true;
                        if (!noAmountText.equals(receiver.amountDisplay)) {
                            state.claimAmountDisplay = receiver.amountDisplay;
                        }
                    }
                }
            }
        }
        if (state.openedByMe && TextUtils.isEmpty(state.claimAmountDisplay)) {
            String claimAmount = opt(packet, StringDecoder.decodeString("").intern(), "");
            state.claimAmountDisplay = TextUtils.isEmpty(claimAmount)
                    ? opt(packet, StringDecoder.decodeString("").intern(), "")
                    : displayAmount(claimAmount);
        }
        state.openedCount = Math.max(0, packet.optInt(StringDecoder.decodeString("").intern(), state.receivers.size()));
        redPacket = state;
    }

}
