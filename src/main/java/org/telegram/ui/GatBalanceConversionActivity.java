/*
 * Runs a full-screen page that moves money between a wallet balance and a platform balance, using
 * one of two transfer types, and draws everything from scaled design-pixel rectangles. A transfer
 * first passes a payment-password dialog. Its payload is then committed to the account's main
 * settings as a per-user pending record, and only after that is it sent through
 * GatProtocolRepository. Later status queries settle that record by removing it, or mark it for a
 * retry. Every asynchronous callback captures pageEpoch and is dropped once pause, destroy or an
 * account switch makes isCurrentPage false. A non-null qaSummary replaces the network summary and
 * blocks transfers.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

public class GatBalanceConversionActivity extends BaseFragment {
    /**
     * Reference screen width; scaleFactor is the real width divided by this, so a 411 dp wide
     * screen gives about 1.096.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Scrollable content height in design dp, scaled through scaleSize when the content frame is
     * added.
     */
    private static final float CONTENT_HEIGHT_DP = 812f;

    /**
     * Single repository instance used for submitting transfers, querying transfer status and
     * loading both wallet summaries.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1f;
    private FrameLayout content;
    private TextView walletBalanceView;
    private TextView platformAvailableView;
    private EditText amountInput;
    /**
     * Fixed on the first createView, so a later change of client user makes isCurrentPage false
     * instead of silently switching records.
     */
    private long ownerUserId;
    /**
     * Bumped in onPause, onFragmentDestroy and on the inactive-to-active step of onResume;
     * callbacks compare their captured copy against it.
     */
    private int pageEpoch;
    private boolean pageActive;
    private boolean submitting;
    private boolean summaryLoaded;
    private boolean summaryLoading;
    /**
     * Set only when finishPendingTransfer grants a retry of the stored payload; cleared before
     * each request and on pause, so a retry permission is consumed once.
     */
    private boolean retryOriginalAllowed;
    /**
     * Set when a settings commit fails and never reset in this class, so all later transfers and
     * status queries stay blocked for this instance.
     */
    private boolean storageFailed;
    /**
     * Null means unknown; checkPlatformAvailable refuses the checked transfer type until a
     * platform summary supplies a value.
     */
    private BigDecimal platformAvailableAmount;
    /**
     * When non-null, used in place of network summaries, and startTransfer only shows a modal.
     */
    private JSONObject qaSummary;

    private static final String BALANCE_LOADING_TEXT = "";

    private static final String BALANCE_ERROR_TEXT = "";
    private String walletBalanceText = StringDecoder._se_v1("").intern();
    /**
     * Starts with the same text as the wallet balance until a summary replaces it.
     */
    private String platformAvailableText = walletBalanceText;

    @Override
    public View createView(Context context) {
        // Captured once so that isCurrentPage can detect that the account's client user changed
        // under this page.
        if (ownerUserId == 0) {
            ownerUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        }
        // The page draws its own header and back area, so the stock action bar is left out of the
        // container.
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        root.setBackgroundColor(0xFFBDE4FC);
        root.setPadding(0, AndroidUtilities.statusBarHeight, 0, 0);
        // Top padding becomes the largest of the status bar height, the system window inset and,
        // on API 28+, the display-cutout safe inset.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = Math.max(AndroidUtilities.statusBarHeight, insets.getSystemWindowInsetTop());
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
            }
            view.setPadding(0, top, 0, 0);
            return insets;
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1));
        content = new FrameLayout(context);
        // The content frame gets a fixed height of 812 times scaleFactor dp, and the scroll view
        // scrolls it when the screen is shorter.
        scrollView.addView(content, LayoutHelper.createScroll(-1, scaleSize(CONTENT_HEIGHT_DP), Gravity.TOP));

        buildPage(context);
        // createView itself never loads a summary, so the QA summary is applied here to fill the
        // balances right after layout.
        if (qaSummary != null) {
            applyWalletSummary(qaSummary, true);
        }
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        pageActive = false;
        // The epoch bump makes any in-flight callback ignore its reply after destroy.
        pageEpoch++;
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        pageActive = false;
        pageEpoch++;
        // In-flight callbacks are now stale and will return early without clearing these flags, so
        // they are reset here to let requests start again after resume.
        submitting = false;
        retryOriginalAllowed = false;
        summaryLoading = false;
        super.onPause();
    }

    /**
     * Returns this for chaining; a non-null value switches the page into its QA mode.
     */
    public GatBalanceConversionActivity setSummaryForQa(JSONObject value) {
        qaSummary = value;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The epoch only advances on the step from inactive to active, so repeated resumes do not
        // invalidate callbacks captured while active.
        if (!pageActive) {
            pageActive = true;
            pageEpoch++;
        }
        // Requests are skipped before the view exists; the quiet status check (false) shows no
        // modal when the status stays unresolved.
        if (fragmentView != null) {
            loadWalletSummary();
            resolvePendingTransfer(false);
        }
    }

    private void buildPage(Context context) {
        // All coordinates are in 3x source pixels of a 1125-wide design, converted by sourceSize;
        // at scale 1 the 1125x168 header becomes 375x56.
        addSlice(context, R.drawable.im_balance_conversion_background, 0f, 168f, 1125f, 2268f, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_header, 0f, 0f, 1125f, 168f, ImageView.ScaleType.FIT_XY);
        TextView title = text(context, StringDecoder._se_v1("").intern(), 16f, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(scaledDp(2), 0f, scaledDp(1), 0x99000000);
        addSourceRect(content, title, 350f, 38f, 425f, 86f);
        addSlice(context, R.drawable.im_balance_conversion_back, 51f, 50f, 46f, 62f, ImageView.ScaleType.FIT_CENTER);
        View back = new View(context);
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());
        // Invisible clickable view covering the whole left corner of the header, larger than the
        // back icon, used as the back hit area.
        addSourceRect(content, back, 0f, 0f, 160f, 168f);

        addSlice(context, R.drawable.im_balance_conversion_panel, 77f, 299f, 970f, 941f, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_refresh, 513f, 334f, 98f, 80f, ImageView.ScaleType.FIT_CENTER);
        View refresh = new View(context);
        refresh.setClickable(true);
        // Refresh reloads both balances and re-queries any stored transfer with refreshOnUnknown
        // true, so an unresolved status produces a modal.
        refresh.setOnClickListener(view -> {
            loadWalletSummary();
            resolvePendingTransfer(true);
        });
        addSourceRect(content, refresh, 496f, 308f, 132f, 132f);

        addSlice(context, R.drawable.im_balance_conversion_wallet_logo, 262f, 486f, 95f, 95f, ImageView.ScaleType.FIT_CENTER);
        addSlice(context, R.drawable.im_balance_conversion_platform_logo, 756f, 487f, 95f, 94f, ImageView.ScaleType.FIT_CENTER);
        addSlice(context, R.drawable.im_balance_conversion_wallet_balance_bg, 122f, 632f, 375f, 97f, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_available_bg, 587f, 633f, 423f, 96f, ImageView.ScaleType.FIT_XY);

        TextView walletLabel = text(context, StringDecoder._se_v1("").intern(), 12.6f, 0xFF464646, false);
        String labelFontFamily = StringDecoder._se_v1("").intern();
        walletLabel.setTypeface(Typeface.create(labelFontFamily, Typeface.NORMAL));
        walletLabel.setSingleLine(true);
        walletLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceRect(content, walletLabel, 148f, 646f, 155f, 66f);
        walletBalanceView = text(context, walletBalanceText, 12f, Color.BLACK, true);
        walletBalanceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        walletBalanceView.setSingleLine(true);
        addSourceRect(content, walletBalanceView, 321f, 646f, 158f, 66f);
        TextView availableLabel = text(context, StringDecoder._se_v1("").intern(), 12.6f, 0xFF464646, false);
        availableLabel.setTypeface(Typeface.create(labelFontFamily, Typeface.NORMAL));
        availableLabel.setSingleLine(true);
        availableLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceRect(content, availableLabel, 609f, 646f, 196f, 66f);
        platformAvailableView = text(context, platformAvailableText, 12f, Color.BLACK, true);
        platformAvailableView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        platformAvailableView.setSingleLine(true);
        addSourceRect(content, platformAvailableView, 817f, 646f, 171f, 66f);

        addSlice(context, R.drawable.im_balance_conversion_input_bg, 374f, 885f, 381f, 92f, ImageView.ScaleType.FIT_XY);
        amountInput = new EditText(context);
        amountInput.setSingleLine(true);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // At most 12 characters; the decimal-number input type still allows values that
        // normalizedAmount later rejects, such as three decimals.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(16f));
        amountInput.setTextColor(Color.BLACK);
        amountInput.setHintTextColor(0xFF818181);
        amountInput.setHint(StringDecoder._se_v1("").intern());
        amountInput.setGravity(Gravity.CENTER);
        amountInput.setIncludeFontPadding(false);
        amountInput.setPadding(0, 0, 0, 0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        addSourceRect(content, amountInput, 385f, 889f, 360f, 84f);

        addSlice(context, R.drawable.im_balance_conversion_to_wallet_bg, 226f, 1049f, 218f, 89f, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_to_platform_bg, 667f, 1049f, 232f, 89f, ImageView.ScaleType.FIT_XY);
        // Each button passes its own fixed transfer-type string to startTransfer.
        addActionButton(context, StringDecoder._se_v1("").intern(), 227, 1050, 217, 80, StringDecoder._se_v1("").intern());
        addActionButton(context, StringDecoder._se_v1("").intern(), 668, 1050, 230, 80, StringDecoder._se_v1("").intern());
        // Writes the current texts into the new views, so a rebuilt page shows the balances
        // already known.
        updateBalanceViews();
    }

    /**
     * Builds a clickable frame at a source rectangle with a centred white bold label; clicks start
     * a transfer of the given type.
     */
    private void addActionButton(Context context, String label, int x, int y, int width, int height, String transferType) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(view -> startTransfer(transferType));
        addSourceRect(content, button, x, y, width, height);
        TextView actionText = text(context, label, 13.2f, Color.WHITE, true);
        actionText.setGravity(Gravity.CENTER);
        button.addView(actionText, LayoutHelper.createFrame(-1, -1));
    }

    private ImageView addSlice(Context context, int drawableRes, float x, float y, float width, float height, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, drawableRes, scaleType);
        addSourceRect(content, view, x, y, width, height);
        return view;
    }

    private ImageView cutImage(Context context, int drawableRes, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        view.setScaleType(scaleType);
        return view;
    }

    /**
     * All four values go through sourceSize; at scale 1, x 148 becomes round(49.33) = 49, then
     * LayoutHelper.createFrame places the child top-left.
     */
    private void addSourceRect(FrameLayout parent, View child, float x, float y, float width, float height) {
        parent.addView(child, LayoutHelper.createFrame(sourceSize(width), sourceSize(height), Gravity.TOP | Gravity.LEFT, sourceSize(x), sourceSize(y), 0, 0));
    }

    /**
     * Text size is multiplied by scaleFactor, so 16 becomes about 17.5 on a 1.096 screen; bold
     * uses the app's bold typeface.
     */
    private TextView text(Context context, String value, float sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private SharedPreferences transferPreferences() {
        return MessagesController.getMainSettings(currentAccount);
    }

    /**
     * A fixed prefix joined with ownerUserId, so each user of the account keeps a separate pending
     * record.
     */
    private String pendingPreferenceKey() {
        return StringDecoder._se_v1("").intern() + ownerUserId;
    }

    /**
     * True only while this page is active, unfinished, in the given epoch, owned by a set user,
     * and that user is still the client of the selected account.
     */
    private boolean isCurrentPage(int epoch) {
        return pageActive && !isFinished && pageEpoch == epoch && ownerUserId > 0
                && UserConfig.selectedAccount == currentAccount
                && UserConfig.getInstance(currentAccount).getClientUserId() == ownerUserId;
    }

    /**
     * Returns null when no record is stored. An unparseable record comes back as an empty object,
     * so it still blocks new transfers, and resolvePendingTransfer then reports it because its
     * request id is empty.
     */
    private JSONObject pendingTransfer() {
        String stored = transferPreferences().getString(pendingPreferenceKey(), "");
        if (stored.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Matches the request id of a payload against the stored record; an empty id never matches.
     * Callbacks use this to ignore replies for a record that was removed or replaced.
     */
    private boolean isPending(JSONObject payload) {
        JSONObject current = pendingTransfer();
        if (current == null) {
            return false;
        }
        String requestIdKey = StringDecoder._se_v1("").intern();
        return !payload.optString(requestIdKey).isEmpty()
                && payload.optString(requestIdKey).equals(current.optString(requestIdKey));
    }

    private void updateScaleFactor() {
        float density = AndroidUtilities.density;
        float widthDp = AndroidUtilities.displaySize.x / density;
        // A non-positive measured width falls back to the design width, giving a factor of 1.
        float width = widthDp <= 0f ? DESIGN_WIDTH_DP : widthDp;
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private int scaleSize(float value) {
        return Math.round(value * scaleFactor);
    }

    /**
     * Scales first and then converts to pixels; 2 at scale 1.096 rounds to 2 before dp conversion.
     */
    private int scaledDp(int value) {
        return AndroidUtilities.dp(scaleSize(value));
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    // Layout coordinates are given in 3x design pixels.
    private int sourceSize(float value) {
        // Dividing by 3 maps the 1125 source width to 375; at scale 1.096 the 168 header height
        // becomes round(61.38) = 61.
        return Math.round((value / 3f) * scaleFactor);
    }

    private void startTransfer(String transferType) {
        String title = StringDecoder._se_v1("").intern();
        // In QA mode nothing is sent; only a modal is shown.
        if (qaSummary != null) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        // Ignored while a submit or status query is in flight, or from a stale page.
        if (!isCurrentPage(pageEpoch) || submitting) {
            return;
        }
        if (storageFailed) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject pending = pendingTransfer();
        // An unsettled stored record blocks new transfers; the click re-queries its status
        // instead, with a modal if it stays unknown.
        if (pending != null && !retryOriginalAllowed) {
            resolvePendingTransfer(true);
            return;
        }
        // With retry permission the stored type and amount replace the clicked button's type and
        // the typed amount, so the retry resends exactly the original request.
        if (pending != null) {
            transferType = pending.optString(StringDecoder._se_v1("").intern());
        }
        final String finalTransferType = transferType;
        // A typed amount goes through normalizedAmount, and an empty result means it was invalid
        // or not positive; a retried amount is taken from the record as stored.
        String amount = pending == null ? normalizedAmount(amountInput != null && amountInput.getText() != null ? amountInput.getText().toString().trim() : "") : pending.optString(StringDecoder._se_v1("").intern());
        if (amount.isEmpty()) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        // Refuses before the password dialog, so the user is not asked for a password for an
        // over-limit transfer.
        if (!checkPlatformAvailable(transferType, amount)) {
            return;
        }
        AndroidUtilities.hideKeyboard(amountInput);
        // The captured epoch lets a password entered after a pause or account switch be dropped
        // instead of submitted.
        int epoch = pageEpoch;
        // Falls back to the input's context when the fragment has no parent activity.
        GatPaymentPasswordDialog dialog = new GatPaymentPasswordDialog(getParentActivity() != null ? getParentActivity() : amountInput.getContext(), password -> {
            if (isCurrentPage(epoch)) {
                submitTransfer(finalTransferType, amount, password);
            }
        }, null);
        showDialog(dialog);
    }

    private void showModal(String title, String message) {
        // Without a parent activity no dialog can be shown, so the message is silently skipped.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private void showPasswordSetupPrompt(String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(firstNonEmpty(message, StringDecoder._se_v1("").intern()));
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        // The positive button opens the wallet encryption page so the user can set a payment
        // password.
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> presentFragment(new GatWalletEncryptActivity()));
        showDialog(builder.create());
    }

    private String normalizedAmount(String value) {
        try {
            // Scale 2 with UNNECESSARY throws when there are more than two decimals, so "1.234"
            // yields "" while "5" becomes "5.00".
            BigDecimal amount = new BigDecimal(value).setScale(2, RoundingMode.UNNECESSARY);
            // Compares in hundredths: "0.00" gives 0 and "-1" gives -100, both rejected; an amount
            // too large for a long throws and also yields "".
            return amount.movePointRight(2).longValueExact() > 0 ? amount.toPlainString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean checkPlatformAvailable(String transferType, String amount) {
        // Only one transfer type is checked against the platform amount; the other always passes.
        if (!StringDecoder._se_v1("").intern().equals(transferType)) {
            return true;
        }
        String title = StringDecoder._se_v1("").intern();
        // Refuses while either summary stage is loading, since the available amount may be about
        // to change.
        if (summaryLoading) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        if (platformAvailableAmount == null) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        if (platformAvailableAmount.signum() == 0) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        // Exact decimal comparison: with 10.00 available, 10.01 is refused and 10.00 is allowed.
        if (new BigDecimal(amount).compareTo(platformAvailableAmount) > 0) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        return true;
    }

    private void submitTransfer(String transferType, String amount, String password) {
        String requestIdPrefix = StringDecoder._se_v1("").intern();
        // State is checked again because the password dialog may return long after startTransfer
        // ran.
        if (!isCurrentPage(pageEpoch) || submitting || storageFailed) {
            return;
        }
        JSONObject pending = pendingTransfer();
        String amountKey = StringDecoder._se_v1("").intern();
        String typeKey = StringDecoder._se_v1("").intern();
        // A stored record may only be resent when retry permission is held and the type and amount
        // match it exactly; otherwise its status is queried instead.
        if (pending != null && (!retryOriginalAllowed
                || !transferType.equals(pending.optString(typeKey))
                || !amount.equals(pending.optString(amountKey))))
        {
            resolvePendingTransfer(true);
            return;
        }
        if (!checkPlatformAvailable(transferType, amount)) {
            return;
        }
        String requestIdKey = StringDecoder._se_v1("").intern();
        final JSONObject payload;
        // A new record gets a fresh random UUID behind a fixed prefix as its request id; if
        // building the JSON fails, nothing is stored or sent.
        if (pending == null) {
            payload = new JSONObject();
            try {
                payload.put(requestIdKey, requestIdPrefix + UUID.randomUUID());
                payload.put(amountKey, amount);
                payload.put(typeKey, transferType);
            } catch (Exception ignored) {
                return;
            }
        } else {
            // A retry reuses the stored payload, so the server sees the same request id again.
            payload = pending;
        }
        // The record is committed synchronously before the network call; if the commit fails, no
        // request is sent and storageFailed blocks all later attempts.
        if (!transferPreferences().edit().putString(pendingPreferenceKey(), payload.toString()).commit()) {
            storageFailed = true;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }

        int epoch = pageEpoch;
        // Retry permission is consumed here, and submitting blocks other actions until the
        // callback runs.
        retryOriginalAllowed = false;
        submitting = true;
        protocolRepository.submitServiceBalanceTransfer(currentAccount, payload.optString(requestIdKey),
                transferType, amount, password, (success, message, status) -> {
                    // Replies for a stale page or for a record no longer stored are dropped.
                    if (!isCurrentPage(epoch) || !isPending(payload)) {
                        return;
                    }
                    submitting = false;
                    if (success) {
                        // A successful reply ends here only when finishPendingTransfer settles the
                        // record; otherwise the message handling below still runs.
                        if (finishPendingTransfer(payload, status, true)) {
                            return;
                        }
                    }
                    // Messages that contain both fixed fragments lead to the password setup prompt
                    // instead of an error modal.
                    if (requiresPasswordSetup(message)) {
                        showPasswordSetupPrompt(message);
                    } else {
                        String title = StringDecoder._se_v1("").intern();
                        if (!success && StringDecoder._se_v1("").intern().equals(message)) {
                            showModal(title, StringDecoder._se_v1("").intern());
                        } else if (!success && StringDecoder._se_v1("").intern().equals(message)) {
                            showModal(title, message);
                        } else {
                            showModal(title, firstNonEmpty(GatUserMessage.forDisplay(message,
                                    StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern());
                        }
                    }
                    // After any unsettled reply, the stored record is queried again quietly;
                    // submitting is already false, so the query can start.
                    resolvePendingTransfer(false);
                });
    }

    private void resolvePendingTransfer(boolean refreshOnUnknown) {
        // No query runs in QA mode, on a stale page, while a request is in flight, or after a
        // storage failure.
        if (qaSummary != null || !isCurrentPage(pageEpoch) || submitting || storageFailed) {
            return;
        }
        JSONObject payload = pendingTransfer();
        if (payload == null) {
            return;
        }
        String requestId = payload.optString(StringDecoder._se_v1("").intern());
        String amountKey = StringDecoder._se_v1("").intern();
        String typeKey = StringDecoder._se_v1("").intern();
        // The record must have a request id, an amount that normalizes, and one of the two known
        // types; otherwise a modal is shown and the record stays stored.
        if (requestId.isEmpty() || normalizedAmount(payload.optString(amountKey)).isEmpty()
                || (!StringDecoder._se_v1("").intern().equals(payload.optString(typeKey)))
                && !StringDecoder._se_v1("").intern().equals(payload.optString(typeKey)))
        {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // Puts the stored amount back into the input so the user sees which transfer is pending.
        if (amountInput != null) {
            amountInput.setText(payload.optString(amountKey));
        }
        int epoch = pageEpoch;
        retryOriginalAllowed = false;
        // Marks a request in flight so no transfer can start while the status query runs.
        submitting = true;
        protocolRepository.getServiceBalanceTransferStatus(currentAccount, requestId, (success, message, status) -> {
            if (!isCurrentPage(epoch) || !isPending(payload)) {
                return;
            }
            submitting = false;
            if (success && finishPendingTransfer(payload, status, refreshOnUnknown)) {
                return;
            }
            // Only an explicit refresh or click reports an unresolved status; the quiet check on
            // resume stays silent.
            if (refreshOnUnknown) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        });
    }

    // Returns true when the server status settles the stored pending transfer.
    private boolean finishPendingTransfer(JSONObject payload, JSONObject status, boolean refreshOnUnknown) {
        // Requires a reply object, a still-stored payload, and a first boolean flag set in the
        // reply.
        if (status == null || !isPending(payload) || !status.optBoolean(StringDecoder._se_v1("").intern())) {
            return false;
        }
        String requestIdKey = StringDecoder._se_v1("").intern();
        // The reply must echo this record's request id and carry a non-empty value in a second
        // field.
        if (!payload.optString(requestIdKey).equals(status.optString(requestIdKey))
                || status.optString(StringDecoder._se_v1("").intern()).isEmpty()) {
            return false;
        }
        String transferStatus = status.optString(StringDecoder._se_v1("").intern()).trim().toLowerCase(Locale.US);
        // The status is trimmed and lower-cased under Locale.US, then matched against two fixed
        // success values.
        boolean success = StringDecoder._se_v1("").intern().equals(transferStatus)
                || StringDecoder._se_v1("").intern().equals(transferStatus);
        boolean failed = status.optBoolean(StringDecoder._se_v1("").intern());
        // A second flag must be set, and a success status together with the failed flag is treated
        // as inconsistent and left unsettled.
        if (!status.optBoolean(StringDecoder._se_v1("").intern()) || (success && failed)) {
            return false;
        }
        String summaryKey = StringDecoder._se_v1("").intern();
        String title = StringDecoder._se_v1("").intern();
        if (status.optBoolean(StringDecoder._se_v1("").intern())) {
            String typeKey = StringDecoder._se_v1("").intern();
            // A final reply must match the stored type, and its amount after normalizing must
            // match the stored amount; "5" from the server matches a stored "5.00".
            if (!payload.optString(typeKey).equals(status.optString(typeKey))) {
                return false;
            }
            String amountKey = StringDecoder._se_v1("").intern();
            String statusAmount = normalizedAmount(status.optString(amountKey));
            if (!payload.optString(amountKey).equals(statusAmount)) {
                return false;
            }
            boolean knownFailure = StringDecoder._se_v1("").intern().equals(transferStatus)
                    || StringDecoder._se_v1("").intern().equals(transferStatus)
                    || StringDecoder._se_v1("").intern().equals(transferStatus)
                    || StringDecoder._se_v1("").intern().equals(transferStatus);
            // A non-success settles the record only when its status is one of four known failure
            // values and the failed flag is set.
            if (!success && (!knownFailure || !failed)) {
                return false;
            }
            String oldValue = transferPreferences().getString(pendingPreferenceKey(), "");
            // If removal fails to commit, the old value is written back, storageFailed is set, and
            // true is returned so the caller shows no further message.
            if (!transferPreferences().edit().remove(pendingPreferenceKey()).commit()) {
                transferPreferences().edit().putString(pendingPreferenceKey(), oldValue).commit();
                storageFailed = true;
                showModal(title, StringDecoder._se_v1("").intern());
                return true;
            }
            // The input is cleared only on success, so after a settled failure the amount stays
            // visible.
            if (success && amountInput != null) {
                amountInput.setText("");
            }
            // Uses the summary carried in the reply when a flag says so; otherwise both balances
            // are reloaded.
            if (status.optBoolean(summaryKey)) {
                applyWalletSummary(status, true);
            } else {
                loadWalletSummary();
            }
            showModal(title, success ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            return true;
        }
        // A specific status with the failed flag keeps the record stored but grants retry
        // permission, so the next transfer click resends the original payload.
        if (StringDecoder._se_v1("").intern().equals(transferStatus) && failed) {
            retryOriginalAllowed = true;
            if (status.optBoolean(summaryKey)) {
                applyWalletSummary(status, true);
            }
            if (refreshOnUnknown) {
                showModal(title, StringDecoder._se_v1("").intern());
            }
            return true;
        }
        // Any other status leaves the record unsettled and lets the caller decide what to show.
        return false;
    }

    private void loadWalletSummary() {
        // QA mode skips the network and reapplies the fixed summary.
        if (qaSummary != null) {
            applyWalletSummary(qaSummary, true);
            return;
        }
        // Only one summary chain runs at a time.
        if (summaryLoading || !isCurrentPage(pageEpoch)) {
            return;
        }
        int epoch = pageEpoch;
        summaryLoading = true;
        // Runs two stages: this reply updates only the wallet balance, and a second request then
        // fills the available amount.
        protocolRepository.getServiceWalletSummary(currentAccount, true, (success, message, status) -> {
            if (!isCurrentPage(epoch)) {
                return;
            }
            summaryLoading = false;
            if (!success || status == null) {
                String placeholderText = StringDecoder._se_v1("").intern();
                // Before the first successful load, the wallet shows the placeholder; after it,
                // the old balance stays and any server message is shown instead.
                if (!summaryLoaded) {
                    walletBalanceText = placeholderText;
                } else if (!TextUtils.isEmpty(message)) {
                    String displayMessage = GatUserMessage.forDisplay(message,
                            StringDecoder._se_v1("").intern());
                    showModal(StringDecoder._se_v1("").intern(), displayMessage);
                }
                // A failed first stage always clears the available amount, which blocks the
                // checked transfer type.
                platformAvailableText = placeholderText;
                platformAvailableAmount = null;
                updateBalanceViews();
                return;
            }
            applyWalletSummary(status, false);

            // Set again before the second request, so checkPlatformAvailable keeps refusing until
            // the whole chain ends.
            summaryLoading = true;
            protocolRepository.getServiceWalletSummary(currentAccount, false, (platformSuccess, platformMessage, platformStatus) -> {
                if (!isCurrentPage(epoch)) {
                    return;
                }
                summaryLoading = false;
                if (platformSuccess && platformStatus != null) {
                    applyWalletSummary(platformStatus, true);
                } else {
                    platformAvailableText = StringDecoder._se_v1("").intern();
                    platformAvailableAmount = null;
                    updateBalanceViews();
                }
            });
        });
    }

    private void applyWalletSummary(JSONObject status, boolean platformOnly) {
        // The balance is the first non-empty of two fields, formatted by moneyText; an unparseable
        // value becomes empty.
        String balance = moneyText(firstNonEmpty(status.optString(StringDecoder._se_v1("").intern(), ""),
                status.optString(StringDecoder._se_v1("").intern(), "")));
        String rawAvailable = status.optString(StringDecoder._se_v1("").intern(), "").trim();
        // The available amount is used only when its raw trimmed text matches a fixed pattern.
        String available = rawAvailable.matches(StringDecoder._se_v1("").intern())
                ? moneyText(rawAvailable) : "";
        JSONObject platform = status.optJSONObject(StringDecoder._se_v1("").intern());
        // A nested object can supply the balance from two more fields when the top-level fields
        // give none.
        if (platform != null) {
            balance = firstNonEmpty(balance,
                    moneyText(platform.optString(StringDecoder._se_v1("").intern(), "")),
                    moneyText(platform.optString(StringDecoder._se_v1("").intern(), "")));
        }
        String placeholderText = StringDecoder._se_v1("").intern();
        // An empty balance keeps the last good wallet text after the first load; the available
        // amount is cleared on the first load or in platformOnly mode.
        if (TextUtils.isEmpty(balance)) {
            if (!summaryLoaded) {
                walletBalanceText = placeholderText;
            }
            if (!summaryLoaded || platformOnly) {
                platformAvailableText = placeholderText;
                platformAvailableAmount = null;
                updateBalanceViews();
            }
            return;
        }
        walletBalanceText = balance;
        // Only platformOnly calls update the available amount; other calls leave it as it was.
        if (platformOnly) {
            BigDecimal parsedAvailable = null;
            // A flag that defaults to true when absent must hold, and the value is parsed from the
            // raw text rather than the formatted one, so limit checks use the exact server amount.
            if (status.optBoolean(StringDecoder._se_v1("").intern(), true) && !TextUtils.isEmpty(available)) {
                parsedAvailable = new BigDecimal(rawAvailable);
            }
            platformAvailableAmount = parsedAvailable;
            platformAvailableText = parsedAvailable == null ? placeholderText : available;
        }
        summaryLoaded = true;
        updateBalanceViews();
    }

    /**
     * Returns the first value that is neither null nor empty, or "" when there is none or the
     * array is null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void updateBalanceViews() {
        if (walletBalanceView != null) {
            walletBalanceView.setText(walletBalanceText);
            // Scale is reset before measuring so the width is measured at full size; a 200 px text
            // with a 150 px limit is squeezed to scaleX 0.75.
            walletBalanceView.setTextScaleX(1f);
            float walletWidth = walletBalanceView.getPaint().measureText(walletBalanceText);
            // The limit uses the same source width as the view's layout rectangle, 158 here and
            // 171 below.
            float walletLimit = AndroidUtilities.dp(sourceSize(158f));
            if (walletWidth > walletLimit) {
                walletBalanceView.setTextScaleX(walletLimit / walletWidth);
            }
        }
        if (platformAvailableView != null) {
            platformAvailableView.setText(platformAvailableText);
            platformAvailableView.setTextScaleX(1f);
            float availableWidth = platformAvailableView.getPaint().measureText(platformAvailableText);
            float availableLimit = AndroidUtilities.dp(sourceSize(171f));
            if (availableWidth > availableLimit) {
                platformAvailableView.setTextScaleX(availableLimit / availableWidth);
            }
        }
    }

    private String moneyText(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        // Strips three fixed substrings from the trimmed text before parsing it as a double.
        String normalized = trimmed
                .replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "");
        if (normalized.length() == 0) {
            return "";
        }
        try {
            // Formats with Locale.US so the decimal separator does not follow the device locale;
            // any parse failure yields "".
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), Double.parseDouble(normalized));
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean requiresPasswordSetup(String message) {
        // Both fixed fragments must appear in the message; a null or empty message never matches.
        return !TextUtils.isEmpty(message) && message.contains(StringDecoder._se_v1("").intern())
                && message.contains(StringDecoder._se_v1("").intern());
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}
