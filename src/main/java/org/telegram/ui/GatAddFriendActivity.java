/*
 * Builds a scaled add-friend page with three parts: a search field, a status line and a result
 * card that can send a friend request. Typing clears the card and schedules a delayed lookup
 * through GatProtocolRepository, while the keyboard search action looks up at once. Each lookup
 * carries a sequence number, so only the latest reply that still matches the field's text changes
 * state. renderResult rebuilds the card from currentResult and the searching and sendingRequest
 * flags. Positions come from 3x source pixels (sourceDp) or from a 375 dp design (scaleDp), both
 * multiplied by scaleFactor, which createView sets before any view is built.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAddFriendActivity extends BaseFragment {

    /**
     * Reference screen width in dp; scaleFactor is the real width divided by this, e.g. a 411 dp
     * wide screen gives about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 47;
    private static final int STATUS_OFFSET_DP = 38;
    /**
     * Divisor turning source-artwork pixel coordinates into design dp, e.g. 1125 px wide art
     * becomes 375 dp.
     */
    private static final float SOURCE_SCALE = 3.0f;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Stays 1 until updateScaleFactor runs, so every size computed before that would be unscaled.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;

    private EditText searchInput;
    private FrameLayout resultLayer;
    private TextView statusText;

    /**
     * Null means no card is shown; set from a search or friend-request reply and cleared whenever
     * the input changes.
     */
    private SearchUser currentResult;
    /**
     * True from the start of a lookup until an accepted reply arrives; while true the add button
     * is disabled.
     */
    private boolean searching;
    private boolean sendingRequest;
    /**
     * Incremented once per lookup; each reply compares its captured id against this to detect that
     * a newer lookup has started.
     */
    private int searchRequestSeq;
    /**
     * The pending delayed lookup, kept so a later edit or the search key can cancel it.
     */
    private Runnable searchRunnable;

    @Override
    public View createView(Context context) {
        // The action bar is not placed in the container; the page draws its own top bar and back
        // arrow from images.
        actionBar.setAddToContainer(false);
        // Must run before buildPage because every layout size reads scaleFactor.
        updateScaleFactor();

        FrameLayout outer = new FrameLayout(context);
        outer.setBackgroundColor(0xFFFFFFFF);
        content = new FrameLayout(context);
        outer.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        buildPage(context);
        fragmentView = outer;
        return fragmentView;
    }

    @Override
    public String toString() {
        // Returns a string from StringDecoder instead of the default object description.
        return StringDecoder._se_v1("").intern();
    }

    private void buildPage(Context context) {
        // Full-screen background: 1125x2436 source px becomes 375x812 design dp before scaling.
        addImagePx(content, context, R.drawable.im_chat_list_s3_005, 0, 0, 1125, 2436, ImageView.ScaleType.FIT_XY);
        addImagePx(content, context, R.drawable.im_chat_list_s3_006, 0, 0, 1125, 260, ImageView.ScaleType.FIT_XY);

        // Back arrow at source (60, 152); tapping it closes this fragment.
        ImageView back = addImagePx(content, context, R.drawable.im_chat_list_s3_003, 60, 152, 47, 61, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        addImagePx(content, context, R.drawable.im_chat_list_s3_004, 414, 143, 297, 88, ImageView.ScaleType.FIT_CENTER);

        FrameLayout searchBox = new FrameLayout(context);
        // addViewPx takes width, height, left, top in that order: a 790x83 box at left 165, top
        // 277, unlike addImagePx, which puts left and top first.
        addViewPx(content, searchBox, 790, 83, 165, 277);
        searchBox.addView(cutImage(context, R.drawable.im_chat_list_s3_002, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Search icon placed inside searchBox with offsets relative to the box, not to the page.
        searchBox.addView(cutImage(context, R.drawable.im_chat_list_s3_001, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(sourceDp(64), sourceDp(66), Gravity.LEFT | Gravity.TOP, sourceDp(17), sourceDp(6), 0, 0));

        searchInput = new EditText(context);
        // Text size in source px: 36 / 3 = 12 dp, then multiplied by scaleFactor.
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(36));
        searchInput.setTextColor(0xFF000000);
        searchInput.setHint(StringDecoder._se_v1("").intern());
        searchInput.setHintTextColor(0xFF858585);
        searchInput.setTypeface(Typeface.create(StringDecoder._se_v1("").intern(), Typeface.NORMAL));
        searchInput.setSingleLine(true);
        searchInput.setMinHeight(0);
        searchInput.setMinimumHeight(0);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // setPadding needs real pixels, so the scaled dp value goes through AndroidUtilities.dp.
        searchInput.setPadding(0, 0, AndroidUtilities.dp(sourceDp(8)), 0);
        searchInput.setBackgroundColor(0x00000000);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // AllCaps upper-cases typed letters and LengthFilter stops input at 32 characters;
        // currentInputUid also upper-cases, so the text sent and the text compared agree.
        searchInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(32)
        });
        searchBox.addView(searchInput, LayoutHelper.createFrame(sourceDp(620), sourceDp(54), Gravity.LEFT | Gravity.TOP, sourceDp(98), sourceDp(12), 0, 0));
        bindSearchInput(context);

        // Hidden until showStatus receives non-empty text; sits just below the search box at
        // source top 382.
        statusText = text(context, "", 14, 0xFF777777, false);
        statusText.setGravity(Gravity.CENTER);
        statusText.setVisibility(View.GONE);
        addViewPx(content, statusText, 790, 66, 165, 382);

        resultLayer = new FrameLayout(context);
        resultLayer.setVisibility(View.GONE);
        // The card is (int) 969 x 264 source px, which is 323 x 88 design dp at left 78, top 420;
        // it stays hidden until renderResult has a result.
        addViewPx(content, resultLayer, (int) (484.5f * 2), 132 * 2, 39 * 2, 210 * 2);
    }

    private void bindSearchInput(Context context) {
        // The keyboard search key skips the delay and also hides the keyboard; returning true
        // marks the action as handled.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearchNow(context);
                AndroidUtilities.hideKeyboard(searchInput);
                return true;
            }
            return false;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit restarts the delay, including changes made by the input filters.
                scheduleSearch(context);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // Debounces typing: the search runs only after input has been idle briefly.
    private void scheduleSearch(Context context) {
        // Cancelling the earlier run means only the last edit within the 420 ms window triggers a
        // lookup.
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        String uid = currentInputUid();
        // The old card and any request state are dropped at once, so a result for the previous
        // text is never shown next to the new text.
        currentResult = null;
        sendingRequest = false;
        renderResult(context);
        // Empty input hides the status line and starts no lookup.
        if (TextUtils.isEmpty(uid)) {
            showStatus("");
            return;
        }
        showStatus(StringDecoder._se_v1("").intern());
        searchRunnable = () -> runSearch(context, uid);
        // 420 ms of quiet typing before runSearch is called on the UI thread.
        AndroidUtilities.runOnUIThread(searchRunnable, 420L);
    }

    private void runSearchNow(Context context) {
        // Drops any delayed run so the same text is not looked up twice.
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        String uid = currentInputUid();
        // Unlike typing, an explicit search with empty input shows a message instead of hiding the
        // status line.
        if (TextUtils.isEmpty(uid)) {
            showStatus(StringDecoder._se_v1("").intern());
            return;
        }
        runSearch(context, uid);
    }

    private void runSearch(Context context, String uid) {
        // Pre-increment, so the first lookup gets id 1; the lambda keeps this value for comparison
        // when the reply arrives.
        final int requestId = ++searchRequestSeq;
        searching = true;
        showStatus(StringDecoder._se_v1("").intern());
        protocolRepository.searchUser(uid, (success, message, data) -> {
            // Ignore responses to outdated requests or for input that has since changed.
            if (requestId != searchRequestSeq || !uid.equals(currentInputUid())) {
                return;
            }
            searching = false;
            // A failed call or missing data hides the card and shows the server message through
            // GatUserMessage.forDisplay, or the fallback when the message is empty.
            if (!success || data == null) {
                currentResult = null;
                renderResult(context);
                String fallback = StringDecoder._se_v1("").intern();
                showStatus(TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
                return;
            }
            JSONObject user = data.optJSONObject(StringDecoder._se_v1("").intern());
            // A user object is required, and a boolean in data must be true; if that key is
            // absent, the default is whether a long field of the user is above zero, e.g. 5 counts
            // as found and 0 does not.
            if (user == null || !data.optBoolean(StringDecoder._se_v1("").intern(), user.optLong(StringDecoder._se_v1("").intern(), 0L) > 0L)) {
                currentResult = null;
                renderResult(context);
                String fallback = StringDecoder._se_v1("").intern();
                showStatus(TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
                return;
            }
            // Found: parse the user, draw the card and hide the status line.
            currentResult = SearchUser.from(user);
            renderResult(context);
            showStatus("");
        });
    }

    private void renderResult(Context context) {
        // Guards calls made before buildPage has created the card layer.
        if (resultLayer == null) {
            return;
        }
        // The card is rebuilt from scratch on every call, so views and click listeners from the
        // previous render are discarded.
        resultLayer.removeAllViews();
        if (currentResult == null) {
            resultLayer.setVisibility(View.GONE);
            return;
        }
        resultLayer.setVisibility(View.VISIBLE);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(0xFFF7FBFF);
        cardBackground.setStroke(px(1), 0xFF9BC5E8);
        cardBackground.setCornerRadius(px(8));
        resultLayer.setBackground(cardBackground);
        resultLayer.setPadding(0, 0, 0, 0);

        // The helper may return null; then a bundled drawable chosen by avatarForKey is used at
        // the same 54x54 slot.
        View avatarView = GatUserAvatarHelper.createUserAvatar(
                context,
                currentAccount,
                currentResult.targetUserId,
                currentResult.displayName(),
                px(27),
                px(18),
                true
        );
        if (avatarView == null) {
            addImage(resultLayer, context, avatarForKey(currentResult.avatarKey, currentResult.vip), 54, 54, 12, 17, ImageView.ScaleType.FIT_CENTER);
        } else {
            addView(resultLayer, avatarView, 54, 54, 12, 17);
        }

        // A second membership badge is drawn only when the identity badge reports a separate VIP
        // part.
        GatIdentityBadge membershipBadge = currentResult.badge().hasSeparateVip() ? currentResult.badge().membershipBadge("") : null;
        // Membership width is 0 without that badge, 42 when its name equals a specific
        // StringDecoder string, else 34.
        int membershipWidthDp = membershipBadge == null ? 0 : StringDecoder._se_v1("").intern().equals(membershipBadge.name) ? 42 : 34;
        // The main badge is capped at 82 dp alone, or at 118 minus the membership width when both
        // show, e.g. 118 - 34 = 84 or 118 - 42 = 76.
        int mainBadgeWidthDp = Math.min(currentResult.badgeWidthDp(), membershipBadge == null ? 82 : (118 - membershipWidthDp));
        int mainBadgeRightDp = currentResult.isDefaultUserBadge() ? 227 : 232;
        // Badges are right-aligned to edge 227 or 232, with a floor of 110. Example: a default
        // badge 60 wide without membership gives 227 - 60 = 167; on the 232 edge with an 84 wide
        // badge and membership 34 it gives 232 - 84 - 38 = 110.
        int mainBadgeLeftTopDp = Math.max(110, mainBadgeRightDp - mainBadgeWidthDp - (membershipBadge == null ? 0 : membershipWidthDp + 4));
        // The name starts at 78 and ends 4 dp before the badges, with a 28 dp minimum, e.g. left
        // 167 gives 85.
        int nameWidthDp = Math.max(28, mainBadgeLeftTopDp - 82);

        TextView nameView = text(context, currentResult.displayName(), 17, 0xFF000000, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(resultLayer, nameView, nameWidthDp, 24, 78, 17);

        TextView badgeView = text(context, currentResult.tagLabel(), 9, currentResult.badgeTextColor(), true);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setSingleLine(true);
        // Horizontal text scale comes from the badge, so long labels can be squeezed into the
        // fixed width.
        badgeView.setTextScaleX(currentResult.badgeTextScale());
        GradientDrawable badgeBackground = roundRect(currentResult.badgeColor(), 5);
        // A border is stroked only when the badge defines one; the membership badge below always
        // has one.
        if (currentResult.badgeHasBorderColor()) {
            badgeBackground.setStroke(px(1), currentResult.badgeBorderColor());
        }
        badgeView.setBackground(badgeBackground);
        addView(resultLayer, badgeView, mainBadgeWidthDp, 18, mainBadgeLeftTopDp, 20);

        if (membershipBadge != null) {
            TextView membershipView = text(context, membershipBadge.name, 9, membershipBadge.textColor, true);
            membershipView.setGravity(Gravity.CENTER);
            membershipView.setSingleLine(true);
            membershipView.setEllipsize(TextUtils.TruncateAt.END);
            GradientDrawable background = roundRect(membershipBadge.bgColor, 5);
            background.setStroke(px(1), membershipBadge.borderColor);
            membershipView.setBackground(background);
            // Placed 4 dp to the right of the main badge, matching the 4 dp included in the
            // left-edge calculation.
            addView(resultLayer, membershipView, membershipWidthDp, 18, mainBadgeLeftTopDp + mainBadgeWidthDp + 4, 20);
        }

        TextView uidView = text(context, currentResult.uidLine(), 13, 0xFF333333, false);
        uidView.setSingleLine(true);
        uidView.setEllipsize(TextUtils.TruncateAt.END);
        uidView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(resultLayer, uidView, 145, 20, 78, 45);

        // While a request is in flight, a fixed StringDecoder label replaces the action label.
        TextView actionText = text(context, sendingRequest ? StringDecoder._se_v1("").intern() : currentResult.actionLabel(), 14, 0xFFFFFFFF, true);
        actionText.setGravity(Gravity.CENTER);
        // The button works only if adding is allowed and no search or request is running;
        // otherwise it is grey and gets no click listener.
        boolean enabled = currentResult.canAdd && !sendingRequest && !searching;
        actionText.setBackground(roundRect(enabled ? 0xFF1EA0FF : 0xFFB9B9B9, 15));
        actionText.setClickable(enabled);
        actionText.setEnabled(enabled);
        if (enabled) {
            actionText.setOnClickListener(v -> sendFriendRequest(context));
        }
        addView(resultLayer, actionText, 72, 30, 238, 29);
    }

    private void sendFriendRequest(Context context) {
        // Rejects repeat taps and calls for a card that was cleared or became non-addable since it
        // was drawn.
        if (currentResult == null || !currentResult.canAdd || sendingRequest) {
            return;
        }
        // The flag is set and the card re-rendered before the network call, so the button shows
        // disabled at once.
        sendingRequest = true;
        renderResult(context);
        // Sends the target id, a fixed StringDecoder value and the uid currently typed in the
        // field.
        protocolRepository.sendFriendRequest(currentResult.targetUserId, StringDecoder._se_v1("").intern(), currentInputUid(), (success, message, data) -> {
            // Cleared on both success and failure, before re-rendering.
            sendingRequest = false;
            if (success) {
                // A target object in the reply replaces the card; without one, the existing card
                // is marked pending and non-addable locally.
                JSONObject target = data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern());
                if (target != null) {
                    currentResult = SearchUser.from(target);
                } else if (currentResult != null) {
                    currentResult.requestPending = true;
                    currentResult.canAdd = false;
                }
            }
            renderResult(context);
            // The toast shows the server message, or a success or failure fallback when it is
            // empty.
            Toast.makeText(context, GatUserMessage.forDisplay(message, success ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private String currentInputUid() {
        // Trimmed and upper-cased with Locale.US so the result does not depend on the device
        // locale; "" before the field exists.
        return searchInput == null ? "" : searchInput.getText().toString().trim().toUpperCase(Locale.US);
    }

    private void showStatus(String text) {
        if (statusText == null) {
            return;
        }
        // Null is shown as empty, and empty text hides the line instead of leaving a blank gap.
        statusText.setText(text == null ? "" : text);
        statusText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Font size in design dp times scaleFactor, e.g. 17 at 1.096 becomes about 18.6.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        return drawable;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * Coordinates here are design dp (375-wide design), not source pixels.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, int designWidth, int designHeight, int leftDp, int stageTopDp, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, designWidth, designHeight, leftDp, stageTopDp);
        return imageView;
    }

    /**
     * Takes left, top, width, height and reorders them into addViewPx's width, height, left, top.
     */
    private ImageView addImagePx(FrameLayout parent, Context context, int resId, int leftPx, int topPx, int widthPx, int heightPx, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addViewPx(parent, imageView, widthPx, heightPx, leftPx, topPx);
        return imageView;
    }

    private void addView(FrameLayout parent, View child, int designWidth, int designHeight, int leftDp, int stageTopDp) {
        // Design dp are scaled and rounded; LayoutHelper.createFrame converts them to pixels.
        parent.addView(child, LayoutHelper.createFrame(scaleDp(designWidth), scaleDp(designHeight), Gravity.LEFT | Gravity.TOP, scaleDp(leftDp), scaleDp(stageTopDp), 0, 0));
    }

    private void addViewPx(FrameLayout parent, View child, int designWidthPx, int designHeightPx, int leftPx, int topPx) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(designWidthPx), sourceDp(designHeightPx), Gravity.LEFT | Gravity.TOP, sourceDp(leftPx), sourceDp(topPx), 0, 0));
    }

    private void updateScaleFactor() {
        // Screen width in pixels divided by density gives width in dp.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A non-positive width falls back to the design width, giving a factor of exactly 1.
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private int scaleDp(int value) {
        // Negative values are returned unscaled, so negative special sizes pass through as they
        // are.
        if (value < 0) {
            return value;
        }
        // Rounded to whole dp, e.g. 54 at factor 1.096 gives 59.18, which becomes 59.
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    // Converts a pixel value from the 3x source artwork to scaled dp.
    private float sourceDp(float sourcePx) {
        // Example: top 277 px gives 92.33 dp, then about 101.2 dp at factor 1.096; the result
        // stays a float.
        return (sourcePx / SOURCE_SCALE) * scaleFactor;
    }

    private int px(int dp) {
        // Design dp to scaled dp to real pixels, for APIs such as strokes and corner radii that
        // take pixels.
        return AndroidUtilities.dp(scaleDp(dp));
    }

    private int avatarForKey(String key, boolean vip) {
        // The key is trimmed and lower-cased so case and spacing do not matter; null counts as
        // empty.
        String safeKey = key == null ? "" : key.trim().toLowerCase(Locale.US);
        // Any of three specific keys selects the second avatar; every other key, including empty,
        // selects the first.
        if (TextUtils.equals(StringDecoder._se_v1("").intern(), safeKey)
                || TextUtils.equals(StringDecoder._se_v1("").intern(), safeKey)
                || TextUtils.equals(StringDecoder._se_v1("").intern(), safeKey)) {
            return R.drawable.im_friends_avatar_2;
        }
        return R.drawable.im_friends_avatar_1;
    }

    /**
     * One searched user parsed from a JSON object; its fields stay mutable because
     * sendFriendRequest flips requestPending and canAdd when the reply has no target object.
     */
    private static class SearchUser {
        long targetUserId;
        String nickname;
        String remarkName;
        String displayUid;
        String avatarKey;
        String vipLevel;
        String tag;
        /**
         * Default badge, so a SearchUser has one even before from() parses the JSON.
         */
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
        String statusText;
        boolean vip;
        boolean requestPending;
        boolean alreadyFriend;
        boolean self;
        boolean blacklisted;
        boolean canAdd;

        static SearchUser from(JSONObject data) {
            SearchUser item = new SearchUser();
            // The id is read from one key, falling back to a second key, then to 0.
            item.targetUserId = data.optLong(StringDecoder._se_v1("").intern(), data.optLong(StringDecoder._se_v1("").intern(), 0));
            item.nickname = firstNonEmpty(data.optString(StringDecoder._se_v1("").intern(), ""), StringDecoder._se_v1("").intern());
            item.remarkName = data.optString(StringDecoder._se_v1("").intern(), "");
            // GatDisplayUid.value chooses the shown uid from three candidate fields of the same
            // object.
            item.displayUid = GatDisplayUid.value(
                    data.optString(StringDecoder._se_v1("").intern(), ""),
                    data.optString(StringDecoder._se_v1("").intern(), ""),
                    data.optString(StringDecoder._se_v1("").intern(), "")
            );
            item.avatarKey = data.optString(StringDecoder._se_v1("").intern(), "");
            item.vipLevel = data.optString(StringDecoder._se_v1("").intern(), "");
            // An empty tag falls back to vipLevel.
            item.tag = firstNonEmpty(data.optString(StringDecoder._se_v1("").intern(), ""), item.vipLevel);
            item.identityBadge = GatIdentityBadge.fromJson(data);
            item.statusText = data.optString(StringDecoder._se_v1("").intern(), "");
            // VIP by default when vipLevel is non-empty and not equal, ignoring case, to a
            // specific StringDecoder string; an explicit boolean in the JSON overrides this.
            boolean vipDefault = !TextUtils.isEmpty(item.vipLevel) && !StringDecoder._se_v1("").intern().equalsIgnoreCase(item.vipLevel);
            item.vip = data.optBoolean(StringDecoder._se_v1("").intern(), vipDefault);
            item.requestPending = data.optBoolean(StringDecoder._se_v1("").intern(), false);
            item.alreadyFriend = data.optBoolean(StringDecoder._se_v1("").intern(), false);
            item.self = data.optBoolean(StringDecoder._se_v1("").intern(), false);
            item.blacklisted = data.optBoolean(StringDecoder._se_v1("").intern(), false);
            // Adding is allowed by default only when none of the four blocking flags is set; an
            // explicit boolean in the JSON overrides this either way.
            boolean defaultCanAdd = !item.requestPending && !item.alreadyFriend && !item.self && !item.blacklisted;
            item.canAdd = data.optBoolean(StringDecoder._se_v1("").intern(), defaultCanAdd);
            return item;
        }

        private GatIdentityBadge badge() {
            // Null-safe access, so every badge getter below falls back to the default user badge.
            return identityBadge == null ? GatIdentityBadge.user() : identityBadge;
        }

        boolean isDefaultUserBadge() {
            return badge().isDefaultUser();
        }

        String tagLabel() {
            return badge().name;
        }

        int badgeColor() {
            return badge().bgColor;
        }

        int badgeTextColor() {
            return badge().textColor;
        }

        int badgeBorderColor() {
            return badge().borderColor;
        }

        boolean badgeHasBorderColor() {
            return badge().hasBorderColor;
        }

        int badgeWidthDp() {
            // Passes 82, the same cap renderResult uses when there is no membership badge.
            return badge().widthDp(82);
        }

        float badgeTextScale() {
            return badge().textScaleX();
        }

        String displayName() {
            // A remark name wins over the nickname; if both are empty, a StringDecoder default is
            // used.
            return firstNonEmpty(remarkName, nickname, StringDecoder._se_v1("").intern());
        }

        String uidLine() {
            // The status part is the server's text if present, else one derived from the flags;
            // when both are empty the separator is left out as well.
            String uid = firstNonEmpty(displayUid, StringDecoder._se_v1("").intern());
            String statusText = firstNonEmpty(this.statusText, fallbackStatusText());
            return StringDecoder._se_v1("").intern() + uid + (TextUtils.isEmpty(statusText) ? "" : StringDecoder._se_v1("").intern() + statusText);
        }

        String actionLabel() {
            // Checks run in priority order, e.g. a user who is both self and alreadyFriend gets
            // the self label.
            if (blacklisted) {
                return StringDecoder._se_v1("").intern();
            }
            if (self) {
                return StringDecoder._se_v1("").intern();
            }
            if (alreadyFriend) {
                return StringDecoder._se_v1("").intern();
            }
            if (requestPending) {
                return StringDecoder._se_v1("").intern();
            }
            if (!canAdd) {
                return StringDecoder._se_v1("").intern();
            }
            return StringDecoder._se_v1("").intern();
        }

        private String fallbackStatusText() {
            // Same priority order as actionLabel, but returns "" when no flag is set, so uidLine
            // then adds no status.
            if (blacklisted) {
                return StringDecoder._se_v1("").intern();
            }
            if (self) {
                return StringDecoder._se_v1("").intern();
            }
            if (alreadyFriend) {
                return StringDecoder._se_v1("").intern();
            }
            if (requestPending) {
                return StringDecoder._se_v1("").intern();
            }
            return "";
        }

        // Returns the first trimmed value that is neither empty nor the placeholder value, else "".
        private static String firstNonEmpty(String... values) {
            // Order of arguments is priority; null entries count as empty and are skipped.
            for (String value : values) {
                if (!TextUtils.isEmpty(value) && !StringDecoder._se_v1("").intern().equalsIgnoreCase(value.trim())) {
                    return value.trim();
                }
            }
            return "";
        }
    }
}
