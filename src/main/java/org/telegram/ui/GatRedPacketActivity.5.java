package org.telegram.ui;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout content;
    private FrameLayout root;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;
    private RedPacketDetailScrollView detailScroll;
    private Runnable pendingDetailRefresh;
    private TextView sendAmountText;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private int mode;
    private String walletBalance = StringDecoder._se_v1("").intern();
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private String peerId = StringDecoder._se_v1("").intern();
    private String peerName = StringDecoder._se_v1("").intern();
    private RedPacketState redPacket;
    private GatFundsRecovery fundsRecovery;
    private boolean submitting;
    private boolean loading;
    private boolean configLoaded;
    private boolean explicitPeer;
    private int detailLayoutGeneration;
    private boolean detailLoading;
    private boolean readOnlyQaPreview;
    private boolean recordsLoading;
    private boolean receivedRecordsFailed;
    private boolean sentRecordsFailed;

    public interface RedPacketCompletionDelegate {
        void onRedPacketSent(String id, String amount, String amountText, String blessing, String userId, String userName, String time, String status);
    }

    private boolean isGroupSendMode() {
        return mode == 1 || mode == 7 || mode == 8 || mode == 21;
    }

    private boolean isMemberGroupRedPacketSendMode() {
        return mode == 7 || mode == 8;
    }

    private boolean isSendMode() {
        return mode == 0 || mode == 1 || mode == 7 || mode == 8 || mode == 20 || mode == 21;
    }

    private boolean isDetailMode() {
        return mode == 3 || mode == 4 || mode == 27 || mode == 28 || mode == 29;
    }

    private boolean currentModeIsLuckyByDefault() {
        return mode == 1 || mode == 7 || mode == 21;
    }

    private String currentPacketType(boolean defaultLucky) {
        if (defaultLucky || mode == 21 || mode == 1) {
            return StringDecoder._se_v1("").intern();
        } else if (mode == 7 || mode == 8) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private int normalizeCountForSubmit(boolean luckyByDefault) {
        if (mode == 8) {
            return 1;
        }
        if (luckyByDefault || mode == 21 || mode == 1) {
            return count <= 0 ? 0 : count;
        }
        if (mode == 7) {
            return Math.max(1, count);
        }
        return 1;
    }

    private String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
        return normalized;
    }

    private String normalizeAmountForSubmit() {
        String normalized = normalizeAmountText(amount);
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }
        try {
            double value = Double.parseDouble(normalized);
            if (value <= 0) {
                return null;
            }
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), value);
        } catch (Exception e) {
            return null;
        }
    }

    private RedPacketState currentRedPacket() {
        if (redPacket == null) {
            redPacket = RedPacketState.defaultState();
        }
        return redPacket;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private String displayAmount(String value) {
        String prefix = StringDecoder._se_v1("").intern();
        String normalized = normalizeAmountText(value);
        if (TextUtils.isEmpty(normalized)) {
            return StringDecoder._se_v1("").intern();
        }
        try {
            return prefix + String.format(Locale.US, StringDecoder._se_v1("").intern(), Double.parseDouble(normalized));
        } catch (Exception e) {
            return prefix + normalized;
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    private void buildSendPage(final Context context, boolean packet) {
        root.setBackgroundColor(0xfff2f2f2);
        addLegacyRedHeaderUnderlay(context);
        ImageView top = cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY);
        root.addView(top, LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0f, 0f, 0f));
        addRedBack(context);
        TextView title = topTitle(context, StringDecoder._se_v1("").intern(), 0xffffffff);
        addView(root, title, 130, 32, 123, 39);
        title.setOnClickListener(v -> advance(context));
        TextView plan = redHeaderButton(context, StringDecoder._se_v1("").intern());
        plan.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, plan, 57, 24, 310, 42);

        ScrollView rootScroll = new ScrollView(context);
        rootScroll.setFillViewport(false);
        rootScroll.setVerticalScrollBarEnabled(false);
        root.addView(rootScroll, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP, 0f, s(92), 0f, 0f));
        content = new FrameLayout(context);
        rootScroll.addView(content, LayoutHelper.createScroll(FrameLayout.LayoutParams.MATCH_PARENT, s(690), Gravity.TOP));

        ImageView sendPanel = cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY);
        content.addView(sendPanel, LayoutHelper.createFrame(s(324), s(615), Gravity.TOP | Gravity.LEFT, s(26), s(0), 0f, 0f));
        TextView name = text(context, StringDecoder._se_v1("").intern() + peerName, 12, 0xff333333, true);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, name, 160, 20, 108, 17);

        int row = 56;
        if (packet) {
            buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 56, true);
            row = 56 + 61;
        }
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), row, false);
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), row + 48, false);

        sendAmountText = text(context, displayAmount(amount), 32, 0xff000000, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addView(content, sendAmountText, 260, 52, 58, packet ? 191 : 153);

        if (packet) {
            countInput = addSendEditText(context, content, String.valueOf(count), 185, 62, 100, 24, InputType.TYPE_CLASS_NUMBER, 21);
        }
        amountInput = addSendEditText(context, content, amount, 182, row + 6, 105, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
        configureAmountInput(amountInput);
        greetingInput = addSendEditText(context, content, greeting, 155, row + 54, 128, 24, InputType.TYPE_CLASS_TEXT, 21);
        bindSendInputs();

        TextView send = text(context, packet ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, 0xffffffff, true);
        send.setGravity(Gravity.CENTER);
        send.setClickable(true);
        send.setOnClickListener(v -> sendRedPacket(context, packet));
        send.setBackground(roundRect(0xffcf0000, 4, 0));
        addView(content, send, 118, 32, 129, packet ? 254 : 217);
    }

    private void configureAmountInput(EditText input) {
        if (input == null) {
            return;
        }
        input.setHint(StringDecoder._se_v1("").intern());
    }

    private int estimateTextWidthPx(String text, float textSizePx) {
        if (text == null) {
            return 0;
        }
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            width += ch <= 127 ? textSizePx * 0.58f : textSizePx * 0.98f;
        }
        return Math.round(width);
    }

    private String normalizeGreetingInput(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        return result.length() > 10 ? result.substring(0, 10) : result;
    }

    private void handleRedPacketResult(final Context context, JSONObject response, String error) {
        submitting = false;
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        if (response != null) {
            applyRedPacket(response);
            if (redPacketCompletionDelegate != null) {
                RedPacketState packet = currentRedPacket();
                RedPacketCompletionDelegate delegate = redPacketCompletionDelegate;
                redPacketCompletionDelegate = null;
                delegate.onRedPacketSent(packet.redPacketId, packet.amount, packet.amountDisplay, packet.greeting,
                        peerId, peerName, packet.time, packet.status);
                finishFragment();
                return;
            }
            mode = mode >= 20 ? 25 : 2;
            rebuild(context);
            return;
        }
        if (isPaymentPasswordSetupRequired(error)) {
            showPaymentPasswordSetupDialog(error);
            return;
        }
        showModal(StringDecoder._se_v1("").intern(), error == null ? StringDecoder._se_v1("").intern() : error);
    }

    // Hides the static image and text slices of the member group send layout, matched by their bounds.
    private void hideMemberGroupRedPacketStaticFields(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (!slice.text && (slice.matches(650, 349, 247, 76) || slice.matches(212, 341, 237, 76)
                    || slice.matches(764, 417, 34, 29) || slice.matches(875, 501, 48, 59)) || slice.text
                    && (slice.matches(385, 1103, 315, 94) || slice.matches(776, 516, 70, 35)
                    || slice.matches(572, 881, 321, 36) || slice.matches(797, 731, 95, 27)
                    || slice.matches(230, 876, 142, 46) || slice.matches(230, 720, 191, 47)
                    || slice.matches(229, 510, 142, 46) || slice.matches(700, 367, 141, 35)
                    || slice.matches(239, 359, 179, 34))) {
                slice.view.setVisibility(View.GONE);
                slice.view.setClickable(false);
            }
        }
    }

    private void invalidateDetailRefresh() {
        detailLayoutGeneration++;
        detailLoading = false;
        AndroidUtilities.cancelRunOnUIThread(pendingDetailRefresh);
        pendingDetailRefresh = null;
        RedPacketDetailScrollView scroll = detailScroll;
        if (scroll != null) {
            scroll.touching = false;
        }
    }

    private boolean isPaymentPasswordSetupRequired(String error) {
        return !TextUtils.isEmpty(error) && error.contains(StringDecoder._se_v1("").intern());
    }

    private void loadRedPacketConfig(final Context context) {
        if (readOnlyQaPreview || loading || configLoaded || !isSendMode()) {
            return;
        }
        loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), peerId);
            params.put(StringDecoder._se_v1("").intern(), peerName);
            params.put(StringDecoder._se_v1("").intern(), currentPacketType(currentModeIsLuckyByDefault()));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, error, response) -> {
            loading = false;
            if (!success) {
                String message = !TextUtils.isEmpty(error) ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), message);
                return;
            }
            configLoaded = true;
            if (response != null) {
                walletBalance = opt(response, StringDecoder._se_v1("").intern(), walletBalance);
                if (!isMemberGroupRedPacketSendMode()) {
                    GatFundsRecovery recovery = fundsRecovery;
                    if (recovery == null || recovery.original() == null) {
                        count = Math.max(1, response.optInt(StringDecoder._se_v1("").intern(), count));
                    }
                }
                JSONObject peer = response.optJSONObject(StringDecoder._se_v1("").intern());
                if (peer != null && !explicitPeer) {
                    peerId = opt(peer, StringDecoder._se_v1("").intern(), peerId);
                    peerName = opt(peer, StringDecoder._se_v1("").intern(), peerName);
                }
                updateSendInputsFromState();
            }
        });
    }

    private void loadRedPacketDetail(final Context context, int targetMode) {
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, error, response) -> {
            submitting = false;
            if (!success) {
                String message = !TextUtils.isEmpty(error) ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), message);
                return;
            }
            applyRedPacket(response != null ? response.optJSONObject(StringDecoder._se_v1("").intern()) : null);
            mode = targetMode;
            rebuild(context);
        });
    }

    private void loadRedPacketRecords(final Context context, boolean received) {
        if (readOnlyQaPreview || recordsLoading || recordsLoaded(received) || recordsFailed(received)) {
            return;
        }
        recordsLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), received ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, error, response) -> {
            recordsLoading = false;
            if (success && response != null && response.optJSONArray(StringDecoder._se_v1("").intern()) != null) {
                applyRedPacketRecords(response, received);
            } else if (received) {
                receivedRecordsFailed = true;
            } else {
                sentRecordsFailed = true;
            }
            if (mode == 5 || mode == 30 || mode == 6 || mode == 31) {
                rebuild(context);
            }
        });
    }

    private void buildRecordPage(Context context, boolean sent) {
        buildPsdRecord(context, sent);
    }
}
