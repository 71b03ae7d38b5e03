/*
 * A paged member-management screen for one group. It fetches members from a backend 20 at a time,
 * lets the user select up to 200 of them, and sends requests to create members, mark the selected
 * ones online or offline, or remove them. Loads and mutations go through request, which wraps
 * protocolRepository.invokeBizRaw with a generation counter and a 25-second timeout. Each
 * validated page is merged into members, then renderList rebuilds the rows and updateControls
 * refreshes the counts and enabled states. Every successful mutation clears the selection and
 * reloads from page 1. A presence change also fills presenceCheckIds, so that reload keeps paging
 * until it has confirmed each changed user's new state. setGroupContext has to supply a positive
 * chat id before the view loads, or loadPage only shows an error.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatGroupRealUsersActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * Page size sent with every load request. hasMore is judged against the server's total, not
     * against this value.
     */
    private static final int PAGE_SIZE = 20;
    private static final int BLUE = 0xff4a90f5;

    /**
     * One row's data as parsed from a page response. userId is the key used for deduplication and
     * selection.
     */
    private static class Member {
        final long userId;
        final String displayUid;
        final String nickname;
        final boolean online;
        Member(long userId, String displayUid, String nickname, boolean online) {
            this.userId = userId; this.displayUid = displayUid; this.nickname = nickname; this.online = online;
        }
    }

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Members accumulated across loaded pages in server order. loadPage keeps userId unique by
     * filtering against a set of known ids.
     */
    private final ArrayList<Member> members = new ArrayList<>();
    /**
     * Selected user ids. They survive renderList, so checkboxes are restored on rebuild, and are
     * cleared on a reset load and after a successful mutation. The checkbox listener caps the set
     * at 200.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();
    /**
     * Ids whose presence was just changed. While the set is non-empty a verification reload is
     * running and canOperate returns false.
     */
    private final HashSet<Long> presenceCheckIds = new HashSet<>();
    /**
     * Checkboxes of the current rows. The list is rebuilt on each renderList so updateControls can
     * enable or disable exactly the visible ones.
     */
    private final ArrayList<CheckBox> selectionViews = new ArrayList<>();

    private FrameLayout root;
    private LinearLayout list;
    private ScrollView scroll;
    private TextView summary;
    private TextView selectionText;
    private TextView addButton;
    private TextView onlineButton;
    private TextView offlineButton;
    private TextView removeButton;
    private AlertDialog createDialog;
    private EditText createCountInput;
    /**
     * Timeout runnable for the single in-flight request. It is cancelled when the response arrives
     * or invalidateRequest runs.
     */
    private Runnable requestTimeout;

    /**
     * Screen width in dp divided by 375, so sizes laid out for a 375 dp wide screen scale in
     * proportion; for example a 411 dp wide screen gives about 1.096.
     */
    private float scaleFactor = 1f;
    private String groupId = "";
    private String groupTitle = "";
    private long chatId;
    /**
     * A value of -1 means no page has been accepted yet, and updateControls then shows its
     * placeholder summary.
     */
    private int total = -1;
    /**
     * Page the next non-reset load asks for. It is set to page + 1 only after a page is accepted,
     * so a failed load-more retries the same page.
     */
    private int nextPage = 1;
    /**
     * Bumped by every new request, accepted response, timeout and invalidation. A callback acts
     * only while this still equals the value it captured.
     */
    private int requestGeneration;
    /**
     * Last count submitted for creation. It prefills the dialog and decides whether
     * createRequestId is reused.
     */
    private int createCount = 1;
    /**
     * Minimum number of pages a presence verification re-reads, equal to the number of pages that
     * were loaded when the change was made.
     */
    private int presenceCheckPages;
    private String loadError = "";
    private String createRequestId;
    private boolean destroyed;
    private boolean loaded;
    private boolean loading;
    private boolean submitting;
    private boolean hasMore;
    /**
     * Whether the last load was a reset, so the retry row repeats the same kind of load.
     */
    private boolean retryReset;
    private boolean reloadOnResume;
    /**
     * Target state the presence verification expects every changed user to have.
     */
    private boolean presenceCheckOnline;

    @Override
    public View createView(Context context) {
        // Drops any request left from an earlier view, so a late callback cannot touch the views
        // built below.
        invalidateRequest();
        destroyed = false;
        actionBar.setAddToContainer(false);
        scaleFactor = AndroidUtilities.displaySize.x / AndroidUtilities.density / 375f;
        // Guards against a zero display size, which would otherwise shrink every scaled size to
        // zero.
        if (scaleFactor <= 0f) scaleFactor = 1f;

        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);

        buildTopBar(context);
        summary = text(context, groupTitle, 13, 0xff777777, false);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        // Vertical stacking in scaled units: the bar starts at 50 with height 58, the divider sits
        // at 108, and the summary starts at 112 with height 42. The scroll area therefore starts
        // at 158 and leaves 100 at the bottom for the selection text and the action row.
        root.addView(summary, LayoutHelper.createFrame(-1, scaleSize(42), Gravity.TOP, scaleSize(18), scaleSize(112), scaleSize(18), 0));

        scroll = new ScrollView(context);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scroll, LayoutHelper.createFrame(-1, -1, Gravity.TOP, 0, scaleSize(158), 0, scaleSize(100)));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(15), 0, px(15), px(16));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));

        buildActions(context);
        fragmentView = root;
        // The first load is a reset, which also clears any selection carried over.
        loadPage(true);
        return root;
    }

    private void buildTopBar(Context context) {
        View topBar = new View(context);
        topBar.setBackgroundColor(0xffffffff);
        root.addView(topBar, LayoutHelper.createFrame(-1, scaleSize(58), Gravity.TOP, 0, scaleSize(50), 0, 0));

        FrameLayout back = new FrameLayout(context);
        back.setContentDescription(StringDecoder.decodeString("").intern());
        back.setOnClickListener(v -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(scaleSize(44), scaleSize(44), Gravity.TOP | Gravity.LEFT, scaleSize(8), scaleSize(57), 0, 0));
        ImageView backImage = new ImageView(context);
        backImage.setImageResource(R.drawable.im_group_info_back_arrow);
        backImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.addView(backImage, LayoutHelper.createFrame(scaleSize(18), scaleSize(23), Gravity.CENTER));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, LayoutHelper.createFrame(-1, scaleSize(58), Gravity.TOP, scaleSize(72), scaleSize(50), scaleSize(72), 0));

        addButton = text(context, StringDecoder.decodeString("").intern(), 15, BLUE, true);
        addButton.setGravity(Gravity.CENTER);
        addButton.setContentDescription(StringDecoder.decodeString("").intern());
        // Opens the create dialog. The button's enabled state follows canOperate through
        // updateControls.
        addButton.setOnClickListener(v -> showCreateDialog());
        root.addView(addButton, LayoutHelper.createFrame(scaleSize(64), scaleSize(58), Gravity.TOP | Gravity.RIGHT, 0, scaleSize(50), scaleSize(7), 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffcccccc);
        root.addView(divider, LayoutHelper.createFrame(-1, 1f, Gravity.TOP, 0, scaleSize(108), 0, 0));
    }

    private void buildActions(Context context) {
        selectionText = text(context, StringDecoder.decodeString("").intern(), 13, 0xff777777, false);
        selectionText.setGravity(Gravity.CENTER);
        // Placed 64 above the bottom, just over the 44-high action row that sits 16 above the
        // bottom.
        root.addView(selectionText, LayoutHelper.createFrame(-1, scaleSize(28), Gravity.BOTTOM, 0, 0, 0, scaleSize(64)));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(actions, LayoutHelper.createFrame(-1, scaleSize(44), Gravity.BOTTOM, scaleSize(11), 0, scaleSize(11), scaleSize(16)));
        onlineButton = actionButton(context, actions, StringDecoder.decodeString("").intern(), BLUE);
        offlineButton = actionButton(context, actions, StringDecoder.decodeString("").intern(), BLUE);
        removeButton = actionButton(context, actions, StringDecoder.decodeString("").intern(), 0xffe35b5b);
        onlineButton.setOnClickListener(v -> setPresence(true));
        offlineButton.setOnClickListener(v -> setPresence(false));
        removeButton.setOnClickListener(v -> confirmRemove());
    }

    /**
     * Zero width with weight 1 makes the three buttons share the row equally.
     */
    private TextView actionButton(Context context, LinearLayout parent, String value, int color) {
        TextView button = text(context, value, 15, 0xffffffff, true);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(px(7));
        button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        params.leftMargin = px(4);
        params.rightMargin = px(4);
        parent.addView(button, params);
        return button;
    }

    /**
     * Rebuilds every row from members on each call instead of diffing. The scroll offset is
     * captured first because removeAllViews collapses the content height.
     */
    private void renderList() {
        if (root == null || destroyed) return;
        int keepScroll = scroll.getScrollY();
        list.removeAllViews();
        selectionViews.clear();
        for (Member member : members) addMemberRow(member);
        // The empty-state text appears only when nothing is loading and there is no error. The
        // footer then shows, in this priority, a loading note, a clickable retry or a clickable
        // load-more.
        if (members.isEmpty() && !loading && TextUtils.isEmpty(loadError)) {
            addStateText(StringDecoder.decodeString("").intern(), (Runnable) null);
        }
        if (loading) {
            addStateText(StringDecoder.decodeString("").intern(), (Runnable) null);
        } else if (!TextUtils.isEmpty(loadError)) {
            // Retry reuses retryReset, so a failed reset retries from page 1 and a failed
            // load-more retries the same page.
            Runnable action = () -> loadPage(retryReset);
            addStateText(StringDecoder.decodeString("").intern(), action);
        } else if (hasMore) {
            Runnable action = () -> loadPage(false);
            addStateText(StringDecoder.decodeString("").intern(), action);
        }
        updateControls();
        // Restoring is posted so it runs after the new rows are laid out, and it is skipped if the
        // fragment was destroyed in between.
        scroll.post(() -> { if (!destroyed) scroll.scrollTo(0, keepScroll); });
    }

    private void addMemberRow(Member member) {
        Context context = root.getContext();
        FrameLayout row = new FrameLayout(context);
        row.setBackgroundColor(0xffffffff);
        list.addView(row, new LinearLayout.LayoutParams(-1, px(76)));

        TextView nickname = text(context, member.nickname, 16, 0xff000000, true);
        nickname.setSingleLine(true);
        nickname.setEllipsize(TextUtils.TruncateAt.END);
        nickname.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(nickname, LayoutHelper.createFrame(-1, scaleSize(30), Gravity.TOP, scaleSize(14), scaleSize(10), scaleSize(95), 0));
        TextView code = text(context, StringDecoder.decodeString("").intern() + member.displayUid, 12, 0xff777777, false);
        code.setSingleLine(true);
        code.setEllipsize(TextUtils.TruncateAt.END);
        code.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(code, LayoutHelper.createFrame(-1, scaleSize(26), Gravity.TOP, scaleSize(14), scaleSize(40), scaleSize(95), 0));
        TextView status = text(context, member.online ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 12, member.online ? 0xff38a56b : 0xff999999, false);
        status.setGravity(Gravity.CENTER);
        row.addView(status, LayoutHelper.createFrame(scaleSize(40), scaleSize(76), Gravity.RIGHT, 0, 0, scaleSize(47), 0));

        CheckBox check = new CheckBox(context);
        check.setButtonTintList(ColorStateList.valueOf(BLUE));
        // The initial state comes from selectedIds, so a selection survives list rebuilds.
        check.setChecked(selectedIds.contains(member.userId));
        check.setContentDescription(StringDecoder.decodeString("").intern() + member.displayUid);
        check.setOnCheckedChangeListener((button, checked) -> {
            // Checking a 201st row reverts the box. That setChecked(false) re-enters this listener
            // with checked false, and the resulting remove is a no-op because the id was never
            // added.
            if (checked && selectedIds.size() >= 200) {
                button.setChecked(false);
                toast("");
                return;
            }
            if (checked) selectedIds.add(member.userId); else selectedIds.remove(member.userId);
            updateControls();
        });
        row.addView(check, LayoutHelper.createFrame(scaleSize(44), scaleSize(48), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scaleSize(4), 0));
        selectionViews.add(check);
        row.setOnClickListener(v -> {
            // Row taps toggle only while actions are allowed. updateControls disables the checkbox
            // itself otherwise.
            if (canOperate()) check.setChecked(!check.isChecked());
        });

        View divider = new View(context);
        divider.setBackgroundColor(0xffededed);
        row.addView(divider, LayoutHelper.createFrame(-1, 1f, Gravity.BOTTOM, scaleSize(14), 0, scaleSize(14), 0));
    }

    private void addStateText(String value, Runnable action) {
        // Text without an action is gray; text with an action is blue and clickable.
        TextView state = text(root.getContext(), value, 14, action == null ? 0xff888888 : BLUE, false);
        state.setGravity(Gravity.CENTER);
        list.addView(state, new LinearLayout.LayoutParams(-1, px(64)));
        if (action != null) state.setOnClickListener(v -> action.run());
    }

    /**
     * Base request body holding the group id, plus the chat id only when it is positive. Put
     * failures are swallowed, so a field may be missing from the body.
     */
    private JSONObject groupBody() {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), groupId);
            if (chatId > 0) body.put(StringDecoder.decodeString("").intern(), chatId);
        } catch (Exception ignored) {
        }
        return body;
    }

    private void loadPage(boolean reset) {
        // Returns silently while another load or a mutation is in flight, so repeated load-more
        // taps during loading are ignored.
        if (destroyed || loading || submitting) {
            return;
        }
        // Without a positive chat id no request is sent and the error footer is shown instead.
        if (chatId <= 0) {
            loadError = StringDecoder.decodeString("").intern();
            renderList();
            return;
        }
        int page = reset ? 1 : nextPage;
        retryReset = reset;
        loading = true;
        loadError = "";
        // A reset clears the selection before results arrive, since the set of rows may change.
        if (reset) selectedIds.clear();
        renderList();
        JSONObject body = groupBody();
        try {
            body.put(StringDecoder.decodeString("").intern(), page);
            body.put(StringDecoder.decodeString("").intern(), PAGE_SIZE);
        } catch (Exception ignored) {
        }
        request(StringDecoder.decodeString("").intern(), body, (ok, message, data) -> {
            loading = false;
            JSONArray users = data == null ? null : data.optJSONArray(StringDecoder.decodeString("").intern());
            boolean validUsers = users != null;
            String onlineKey = StringDecoder.decodeString("").intern();
            String uidKey = StringDecoder.decodeString("").intern();
            // A single entry without a positive user id or a Boolean online flag invalidates the
            // whole page.
            if (users != null) for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user == null || user.optLong(uidKey, 0) <= 0 || !(user.opt(onlineKey) instanceof Boolean)) {
                    validUsers = false;
                    break;
                }
            }
            // The response must match the requested chat and page and carry a non-negative total.
            if (!ok || !validUsers || data.optLong(StringDecoder.decodeString("").intern(), 0) != chatId || data.optInt(StringDecoder.decodeString("").intern(), 0) != page || data.optInt(StringDecoder.decodeString("").intern(), -1) < 0) {
                // When the call succeeded but the response failed validation, a fixed message is
                // used; otherwise the server's message, or a fallback if it is empty. On failure
                // members, nextPage and hasMore stay unchanged.
                loadError = ok ? StringDecoder.decodeString("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : message;
                toast(loadError); renderList(); return;
            }
            // Members are cleared only after a valid reset response, so a failed reset keeps the
            // old rows visible.
            if (reset) members.clear();
            int beforeCount = members.size();
            // Seeding known from the current members skips users repeated across pages, for
            // example when the server's order shifted, and duplicates within the page.
            HashSet<Long> known = new HashSet<>();
            for (Member member : members) known.add(member.userId);
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user == null) continue;
                long userId = user.optLong(uidKey, 0);
                if (userId <= 0 || !known.add(userId)) continue;
                String displayUid = user.optString(StringDecoder.decodeString("").intern(), String.valueOf(userId));
                String nicknameFallback = StringDecoder.decodeString("").intern() + userId;
                String nickname = user.optString(StringDecoder.decodeString("").intern(), nicknameFallback);
                // The cast cannot fail here because the validation loop checked that every entry
                // holds a Boolean.
                members.add(new Member(userId, displayUid, nickname, (Boolean) user.opt(onlineKey)));
            }
            total = data.optInt(StringDecoder.decodeString("").intern());
            nextPage = page + 1;
            // Example: with total 45, page 2 leaves 40 members, so hasMore is true; page 3 adds 5,
            // 45 is not below 45, so paging stops. An empty page also stops paging even if the
            // count is still short of total.
            hasMore = users.length() > 0 && members.size() < total;
            loaded = true;
            if (!presenceCheckIds.isEmpty()) {
                HashSet<Long> checked = new HashSet<>();
                boolean allMatch = true;
                for (Member member : members) {
                    if (presenceCheckIds.contains(member.userId)) {
                        checked.add(member.userId);
                        allMatch &= member.online == presenceCheckOnline;
                    }
                }
                // Keep paging until every changed user has been seen again.
                if (hasMore && (page < presenceCheckPages || checked.size() < presenceCheckIds.size()) && members.size() > beforeCount) {
                    // Recursing works because loading was cleared above. The return skips
                    // renderList, since loadPage renders its own loading footer.
                    loadPage(false);
                    return;
                }
                // Success requires every changed user to be seen and every one to match. Otherwise
                // loadError disables all actions until the user retries, and the retry reloads
                // from page 1.
                if (checked.size() == presenceCheckIds.size() && allMatch) {
                    toast(StringDecoder.decodeString("").intern() + (presenceCheckOnline ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) + presenceCheckIds.size() + StringDecoder.decodeString("").intern());
                } else {
                    loadError = (presenceCheckOnline ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) + StringDecoder.decodeString("").intern();
                    retryReset = true;
                    toast(loadError);
                }
                // Clearing the set ends verification mode whatever the outcome.
                presenceCheckIds.clear();
            }
            renderList();
        });
    }

    private void confirmRemove() {
        if (!canOperate() || selectedIds.isEmpty() || getParentActivity() == null) return;
        // The body and count are captured when the dialog opens, so confirming sends the selection
        // as it was then. The positive button checks canOperate again before sending.
        JSONObject body = selectedBody();
        int count = selectedIds.size();
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern() + count + StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> { if (canOperate()) mutate(StringDecoder.decodeString("").intern(), body, StringDecoder.decodeString("").intern(), false); });
        showDialog(builder.create());
    }

    private void showCreateDialog() {
        // Only one create dialog at a time. Its references are cleared on dismiss, or at once if
        // showDialog returns null, so a later tap can open it again.
        if (!canOperate() || getParentActivity() == null || createDialog != null) return;
        Activity activity = getParentActivity();
        EditText input = new EditText(activity);
        createCountInput = input;
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setText(String.valueOf(createCount));
        input.setSelectAllOnFocus(true);
        input.setContentDescription(StringDecoder.decodeString("").intern());
        input.setHint(StringDecoder.decodeString("").intern());
        input.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(12), AndroidUtilities.dp(20), AndroidUtilities.dp(12));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern());
        builder.setView(input);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> createUsers(input));
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), (dialog, which) -> dialog.dismiss());
        createDialog = builder.create();
        // Buttons do not dismiss the dialog by themselves, so it stays open on bad input or a
        // failed request. mutate dismisses it after a successful creation.
        createDialog.setDismissDialogByButtons(false);
        Dialog shown = showDialog(createDialog, dialog -> { createDialog = null; createCountInput = null; });
        if (shown == null) { createDialog = null; createCountInput = null; }
    }

    private void createUsers(EditText input) {
        if (!canOperate()) return;
        int count;
        try {
            String value = input.getText().toString().trim();
            // Input must match the pattern and parse to 1–200. An overflowing number throws from
            // parseInt and lands in the same catch, marking the field with an error.
            if (!value.matches(StringDecoder.decodeString("").intern())) {
                throw new IllegalArgumentException();
            }
            count = Integer.parseInt(value, 10);
            if (count < 1 || count > 200) throw new IllegalArgumentException();
        } catch (Exception exception) {
            input.setError(StringDecoder.decodeString("").intern());
            return;
        }
        // Reuse the request id when retrying the same count so the server can deduplicate.
        if (createRequestId == null || createCount != count) createRequestId = UUID.randomUUID().toString();
        // Example: submitting 5 and failing, then submitting 5 again, sends the same id; changing
        // to 6 makes a new one. A successful creation clears the id in mutate.
        createCount = count;
        JSONObject body = groupBody();
        try {
            body.put(StringDecoder.decodeString("").intern(), count);
            body.put(StringDecoder.decodeString("").intern(), createRequestId);
        } catch (Exception ignored) {
        }
        mutate(StringDecoder.decodeString("").intern(), body, StringDecoder.decodeString("").intern() + count + StringDecoder.decodeString("").intern(), true);
    }

    private void setPresence(boolean online) {
        if (!canOperate() || selectedIds.isEmpty()) return;
        JSONObject body = selectedBody();
        try { body.put(StringDecoder.decodeString("").intern(), online); } catch (Exception ignored) {}
        mutate(StringDecoder.decodeString("").intern(), body, online ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), false);
    }

    /**
     * Walks members rather than selectedIds, so ids go out in list order and only ids of loaded
     * members are sent.
     */
    private JSONObject selectedBody() {
        JSONObject body = groupBody();
        JSONArray array = new JSONArray();
        for (Member member : members) if (selectedIds.contains(member.userId)) array.put(member.userId);
        try { body.put(StringDecoder.decodeString("").intern(), array); } catch (Exception ignored) {}
        return body;
    }

    private void mutate(String method, JSONObject body, String success, boolean create) {
        if (!canOperate()) return;
        // Target collects the user ids named in the body; it stays empty for creation. Setting
        // submitting blocks loads and every action until the reply.
        HashSet<Long> target = new HashSet<>();
        JSONArray targetUserIds = body.optJSONArray(StringDecoder.decodeString("").intern());
        if (targetUserIds != null) for (int i = 0; i < targetUserIds.length(); i++) target.add(targetUserIds.optLong(i));
        submitting = true;
        updateControls();
        String keyCreated = StringDecoder.decodeString("").intern();
        String keySet = StringDecoder.decodeString("").intern();
        String keyFailed = StringDecoder.decodeString("").intern();
        // Picks which count field of the reply is checked: the created count for creation, keySet
        // for the method compared here, keyFailed otherwise.
        String resultKey = create ? keyCreated : (StringDecoder.decodeString("").intern().equals(method) ? keySet : keyFailed);
        request(method, body, (ok, message, data) -> {
            submitting = false;
            // A reply is accepted only if it succeeded, names the same chat and has a non-negative
            // count. Outside creation, the count must equal the number of targeted ids, so
            // removing 3 users needs exactly 3.
            if (!ok || data == null || data.optLong(StringDecoder.decodeString("").intern(), 0) != chatId || data.optInt(resultKey, -1) < 0 || (!create && data.optInt(resultKey, -1) != target.size())) {
                String errorMessage = ok ? StringDecoder.decodeString("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : message;
                // On failure the selection and the create dialog are kept, so the user can retry;
                // a creation retry reuses its request id.
                toast(errorMessage); updateControls(); return;
            }
            if (create) {
                createRequestId = null;
                AlertDialog currentCreateDialog = createDialog;
                if (currentCreateDialog != null) currentCreateDialog.dismiss();
            }
            String resultMessage = success;
            selectedIds.clear();
            // A presence change shows no toast yet; the verification reload reports the outcome.
            // For example, nextPage 4 means 3 pages are re-read, and never fewer than 1.
            if (StringDecoder.decodeString("").intern().equals(method)) {
                presenceCheckIds.addAll(target);
                presenceCheckOnline = body.optBoolean(StringDecoder.decodeString("").intern());
                presenceCheckPages = Math.max(1, nextPage - 1);
            } else {
                if (create) {
                    // The creation message depends on a boolean flag in the reply; otherwise it
                    // includes the created count.
                    resultMessage = data.optBoolean(StringDecoder.decodeString("").intern()) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern() + data.optInt(keyCreated) + StringDecoder.decodeString("").intern();
                }
                toast(resultMessage);
            }
            // Every success reloads from page 1. The load is allowed because submitting was
            // cleared above.
            loadPage(true);
        });
    }

    private void request(String method, JSONObject body, GatProtocolRepository.BizRawCallback callback) {
        // When another account is active, the callback fails at once and synchronously, and
        // nothing is sent.
        if (getCurrentAccount() != UserConfig.selectedAccount) {
            callback.onResult(false, "", null);
            return;
        }
        // Responses of superseded requests or of another account are dropped.
        int generation = ++requestGeneration;
        int account = getCurrentAccount();
        // After 25 seconds the timeout reports failure, but only while its request is still
        // current. It bumps the generation so a late reply is ignored.
        requestTimeout = () -> {
            if (destroyed || generation != requestGeneration || account != UserConfig.selectedAccount) return;
            requestGeneration++;
            requestTimeout = null;
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        };
        AndroidUtilities.runOnUIThread(requestTimeout, 25000L);
        // Whichever comes first, the reply or the timeout, wins, because each bumps the generation
        // the other checks.
        protocolRepository.invokeBizRaw(method, body, (ok, message, data) -> {
            if (destroyed || generation != requestGeneration || account != UserConfig.selectedAccount) return;
            requestGeneration++;
            AndroidUtilities.cancelRunOnUIThread(requestTimeout);
            requestTimeout = null;
            callback.onResult(ok, message, data);
        });
    }

    @Override
    public void onFragmentDestroy() {
        // Setting destroyed first stops every pending callback, toast and render from acting.
        destroyed = true;
        invalidateRequest();
        if (createDialog != null) createDialog.dismiss();
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The in-flight result will be dropped, so a full reload is scheduled. Clearing loading
        // and submitting keeps that reload from being blocked.
        invalidateRequest();
        reloadOnResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null root means the view was never created, and createView runs its own first load.
        if (reloadOnResume && root != null && !destroyed) {
            reloadOnResume = false;
            loadPage(true);
        }
    }

    /**
     * Invalidates the current request by bumping the generation, cancels its timeout and unblocks
     * new loads and actions.
     */
    private void invalidateRequest() {
        requestGeneration++;
        if (requestTimeout != null) AndroidUtilities.cancelRunOnUIThread(requestTimeout);
        requestTimeout = null;
        loading = false;
        submitting = false;
    }

    public GatGroupRealUsersActivity setGroupContext(String nextGroupId, long nextChatId, String nextGroupTitle) {
        // Resets per-group state and returns this for chaining. nextPage, hasMore and loadError
        // are left as they are; the next reset load replaces them.
        invalidateRequest();
        groupId = nextGroupId == null ? "" : nextGroupId;
        chatId = nextChatId;
        groupTitle = nextGroupTitle == null ? "" : nextGroupTitle;
        members.clear();
        selectedIds.clear();
        presenceCheckIds.clear();
        total = -1;
        loaded = false;
        createRequestId = null;
        return this;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backward) { return false; }

    private void updateControls() {
        if (root == null || destroyed) return;
        int online = 0;
        for (Member member : members) if (member.online) online++;
        // Summary has three forms: total unknown; everything loaded, showing total with online and
        // offline counts; or partial, showing loaded out of total with the online count among
        // loaded rows.
        String counts = total < 0 ? StringDecoder.decodeString("").intern() : members.size() == total ? (StringDecoder.decodeString("").intern() + total + StringDecoder.decodeString("").intern() + online + StringDecoder.decodeString("").intern() + (members.size() - online) + StringDecoder.decodeString("").intern()) : (StringDecoder.decodeString("").intern() + members.size() + StringDecoder.decodeString("").intern() + total + StringDecoder.decodeString("").intern() + online + StringDecoder.decodeString("").intern());
        summary.setText(counts + (TextUtils.isEmpty(groupTitle) ? "" : StringDecoder.decodeString("").intern() + groupTitle));
        // Selection text priority: submitting, then presence verification with its target state,
        // then the number selected.
        selectionText.setText(submitting ? StringDecoder.decodeString("").intern() : !presenceCheckIds.isEmpty() ? (StringDecoder.decodeString("").intern() + (presenceCheckOnline ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) + StringDecoder.decodeString("").intern()) : (StringDecoder.decodeString("").intern() + selectedIds.size() + StringDecoder.decodeString("").intern()));
        setControlEnabled(addButton, canOperate());
        boolean actionEnabled = canOperate() && !selectedIds.isEmpty();
        setControlEnabled(onlineButton, actionEnabled);
        setControlEnabled(offlineButton, actionEnabled);
        setControlEnabled(removeButton, actionEnabled);
        for (CheckBox box : selectionViews) box.setEnabled(canOperate());
        // While a request runs, the dialog's input and buttons are disabled and it cannot be
        // cancelled, so it cannot close during creation.
        if (createDialog != null) {
            EditText dialogInput = createCountInput;
            if (dialogInput != null) dialogInput.setEnabled(!submitting);
            setControlEnabled(createDialog.getButton(AlertDialog.BUTTON_POSITIVE), !submitting);
            setControlEnabled(createDialog.getButton(AlertDialog.BUTTON_NEGATIVE), !submitting);
            createDialog.setCancelable(!submitting);
        }
    }

    private boolean canOperate() {
        // Any pending load or mutation, load error, running verification or account switch
        // disables all actions.
        return !destroyed && loaded && !loading && !submitting && TextUtils.isEmpty(loadError) && presenceCheckIds.isEmpty()
                && getCurrentAccount() == UserConfig.selectedAccount;
    }

    /**
     * Converts a scaled design size to pixels, for views sized directly in pixels.
     */
    private int px(int value) { return AndroidUtilities.dp(value * scaleFactor); }
    private void setControlEnabled(View view, boolean enabled) {
        // Tolerates null because dialog buttons can be missing; a disabled control is drawn at 45%
        // opacity.
        if (view == null) return;
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.45f);
    }

    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        // Text size also scales with the screen width, in dp units.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * scaleFactor);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    private int scaleSize(int value) {
        // Negative values pass through unscaled, so the -1 and -2 size constants used with
        // LayoutHelper keep their meaning.
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    private void toast(String message) {
        // No toast after destroy or without an activity; the text shown is what
        // GatUserMessage.forDisplay returns for the message.
        if (!destroyed && getParentActivity() != null) Toast.makeText(getParentActivity(), GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
    }
    /**
     * These overrides forward to the interface defaults without changing behavior.
     */
    @Override public boolean shouldDimParentTabs() { return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs(); }
    @Override public int parentTabsDimColor() { return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor(); }
    @Override public void onParentScrollToTop() { MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop(); }
    @Override public BlurredBackgroundSourceRenderNode getGlassSource() { return MainTabsActivity.TabFragmentDelegate.super.getGlassSource(); }
}
