/*
 * Builds a fixed-design wallet and services screen from image slices and text placed on a
 * 1125-pixel-wide design canvas scaled to the device width. It switches between a wallet panel
 * with a service list and an embedded panel supplied by GatYingCaiBaoActivity. render clears the
 * shared content frame and rebuilds it from the current fields (selected tab, balance visibility,
 * balance strings), so each state change sets fields and then calls render. Balances come from
 * GatProtocolRepository behind an in-flight flag. The recharge button runs a generation-counted
 * access request with a timeout, which pause, destroy and the tab switch cancel.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatServiceActivity extends BaseFragment {

    /**
     * Width of the design canvas in dp; design coordinates below are pixels at three per dp, so
     * the 1125-pixel top bar slice spans exactly 375 dp.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Content height is already in dp, so it is scaled by scaleDesignPx without the
     * divide-by-three that pixel coordinates get.
     */
    private static final float CONTENT_HEIGHT_DP = 812f;
    /**
     * Tab geometry is in design pixels and goes through pxToDp before scaling, like every other
     * coordinate passed to addView.
     */
    private static final float SERVICE_SWITCH_TAB_H_PX = 97f;
    private static final float SERVICE_SWITCH_Y_PX = 374f;
    private static final float SERVICE_SWITCH_WALLET_X_PX = 93f;
    private static final float SERVICE_SWITCH_WALLET_W_PX = 320f;
    private static final float SERVICE_SWITCH_YCB_X_PX = 780f;
    private static final float SERVICE_SWITCH_YCB_W_PX = 246f;
    /**
     * Values of selectedServiceTab; render shows the wallet and list panels for any value other
     * than SERVICE_TAB_YCB.
     */
    private static final int SERVICE_TAB_WALLET = 0;
    private static final int SERVICE_TAB_YCB = 1;
    private static final int SERVICE_SWITCH_TEXT_BLUE = 0xff001dba;
    /**
     * How long openRecharge waits for the access reply before the timeout runnable shows its
     * dialog.
     */
    private static final long RECHARGE_ACCESS_TIMEOUT_MS = 15000L;

    private FrameLayout content;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatYingCaiBaoActivity yingCaiBaoState = new GatYingCaiBaoActivity();
    /**
     * Device width in dp divided by DESIGN_WIDTH_DP; every placement and text size is multiplied
     * by it, so the layout keeps its proportions on any width.
     */
    private float scaleFactor = 1f;
    private int selectedServiceTab = SERVICE_TAB_WALLET;
    private boolean balanceVisible = true;
    private String walletBalanceText = StringDecoder._se_v1("").intern();
    private String withdrawableBalanceText = StringDecoder._se_v1("").intern();
    /**
     * Set after the first successful summary; until then errors replace the balances with a
     * placeholder instead of showing a dialog.
     */
    private boolean walletSummaryLoaded;
    /**
     * True between sending a summary request and its reply, so createView, onResume and tab taps
     * cannot stack duplicate requests.
     */
    private boolean walletSummaryRequestInFlight;
    private boolean rechargeAccessLoading;
    /**
     * Bumped on every recharge start and every cancel; a reply or timeout that captured an older
     * value knows it is stale and does nothing.
     */
    private int rechargeAccessGeneration;
    /**
     * Kept so the posted timeout can be removed from the UI thread queue when the check ends
     * early.
     */
    private Runnable rechargeAccessTimeout;

    @Override
    public View createView(Context context) {
        // The fragment draws its own top bar slice and back button, so the standard action bar is
        // kept out of the container.
        actionBar.setAddToContainer(false);
        // Computed before any view is created because the content height and every child size
        // depend on it.
        updateScaleFactor();
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(0xffffffff);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        frame.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        // The scroll child has a fixed scaled height rather than filling the viewport, so the list
        // panel below the wallet can scroll.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, Math.round(scaleDesignPx(CONTENT_HEIGHT_DP)), Gravity.TOP));

        render(context);
        // onResume also calls loadWalletSummary; the in-flight flag makes the second call a no-op
        // while the first is pending.
        loadWalletSummary();
        fragmentView = frame;
        return fragmentView;
    }

    private void updateScaleFactor() {
        // Screen width in dp; for example 1080 px at density 2.625 gives about 411.4 dp and a
        // scaleFactor near 1.097.
        float designDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A zero width, as before display metrics are known, would give a zero scale and collapse
        // every view, so it falls back to a factor of 1.
        if (designDp <= 0) {
            designDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = designDp / DESIGN_WIDTH_DP;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWalletSummary();
    }

    @Override
    public void onPause() {
        // Cancelling here stops a pending access reply or timeout from presenting a fragment or
        // dialog after the screen is left.
        cancelRechargeAccessCheck();
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        cancelRechargeAccessCheck();
        super.onFragmentDestroy();
    }

    public GatServiceActivity setInitialStateForQa(String state) {
        balanceVisible = true;
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private void render(Context context) {
        // Full rebuild: every view is recreated from fields, so no view holds state that must
        // survive a toggle or tab change.
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);
        buildTopBar(context);
        if (selectedServiceTab == SERVICE_TAB_YCB) {
            buildYingCaiBaoPanel(context);
        } else {
            buildWalletPanel(context);
            buildListPanel(context);
        }
    }

    private void buildTopBar(Context c) {
        // The back target is a transparent frame over the left part of the bar slice, with its
        // arrow image offset inside it.
        addSlice(content, c, R.drawable.im_mine_s2_002, 0, 175, 1125, 166, ImageView.ScaleType.FIT_XY);
        FrameLayout back = new FrameLayout(c);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBackPressed());
        addView(content, back, 260, 166, 0, 175);
        back.addView(cutImage(c, R.drawable.im_mine_s2_003, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleDesignPx(pxToDp(48f)), scaleDesignPx(pxToDp(59f)), Gravity.LEFT | Gravity.TOP, scaleDesignPx(pxToDp(49f)), scaleDesignPx(pxToDp(50f)), 0, 0));
        TextView title = text(c, StringDecoder._se_v1("").intern(), 16, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        // Shadow offsets go through px, which scales design units straight to device pixels
        // without the divide-by-three.
        title.setShadowLayer(px(2), 0, px(1), 0x99000000);
        // addTextView may grow the 56-pixel box to fit the text and recentres it vertically.
        addTextView(content, title, 507, 226, 114, 56);
    }

    private void buildWalletPanel(Context c) {
        addSlice(content, c, R.drawable.im_mine_s2_001, 24, 355, 1089, 653, ImageView.ScaleType.FIT_XY);
        addServiceSwitchTabs(c);
        addSlice(content, c, R.drawable.im_mine_s2_014, 88, 471, 955, 361, ImageView.ScaleType.FIT_XY);
        // The eye slice, the eye icon and the hit area added later all toggle visibility, so a tap
        // anywhere in that region works.
        ImageView eye = addSlice(content, c, R.drawable.im_mine_s2_015, 506, 519, 118, 121, ImageView.ScaleType.FIT_CENTER);
        eye.setClickable(true);
        eye.setOnClickListener(v -> toggleBalanceVisibility(c));
        addText(content, c, StringDecoder._se_v1("").intern(), 12, 0xff000000, true, 224, 586, 143, 35, Gravity.CENTER);
        addText(content, c, StringDecoder._se_v1("").intern(), 12, 0xff000000, true, 728, 585, 179, 35, Gravity.CENTER);
        String hiddenText = StringDecoder._se_v1("").intern();
        // When hidden, both boxes show the same masked string instead of the stored balances; the
        // stored texts are left untouched.
        addBalanceBox(c, balanceVisible ? walletBalanceText : hiddenText, 175, 635, 256, 79, 203, 659, 25, 29, 239, 658, 158, 27);
        addBalanceBox(c, balanceVisible ? withdrawableBalanceText : hiddenText, 692, 635, 255, 79, 720, 659, 25, 28, 758, 660, 156, 27);
        int eyeRes = balanceVisible ? R.drawable.im_mine_s2_017 : R.drawable.im_mine_s3_035;
        // The visible and hidden eye icons have different artwork, so each state gets its own
        // position and size to stay centred in the slice.
        ImageView eyeIcon = addSlice(content, c, eyeRes, balanceVisible ? 533 : 530, balanceVisible ? 661 : 667, balanceVisible ? 65 : 64, balanceVisible ? 34 : 22, ImageView.ScaleType.FIT_CENTER);
        eyeIcon.setClickable(true);
        eyeIcon.setOnClickListener(v -> toggleBalanceVisibility(c));
        // Added after the eye images, so as the top child in the frame it receives taps over the
        // whole eye region.
        addHitArea(506, 640, 118, 82, v -> toggleBalanceVisibility(c));
        // Recharge goes through the access check in openRecharge; the second button opens the same
        // screen with false directly.
        addButton(c, R.drawable.im_mine_s2_009, StringDecoder._se_v1("").intern(), 16, 0xff8b0000, 260, 859, 186, 97, 300, 884, 103, 46, v -> openRecharge());
        addButton(c, R.drawable.im_mine_s2_010, StringDecoder._se_v1("").intern(), 16, 0xff005cbb, 627, 859, 186, 97, 666, 884, 104, 46, v -> presentFragment(new GatRechargeWithdrawActivity(false)));
        addSlice(content, c, R.drawable.im_mine_s2_011, 906, 931, 178, 59, ImageView.ScaleType.FIT_XY);
        addSlice(content, c, R.drawable.im_mine_s2_012, 1039, 941, 33, 39, ImageView.ScaleType.FIT_CENTER);
        addText(content, c, StringDecoder._se_v1("").intern(), 10, 0xff000000, true, 921, 944, 120, 29, Gravity.CENTER);
        // Hit area over the conversion badge, added after its slice, arrow and label so it is on
        // top.
        addHitArea(906, 931, 178, 59, v -> presentFragment(new GatBalanceConversionActivity()));
    }

    private void buildYingCaiBaoPanel(Context c) {
        // The callback from the embedded view switches back to the wallet tab, rebuilds, and
        // refreshes balances that may have changed meanwhile.
        View newVipView = yingCaiBaoState.createEmbeddedServiceView(c, GatServiceActivity.this, () -> {
            selectedServiceTab = SERVICE_TAB_WALLET;
            render(c);
            loadWalletSummary();
        });
        // The embedded panel takes the full content height below the top bar; the wallet switch
        // tabs are not drawn on this tab, so returning relies on that callback.
        content.addView(newVipView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, scaleDesignPx(CONTENT_HEIGHT_DP), Gravity.LEFT | Gravity.TOP));
    }

    /**
     * Each row gets a background, icon, arrow, title and a hit area over the whole background,
     * with coordinates in design pixels.
     */
    private void buildListPanel(Context c) {
        addSlice(content, c, R.drawable.im_mine_s2_019, 24, 1046, 1091, 1325, ImageView.ScaleType.FIT_XY);
        addServiceRow(c, R.drawable.im_mine_s2_027, R.drawable.im_mine_s2_031, R.drawable.im_mine_s2_028,
                StringDecoder._se_v1("").intern(), 89, 1131, 948, 176,
                144, 1169, 109, 98,
                919, 1183, 48, 59,
                293, 1191, 199, 46,
                v -> presentFragment(new GatAccountRealNameChangeActivity()));
        addServiceRow(c, R.drawable.im_mine_s2_020, R.drawable.im_mine_s2_026, R.drawable.im_mine_s2_021,
                StringDecoder._se_v1("").intern(), 89, 1361, 948, 176,
                147, 1388, 104, 114,
                919, 1416, 48, 59,
                294, 1420, 198, 47,
                v -> presentFragment(new GatPaymentActivity(20)));
        addServiceRow(c, R.drawable.im_mine_s2_022, R.drawable.im_mine_s2_029, R.drawable.im_mine_s2_023,
                StringDecoder._se_v1("").intern(), 89, 1591, 948, 176,
                143, 1620, 104, 105,
                919, 1646, 48, 59,
                297, 1651, 299, 46,
                v -> GatRealNameGate.requireApproved(GatServiceActivity.this, () ->
                        presentFragment(new GatBindingAccountActivity())));
        addServiceRow(c, R.drawable.im_mine_s2_024, R.drawable.im_mine_s2_030, R.drawable.im_mine_s2_025,
                StringDecoder._se_v1("").intern(), 89, 1821, 948, 176,
                139, 1851, 108, 108,
                919, 1876, 48, 59,
                299, 1881, 197, 46,
                v -> presentFragment(new GatSecurityActivity()));
    }

    private void addBalanceBox(Context c, String value, float x, float y, float w, float h,
                               float torchX, float torchY, float torchW, float torchH,
                               float textX, float textY, float textW, float textH) {
        // The box background is chosen by side of the canvas: boxes starting left of x 300 use the
        // left artwork. Only the value and the box rectangle affect the output.
        addSlice(content, c, x < 300 ? R.drawable.im_mine_s2_016 : R.drawable.im_mine_s2_018, x, y, w, h, ImageView.ScaleType.FIT_XY);
        // Text is inset 8 pixels on each side and 10 top and bottom, and drops from 12 to 11 when
        // longer than 8 characters so long amounts fit one line.
        addText(content, c, value, value.length() > 8 ? 11 : 12, 0xff000000, true, x + 8, y + 10, w - 16, h - 20, Gravity.CENTER);
    }

    private void addServiceRow(Context c, int bgRes, int iconRes, int arrowRes, String title,
                               float bgX, float bgY, float bgW, float bgH,
                               float iconX, float iconY, float iconW, float iconH,
                               float arrowX, float arrowY, float arrowW, float arrowH,
                               float textX, float textY, float textW, float textH,
                               View.OnClickListener click) {
        addSlice(content, c, bgRes, bgX, bgY, bgW, bgH, ImageView.ScaleType.FIT_XY);
        addSlice(content, c, iconRes, iconX, iconY, iconW, iconH, ImageView.ScaleType.FIT_CENTER);
        addSlice(content, c, arrowRes, arrowX, arrowY, arrowW, arrowH, ImageView.ScaleType.FIT_CENTER);
        addText(content, c, title, 16, 0xff000000, true, textX, textY, textW, textH, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The hit area is added last so it sits above the row's images and title and catches taps
        // anywhere on the background.
        addHitArea(bgX, bgY, bgW, bgH, click);
    }

    private void addButton(Context c, int bgRes, String title, float titleSize, int textColor,
                           float bgX, float bgY, float bgW, float bgH,
                           float textX, float textY, float textW, float textH,
                           View.OnClickListener click) {
        addSlice(content, c, bgRes, bgX, bgY, bgW, bgH, ImageView.ScaleType.FIT_XY);
        addText(content, c, title, titleSize, textColor, true, textX, textY, textW, textH, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        addHitArea(bgX, bgY, bgW, bgH, click);
    }

    private void addServiceSwitchTabs(Context c) {
        addServiceSwitchTab(c, StringDecoder._se_v1("").intern(),
                selectedServiceTab == SERVICE_TAB_WALLET,
                SERVICE_SWITCH_WALLET_X_PX,
                SERVICE_SWITCH_Y_PX,
                SERVICE_SWITCH_WALLET_W_PX,
                R.drawable.im_mine_s2_004,
                R.drawable.im_mine_s2_005,
                55,
                46,
                () -> {
                    selectedServiceTab = SERVICE_TAB_WALLET;
                    loadWalletSummary();
                });
        addServiceSwitchTab(c, StringDecoder._se_v1("").intern(),
                selectedServiceTab == SERVICE_TAB_YCB,
                SERVICE_SWITCH_YCB_X_PX,
                SERVICE_SWITCH_Y_PX,
                SERVICE_SWITCH_YCB_W_PX,
                R.drawable.im_mine_s2_006,
                R.drawable.im_mine_s2_008,
                46,
                55,
                () -> {
                    // A pending recharge check is cancelled before leaving the wallet tab, and its
                    // reply would also be ignored by the tab check in openRecharge.
                    if (selectedServiceTab != SERVICE_TAB_YCB) {
                        cancelRechargeAccessCheck();
                        selectedServiceTab = SERVICE_TAB_YCB;
                        render(c);
                    }
                });
    }

    private void addServiceSwitchTab(Context c, String title, boolean selected, float x, float y, float w, int bgRes, int iconRes, float iconW, float iconH, Runnable click) {
        FrameLayout tab = new FrameLayout(c);
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (click != null) {
                click.run();
            }
        });
        tab.addView(cutImage(c, bgRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The selected tab uses white text on its highlighted background and the other uses the
        // blue constant.
        int color = selected ? 0xffffffff : SERVICE_SWITCH_TEXT_BLUE;
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // The label and icon sit in a centred horizontal row, so the pair stays centred however
        // wide the label measures.
        tab.addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView label = text(c, title, 16, color, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        row.addView(label, labelParams);
        ImageView iconView = new ImageView(c);
        iconView.setImageResource(iconRes);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                Math.round(scaleDesignPx(pxToDp(iconW))),
                Math.round(scaleDesignPx(pxToDp(iconH))));
        // Icon size and the 10-pixel gap are design pixels converted and scaled, so with scale 1
        // the 55 by 46 icon is about 18.3 by 15.3 dp.
        iconParams.leftMargin = Math.round(scaleDesignPx(pxToDp(10f)));
        row.addView(iconView, iconParams);
        addView(content, tab, w, SERVICE_SWITCH_TAB_H_PX, x, y);
    }

    private void toggleBalanceVisibility(Context c) {
        // Flipping and rebuilding is enough because buildWalletPanel reads balanceVisible to pick
        // texts and the eye artwork.
        balanceVisible = !balanceVisible;
        render(c);
    }

    private void loadWalletSummary() {
        // Only one request at a time; later calls are dropped rather than queued, and the flag is
        // cleared in the reply before the result is applied.
        if (walletSummaryRequestInFlight) {
            return;
        }
        walletSummaryRequestInFlight = true;
        protocolRepository.getServiceWalletSummary(true, ((ok, msg, data) -> {
            walletSummaryRequestInFlight = false;
            if (ok && data != null) {
                applyWalletSummary(data);
            } else {
                applyWalletSummaryError(msg);
            }
        }));
    }

    private void applyWalletSummary(JSONObject obj) {
        // Each balance takes the first non-empty formatted value of two top-level keys, then falls
        // back to two keys inside a nested object if present.
        String nextWallet = moneyText(firstNonEmpty(
                obj.optString(StringDecoder._se_v1("").intern(), ""),
                obj.optString(StringDecoder._se_v1("").intern(), "")));
        String nextWithdrawable = moneyText(firstNonEmpty(
                obj.optString(StringDecoder._se_v1("").intern(), ""),
                obj.optString(StringDecoder._se_v1("").intern(), "")));
        JSONObject wallet = obj.optJSONObject(StringDecoder._se_v1("").intern());
        if (wallet != null) {
            nextWallet = firstNonEmpty(nextWallet,
                    moneyText(wallet.optString(StringDecoder._se_v1("").intern(), "")),
                    moneyText(wallet.optString(StringDecoder._se_v1("").intern(), "")));
            nextWithdrawable = firstNonEmpty(nextWithdrawable,
                    moneyText(wallet.optString(StringDecoder._se_v1("").intern(), "")),
                    moneyText(wallet.optString(StringDecoder._se_v1("").intern(), "")));
        }
        // Both balances must be found; a reply with only one is treated as an error so the two
        // boxes are never left out of step.
        if (nextWallet.length() == 0 || nextWithdrawable.length() == 0) {
            applyWalletSummaryError(StringDecoder._se_v1("").intern());
            return;
        }
        walletBalanceText = nextWallet;
        withdrawableBalanceText = nextWithdrawable;
        walletSummaryLoaded = true;
        // content is null before createView, and a reply arriving then only stores the values for
        // the next render.
        if (content != null) {
            render(content.getContext());
        }
    }

    private void applyWalletSummaryError(String msg) {
        // Before any successful load, failures show the placeholder in both boxes and rebuild
        // without a dialog; after one, old balances stay and a dialog appears only when the
        // message is non-empty.
        if (!walletSummaryLoaded) {
            String placeholder = StringDecoder._se_v1("").intern();
            walletBalanceText = placeholder;
            withdrawableBalanceText = placeholder;
            if (content != null) {
                render(content.getContext());
            }
            return;
        }
        if (msg != null && msg.length() > 0) {
            // GatUserMessage.forDisplay receives the raw message and a fallback string, and its
            // result is shown as the dialog body.
            String displayMsg = GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern());
            showModal(StringDecoder._se_v1("").intern(), displayMsg);
        }
    }

    private String moneyText(String value) {
        // Returns an empty string for null, blank or unparseable input, which firstNonEmpty then
        // skips in favour of the next candidate.
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        // A single leading prefix character of either accepted kind is dropped and the rest
        // trimmed again before parsing.
        if (trimmed.startsWith(StringDecoder._se_v1("").intern()) || trimmed.startsWith(StringDecoder._se_v1("").intern())) {
            trimmed = trimmed.substring(1).trim();
        }
        try {
            // Locale.US keeps the decimal separator a dot whatever the device locale; a parse
            // failure is caught and yields an empty string.
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), Double.parseDouble(trimmed.replace(StringDecoder._se_v1("").intern(), "")));
        } catch (Exception ignored) {
            return "";
        }
    }

    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        // Returns the first value that is neither null nor empty, checked in argument order.
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    private void openRecharge() {
        // Ignored while a check is pending, when this fragment's account is not the selected one,
        // or when there is no activity to show results in.
        if (rechargeAccessLoading || currentAccount != UserConfig.selectedAccount || getParentActivity() == null) {
            return;
        }
        long userId = getUserConfig().getClientUserId();
        if (userId <= 0) {
            return;
        }
        rechargeAccessLoading = true;
        // The reply and the timeout both capture this generation; any later start or cancel bumps
        // the counter and makes them no-ops.
        int generation = ++rechargeAccessGeneration;
        rechargeAccessTimeout = () -> {
            if (generation != rechargeAccessGeneration) {
                return;
            }
            // Cancelling first bumps the generation, so a reply that arrives after the timeout is
            // ignored.
            cancelRechargeAccessCheck();
            // Account and user are rechecked because either may have changed during the wait; no
            // dialog is shown for a switched account.
            if (currentAccount != UserConfig.selectedAccount || userId != getUserConfig().getClientUserId()) {
                return;
            }
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        };
        AndroidUtilities.runOnUIThread(rechargeAccessTimeout, RECHARGE_ACCESS_TIMEOUT_MS);

        String rechargeUsername = StringDecoder._se_v1("").intern();
        GatNativeChat.request(GatServiceActivity.this, rechargeUsername, null, (ok, msg, data) -> {
            if (generation != rechargeAccessGeneration) {
                return;
            }
            // Removes the pending timeout and clears the loading flag before any early return, so
            // a new tap is accepted afterwards.
            cancelRechargeAccessCheck();
            // The recharge screen opens only if the same account and user are still active, the
            // wallet tab is still shown and the activity is still attached.
            if (currentAccount != UserConfig.selectedAccount || userId != getUserConfig().getClientUserId() || selectedServiceTab != SERVICE_TAB_WALLET || getParentActivity() == null) {
                return;
            }
            if (!ok) {
                String displayMsg = GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), displayMsg);
                return;
            }
            presentFragment(new GatRechargeWithdrawActivity(true));
        });
    }

    private void cancelRechargeAccessCheck() {
        // Bumping the generation invalidates any captured reply or timeout even when the runnable
        // was already removed or has run.
        rechargeAccessGeneration++;
        rechargeAccessLoading = false;
        if (rechargeAccessTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(rechargeAccessTimeout);
            rechargeAccessTimeout = null;
        }
    }

    private ImageView addSlice(FrameLayout root, Context ctx, int resId, float x, float y, float w, float h, ImageView.ScaleType scaleType) {
        ImageView iv = cutImage(ctx, resId, scaleType);
        addView(root, iv, w, h, x, y);
        return iv;
    }

    private ImageView cutImage(Context ctx, int resId, ImageView.ScaleType scaleType) {
        ImageView iv = new ImageView(ctx);
        iv.setImageResource(resId);
        iv.setScaleType(scaleType);
        return iv;
    }

    private void addText(FrameLayout root, Context ctx, String s, float sp, int color, boolean bold, float x, float y, float w, float h, int gravity) {
        TextView tv = text(ctx, s, sp, color, bold);
        tv.setGravity(gravity);
        tv.setSingleLine();
        addTextView(root, tv, x, y, w, h);
    }

    private void addHitArea(float x, float y, float w, float h, View.OnClickListener listener) {
        // Hit areas are transparent clickable frames; being clickable, they also consume taps when
        // no listener is given.
        FrameLayout hitArea = new FrameLayout(content.getContext());
        hitArea.setClickable(true);
        if (listener != null) {
            hitArea.setOnClickListener(listener);
        }
        addView(content, hitArea, w, h, x, y);
    }

    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        // The size is applied as dp and scaled without the negative check, since a text size is
        // never a layout sentinel.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignPxUnclamped(sp));
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return tv;
    }

    private void handleBackPressed() {
        if (getParentLayout() != null) {
            // When this fragment is the only one in the stack, it is replaced by the main tabs on
            // tab 5 so back does not leave an empty stack.
            if (getParentLayout().getFragmentStack().size() <= 1) {
                presentFragment(new MainTabsActivity().setInitialTab(5), true);
            } else {
                finishFragment();
            }
            return;
        }
        if (getParentActivity() != null) {
            getParentActivity().finish();
        }
    }

    private void addTextView(FrameLayout root, TextView tv, float x, float y, float w, float h) {
        float height = safeTextHeightPx(tv, h);
        // Keeps the text centred on the original box: for 16 sp at scale 1, height becomes 69.6
        // pixels, so a 56-pixel box moves up by 6.8.
        addView(root, tv, w, height, x, y + (h - height) / 2f);
    }

    private float safeTextHeightPx(TextView tv, float h) {
        // Text size in device pixels divided by density gives dp, by scaleFactor gives design dp,
        // times 3 gives design pixels, and times 1.45 leaves line room; the floor of 0.1 avoids
        // dividing by zero.
        float nativeMinHeight = tv.getTextSize() / AndroidUtilities.density / Math.max(0.1f, scaleFactor) * 3f * 1.45f;
        return Math.max(h, nativeMinHeight);
    }

    private void addView(FrameLayout root, View view, float w, float h, float x, float y) {
        // All four values are design pixels: divided by three to dp, then scaled; with scale
        // 1.097, x 260 becomes about 95 dp.
        root.addView(view, LayoutHelper.createFrame(scaleDesignPx(pxToDp(w)), scaleDesignPx(pxToDp(h)), Gravity.LEFT | Gravity.TOP, scaleDesignPx(pxToDp(x)), scaleDesignPx(pxToDp(y)), 0, 0));
    }

    private int px(int designPx) {
        return AndroidUtilities.dp(scaleDesignPx(designPx));
    }

    private float pxToDp(float designPx) {
        return designPx / 3f;
    }

    private float scaleDesignPx(float px) {
        // Negative values pass through unscaled, so a negative sentinel size keeps its meaning
        // instead of being multiplied.
        return px < 0 ? px : px * scaleFactor;
    }

    private float scaleDesignPxUnclamped(float px) {
        return px * scaleFactor;
    }

    private void showModal(String title, String message) {
        // Reply callbacks can arrive after the fragment is detached, so without an activity the
        // dialog is skipped rather than built.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }
}
