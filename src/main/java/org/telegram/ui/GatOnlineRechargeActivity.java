/*
 * Draws one state of an online recharge or withdrawal order from absolutely placed images and
 * texts, filtering GatOnlineWithdrawHandoffData by the current state and scaling them from a 375
 * dp design to the screen width. A mode number, or an order context set for QA, decides the
 * withdraw flag and the state. createView renders once, then, outside QA preview, refreshOrder
 * fetches the order. Tapping an element bound to an action either leaves the screen, cancels or
 * confirms; updateOrder sends the request, merges the returned order fields into order, and maps
 * its status back to a state before rendering again.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Iterator;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

// An online recharge or withdrawal order: the chat card (awaiting cancel / confirm) and the order detail
// (reviewing, succeeded, cancelled), drawn from GatOnlineWithdrawHandoffData. Modes 0-4 are a recharge order's
// states, 5-9 a withdrawal's; the order's own fields fill the texts of the same key.
public class GatOnlineRechargeActivity extends BaseFragment {
    private static final float DESIGN_WIDTH_DP = 375f;
    private static final float DESIGN_HEIGHT_DP = 812f;
    /**
     * States per order type; modes therefore run 0..9, with the withdraw flag set for 5 and up.
     */
    private static final int STATE_COUNT = 5;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Starts empty; texts read their values from it by key, and mergeOrder overwrites keys from
     * server replies.
     */
    private JSONObject order = new JSONObject();
    private int state;
    private boolean withdraw;
    /**
     * In preview, refreshOrder is skipped and updateOrder switches state locally without a
     * request.
     */
    private boolean qaPreview;
    /**
     * Set while a cancel or confirm request is in flight, so further taps are ignored.
     */
    private boolean submitting;
    private FrameLayout content;
    private float scaleFactor = 1f;

    public GatOnlineRechargeActivity() {
        // The no-argument constructor opens mode 0, the first recharge state.
        this(0);
    }

    public GatOnlineRechargeActivity(int mode) {
        applyMode(mode);
    }

    public GatOnlineRechargeActivity setInitialModeForQa(int mode) {
        applyMode(mode);
        qaPreview = true;
        return this;
    }

    public GatOnlineRechargeActivity setOrderContextForQa(JSONObject context) {
        order = context == null ? new JSONObject() : context;
        // withdraw is true only when the order's type field equals one fixed tag; any other or
        // missing value means recharge.
        withdraw = StringDecoder.decodeString("").intern().equals(order.optString(StringDecoder.decodeString("").intern()));
        // The current state is kept when the status is missing or not recognised.
        state = stateForStatus(order.optString(StringDecoder.decodeString("").intern()), state);
        qaPreview = true;
        return this;
    }

    private void applyMode(int mode) {
        // Out-of-range modes are clamped rather than rejected: 7 gives withdraw with state 2, 12
        // becomes 9 (withdraw, state 4), and -3 becomes 0.
        int clamped = Math.max(0, Math.min(2 * STATE_COUNT - 1, mode));
        withdraw = clamped >= STATE_COUNT;
        state = clamped % STATE_COUNT;
    }

    /**
     * Five fixed status strings map to the five state constants; any other status returns the
     * fallback the caller passes.
     */
    private static int stateForStatus(String status, int fallback) {
        if (StringDecoder.decodeString("").intern().equals(status)) return GatOnlineWithdrawHandoffData.STATE_CHAT_CANCEL;
        if (StringDecoder.decodeString("").intern().equals(status)) return GatOnlineWithdrawHandoffData.STATE_CHAT_CONFIRM;
        if (StringDecoder.decodeString("").intern().equals(status)) return GatOnlineWithdrawHandoffData.STATE_DETAIL_REVIEWING;
        if (StringDecoder.decodeString("").intern().equals(status)) return GatOnlineWithdrawHandoffData.STATE_DETAIL_SUCCESS;
        if (StringDecoder.decodeString("").intern().equals(status)) return GatOnlineWithdrawHandoffData.STATE_DETAIL_CANCELLED;
        return fallback;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A zero or negative width falls back to a factor of 1; a 411 dp wide screen gives 411 /
        // 375, about 1.096.
        scaleFactor = (width <= 0 ? DESIGN_WIDTH_DP : width) / DESIGN_WIDTH_DP;
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setVerticalScrollBarEnabled(false);
        content = new FrameLayout(context);
        // The content height is fixed at 812 dp times the scale, so the page scrolls on shorter
        // screens.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, Math.round(DESIGN_HEIGHT_DP * scaleFactor), Gravity.TOP));
        render();
        if (!qaPreview) {
            refreshOrder();
        }
        fragmentView = scrollView;
        return fragmentView;
    }

    private void render() {
        if (content == null) {
            return;
        }
        Context context = content.getContext();
        // Every render rebuilds the page from scratch, so the views always match the current state
        // and order.
        content.removeAllViews();
        for (GatOnlineWithdrawHandoffData.SliceSpec slice : GatOnlineWithdrawHandoffData.SLICES) {
            if (slice.state != state) continue;
            ImageView image = new ImageView(context);
            image.setImageResource(slice.resId);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            bindAction(image, slice.action);
            place(image, slice.x, slice.y, slice.w, slice.h);
        }
        for (GatOnlineWithdrawHandoffData.TextSpec spec : GatOnlineWithdrawHandoffData.TEXTS) {
            if (spec.state != state) continue;
            TextView text = new TextView(context);
            // A matching order field replaces the design text; when the key is absent, the spec's
            // own value is shown.
            text.setText(order.optString(spec.key, spec.value));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, spec.textSize * scaleFactor);
            text.setTextColor(spec.color);
            text.setGravity(spec.gravity);
            text.setSingleLine(true);
            text.setIncludeFontPadding(false);
            if (spec.bold) text.setTypeface(AndroidUtilities.bold());
            bindAction(text, spec.action);
            // The cut boxes hug the design glyphs: give the text a font's height and some width around them.
            float height = Math.max(spec.h, spec.textSize * 1.3f);
            // The box is widened by one text size, and centred text is moved left by half of it so
            // it stays centred. For x 100, width 50 and size 16, the box runs from 92 with width
            // 66 and height max(h, 20.8).
            boolean centered = (spec.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
            place(text, centered ? spec.x - spec.textSize / 2f : spec.x, spec.y - (height - spec.h) / 2f, spec.w + spec.textSize, height);
        }
        View back = new View(context);
        back.setOnClickListener(v -> finishFragment());
        // An invisible tap area at the top left is added last, so it sits above the other views
        // there and always leaves the screen.
        place(back, 0f, 51f, 72f, 58f);
    }

    private void bindAction(View view, String action) {
        // Elements without an action stay non-clickable.
        if (TextUtils.isEmpty(action)) return;
        view.setOnClickListener(v -> {
            // One action leaves the screen; the other two cancel or confirm, moving to the
            // cancelled or reviewing detail state.
            if (StringDecoder.decodeString("").intern().equals(action)) {
                finishFragment();
            } else if (StringDecoder.decodeString("").intern().equals(action)) {
                updateOrder(StringDecoder.decodeString("").intern(), GatOnlineWithdrawHandoffData.STATE_DETAIL_CANCELLED);
            } else if (StringDecoder.decodeString("").intern().equals(action)) {
                updateOrder(StringDecoder.decodeString("").intern(), GatOnlineWithdrawHandoffData.STATE_DETAIL_REVIEWING);
            }
        });
    }

    /**
     * optString gives an empty string when the id is missing, which updateOrder and refreshOrder
     * treat as an order that has no id.
     */
    private String orderId() {
        return order.optString(StringDecoder.decodeString("").intern());
    }

    // Cancels or confirms the order; the reply's order fields replace the shown ones.
    private void updateOrder(String bizAction, int nextState) {
        if (submitting) return;
        // Without a server order, the action only moves the screen to the target state.
        if (qaPreview || orderId().isEmpty()) {
            state = nextState;
            render();
            return;
        }
        submitting = true;
        protocolRepository.invokeBizRaw(bizAction, orderPayload(), (success, message, data) -> {
            submitting = false;
            if (isFinished) return;
            if (!success) {
                // On failure a dialog shows the message and the state is left unchanged.
                showModal(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            // The nested order object from the reply is merged; a missing reply or object leaves
            // order as it was.
            mergeOrder(data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern()));
            // The merged status decides the state; an unknown status falls back to the state the
            // action aimed at.
            state = stateForStatus(order.optString(StringDecoder.decodeString("").intern()), nextState);
            render();
        });
    }

    private void refreshOrder() {
        if (orderId().isEmpty()) return;
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), orderPayload(), (success, message, data) -> {
            // Refresh failures are silent and keep the page as it was rendered.
            if (isFinished || !success || data == null) return;
            mergeOrder(data.optJSONObject(StringDecoder.decodeString("").intern()));
            state = stateForStatus(order.optString(StringDecoder.decodeString("").intern()), state);
            render();
        });
    }

    private JSONObject orderPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), orderId());
            // The type sent is chosen by the withdraw flag, so the same id is looked up as a
            // recharge or as a withdrawal.
            payload.put(StringDecoder.decodeString("").intern(), withdraw ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * Copies the reply's fields over order one key at a time; keys absent from the update keep
     * their old values.
     */
    private void mergeOrder(JSONObject update) {
        if (update == null) return;
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                order.put(key, update.opt(key));
            } catch (Exception ignored) {
            }
        }
    }

    private void showModal(String message) {
        // No dialog is built when the fragment is detached.
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    // Coordinates are dp on the 375 dp wide design.
    private void place(View view, float x, float y, float w, float h) {
        // Position and size are all multiplied by the same factor, so the whole layout keeps its
        // design proportions.
        content.addView(view, LayoutHelper.createFrame(w * scaleFactor, h * scaleFactor, Gravity.LEFT | Gravity.TOP,
                x * scaleFactor, y * scaleFactor, 0, 0));
    }
}
