/*
 * Shows a group's members as a scrollable list in one of five modes (all, remove, muted, invite,
 * transfer) and lets the user act on each row. The setters configure group context, permissions
 * and mode; createView builds the layout through rebuild and then starts either loadMembers or
 * loadInviteCandidates. Each load sends paged requests through GatProtocolRepository.invokeBizRaw,
 * and its callback appends rows to members and calls renderMembers, which redraws the whole list.
 * Generation counters, plus the chat, group, account and keyword captured at send time, let late
 * callbacks be dropped, and membersLoading keeps two page requests from overlapping. Row actions
 * go through submitMemberAction, and every size is scaled from a 375dp design width.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Serves as a tab fragment delegate and as a NotificationCenter observer for member mute changes;
 * the observer is added in onFragmentCreate and removed in onFragmentDestroy.
 */
public class GatGroupMembersActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * Design width that all layout numbers are written against; updateScaleFactor divides the real
     * screen width by it, so on a 412dp-wide screen scaleFactor is about 1.0987 and s(58) rounds
     * 63.72 to 64.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Empty string, used as the offset of a first page, as a cleared loadError, as an empty
     * subtitle and as firstNonEmpty's fallback.
     */
    private static final String DEFAULT_GROUP_ID = "";
    /**
     * The mode picks the page title, whether the search box is built, how displayMembers filters
     * rows and which action button each row gets.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_REMOVE = 1;
    public static final int MODE_MUTED = 2;
    public static final int MODE_INVITE = 3;
    public static final int MODE_TRANSFER = 4;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    /**
     * The top bar sits under this strip, so content begins at 50 + 58 = 108 design dp, or at 156
     * when the 48dp search box is shown.
     */
    private static final int STATUS_OFFSET_DP = 50;
    private static final int MEMBER_AVATAR_DP = 52;
    private static final int MEMBER_ACTION_WIDTH_DP = 58;
    private static final int MEMBER_ROW_HEIGHT_DP = 76;
    /**
     * With a zero gap, rows touch and are divided only by the separator each row draws at its
     * bottom.
     */
    private static final int MEMBER_ROW_GAP_DP = 0;
    /**
     * One repository instance sends every page load and member action from this screen.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Rows from all loaded pages in arrival order; appendMembers and appendFriendCandidates keep
     * user ids unique through loadedMemberIds, and displayMembers filters the list per mode.
     */
    private final ArrayList<MemberRow> members = new ArrayList<>();
    private FrameLayout root;
    private ScrollView memberScrollView;
    private LinearLayout list;
    private EditTextBoldCursor searchInput;
    /**
     * Kept outside the views so rebuild can put the query back into the new search field.
     */
    private String searchQuery = "";
    /**
     * Stays 1 until createView calls updateScaleFactor, so px, s and sf return unscaled values
     * before the view exists.
     */
    private float scaleFactor = 1f;
    private String groupId = StringDecoder.decodeString("").intern();
    private String groupTitle = "";
    /**
     * Changed through setMode or setInitialModeForQa; rebuild, buildList and every load read it
     * directly.
     */
    private int mode = MODE_ALL;
    /**
     * canManage and actorIsOwner are overwritten by each successful page response and drive every
     * can* permission check below.
     */
    private boolean canManage;
    /**
     * True only after a successful invite page; finishInviteLoad with an error and onPause clear
     * it again.
     */
    private boolean canInvite;
    private boolean actorIsOwner;
    /**
     * Set from the member page response; row taps open profiles only when it is true in MODE_ALL.
     */
    private boolean canViewMemberProfiles;
    /**
     * True while a page request is in flight or a debounced search is pending; page loaders return
     * early while it is set.
     */
    private boolean membersLoading;
    private boolean membersLoaded;
    /**
     * Blocks a second member action or invite until the first response arrives.
     */
    private boolean actionSubmitting;
    /**
     * Set only by setInitialModeForQa; it stops network loads, paging footers and network avatars,
     * and the rows come from addQaMember.
     */
    private boolean qaPreview;
    /**
     * A non-empty value stops automatic paging and turns the footer into a retry button.
     */
    private String loadError = "";
    /**
     * loadedMemberIds removes duplicate users across pages; loadedMemberOffsets records offsets
     * already fetched so a repeated next offset can be detected.
     */
    private final HashSet<Long> loadedMemberIds = new HashSet<>();
    private final HashSet<String> loadedMemberOffsets = new HashSet<>();
    /**
     * Empty means no further page; otherwise it is sent as the offset of the next page request.
     */
    private String nextMemberOffset = "";
    private long chatId;

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }
    /**
     * Each new invite load increments this; timeouts and responses compare their captured value
     * and quit on a mismatch.
     */
    private int inviteLoadGeneration;
    /**
     * The client user id and account at the start of an invite load; if either changes,
     * isCurrentInviteLoad fails and the load is abandoned.
     */
    private long inviteLoadUserId;
    private int inviteLoadAccount;
    /**
     * Pending 15-second timeout of the running invite page, cancelled when a response arrives or a
     * new load starts.
     */
    private Runnable inviteLoadTimeout;
    /**
     * Pending 250ms debounced search, shared by invite and member searches, so a new keystroke
     * cancels the previous one.
     */
    private Runnable memberSearchRunnable;
    /**
     * Incremented whenever member loads should be invalidated; loadMemberPage callbacks quit if
     * their captured value no longer matches.
     */
    private int memberLoadGeneration;
    private int memberLoadAccount;

    /**
     * Bumps the member generation so a response for the previous group is ignored. An empty
     * groupId falls back to a positive chatId, so ("", 42, "") sets groupId to "42" and keeps the
     * old title; an empty title never overwrites one already set.
     */
    public GatGroupMembersActivity setGroupContext(String groupId, long chatId, String groupTitle) {
        memberLoadGeneration++;
        membersLoading = false;
        if (!TextUtils.isEmpty(groupId)) {
            this.groupId = groupId;
        } else if (chatId > 0) {
            this.groupId = String.valueOf(chatId);
        }
        this.chatId = chatId;
        if (!TextUtils.isEmpty(groupTitle)) {
            this.groupTitle = groupTitle;
        }
        return this;
    }

    /**
     * Only a starting value; the next successful member or invite page replaces it with what the
     * server reports.
     */
    public GatGroupMembersActivity setCanManage(boolean canManage) {
        this.canManage = canManage;
        return this;
    }

    public GatGroupMembersActivity setActorIsOwner(boolean actorIsOwner) {
        this.actorIsOwner = actorIsOwner;
        return this;
    }

    /**
     * Sets both permission flags together; like the single setters, they last only until the next
     * server response.
     */
    public GatGroupMembersActivity setActorPermissions(boolean canManage, boolean actorIsOwner) {
        this.canManage = canManage;
        this.actorIsOwner = actorIsOwner;
        return this;
    }

    /**
     * Invalidates in-flight member loads only when the mode really changes, so setting the same
     * mode again keeps a running load.
     */
    public GatGroupMembersActivity setMode(int mode) {
        if (this.mode != mode) {
            memberLoadGeneration++;
            membersLoading = false;
        }
        this.mode = mode;
        return this;
    }

    /**
     * Fills three local rows and grants every permission; since qaPreview and membersLoaded are
     * true, createView and onResume start no network load and renderMembers shows the rows at
     * once.
     */
    public GatGroupMembersActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        canManage = true;
        canInvite = true;
        actorIsOwner = true;
        qaPreview = true;
        membersLoaded = true;
        members.clear();
        addQaMember(136907729L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        addQaMember(136907730L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        addQaMember(136907731L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        return this;
    }

    /**
     * Registers for mute notifications only if the base fragment agreed to be created.
     */
    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) {
            return false;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        return true;
    }

    /**
     * Cancels the pending debounce and timeout and bumps both generations, so callbacks that
     * arrive after destruction find a mismatch and do nothing.
     */
    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        cancelMemberSearch();
        cancelInviteTimeout();
        inviteLoadGeneration++;
        memberLoadGeneration++;
        super.onFragmentDestroy();
    }

    /**
     * The scale factor must be set before rebuild, because every size there goes through s, px or
     * sf; the action bar is kept out of the container because buildTopBar draws its own bar.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);
        rebuild(context);
        // Loading starts after rebuild so renderMembers already has the list to fill.
        if (!qaPreview) {
            if (mode == MODE_INVITE) {
                loadInviteCandidates(context);
            } else {
                loadMembers(context);
            }
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Reads the scroll offset before the views are cleared, because buildList replaces
     * memberScrollView and the old position would be lost.
     */
    private void rebuild(Context context) {
        int restoreScrollY = memberScrollView == null ? 0 : memberScrollView.getScrollY();
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        buildTopBar(context);
        // The same mode test appears in buildList for the 48dp content offset; the two must change
        // together or the list will overlap the search box or leave a gap.
        if (mode == MODE_INVITE || mode == MODE_ALL || mode == MODE_REMOVE) {
            buildMemberSearch(context);
        }
        buildList(context);
        ScrollView scrollView = memberScrollView;
        // Posted so the scroll runs after layout, when the new content is tall enough to scroll to
        // the saved offset.
        scrollView.post(() -> scrollView.scrollTo(0, restoreScrollY));
    }

    /**
     * Places the status strip, white header, two separators, back button and title at fixed design
     * coordinates through addView.
     */
    private void buildTopBar(Context context) {
        View statusBar = new View(context);
        statusBar.setBackgroundColor(0xfff1f1f1);
        addView(root, statusBar, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);

        View header = new View(context);
        header.setBackgroundColor(0xffffffff);
        addView(root, header, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);

        addSeparator(root, STATUS_OFFSET_DP, 0xff8a8a8a);
        addSeparator(root, STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);

        FrameLayout backButton = new FrameLayout(context);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> finishFragment());
        // A 44 by 44 touch target at x 8, y 57, with an 18 by 23 arrow centred inside it.
        addView(root, backButton, 44, 44, 8, STATUS_OFFSET_DP + 7);
        backButton.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18), s(23), Gravity.CENTER));

        TextView title = text(context, pageTitle(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        // 72 + 231 + 72 = 375, so the title box is centred across the design width.
        addView(root, title, 231, TOP_BAR_HEIGHT_DP, 72, STATUS_OFFSET_DP);
    }

    private void buildMemberSearch(Context context) {
        FrameLayout searchBox = new FrameLayout(context);
        GradientDrawable searchBackground = roundRect(0xffffffff, 6, 0);
        // Adds a hairline border of 0.667 design dp on the white rounded box.
        searchBackground.setStroke(px(0.667f), 0xff777777);
        searchBox.setBackground(searchBackground);
        searchBox.setElevation(px(1.5f));
        addView(root, searchBox, 345, 32, 15, 116);
        addView(searchBox, cutImage(context, R.drawable.im_friends_search_icon, ImageView.ScaleType.FIT_CENTER), 15, 15, 9, 8);

        searchInput = new EditTextBoldCursor(context);
        searchInput.setHint(mode == MODE_INVITE ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        searchInput.setHintTextColor(0xff858585);
        searchInput.setTextColor(0xff333333);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(12f));
        searchInput.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Set before the watcher is added, so restoring the saved query during rebuild does not
        // start a new load.
        searchInput.setText(searchQuery);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Invite and all/remove modes reload from the server with delayed=true, which
            // debounces by 250ms; in qaPreview the invite mode falls to the last branch and
            // filters the local rows in displayMembers.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString();
                if (mode == MODE_INVITE && !qaPreview) {
                    loadInviteCandidates(context, true);
                } else if (mode == MODE_ALL || mode == MODE_REMOVE) {
                    loadMembers(context, true);
                } else {
                    renderMembers(context);
                }
                // The list content has been replaced, so the view goes back to the top instead of
                // keeping an offset into the old rows.
                if (memberScrollView != null) {
                    memberScrollView.scrollTo(0, 0);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        addView(searchBox, searchInput, 309, 30, 27, 1);
    }

    /**
     * The scroll view starts below the header, at 50 + 58 + 48 = 156 design dp in search modes and
     * at 108 otherwise.
     */
    private void buildList(Context context) {
        memberScrollView = new ScrollView(context);
        ScrollView scrollView = memberScrollView;
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        int contentTop = STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP + ((mode == MODE_INVITE || mode == MODE_ALL || mode == MODE_REMOVE) ? 48 : 0);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, s(contentTop), 0, 0));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setClipChildren(false);
        list.setPadding(px(15), px(16), px(15), px(24));
        scrollView.addView(list, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Paging is checked both on scroll and on layout change, so a first page shorter than the
        // viewport still pulls the next page without any scrolling.
        GatAttachedScrollListener.add(scrollView, () -> loadVisibleMemberPage(context));
        scrollView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> loadVisibleMemberPage(context));
        renderMembers(context);
    }

    /**
     * Redraws every row from scratch. The checks run in order: loading with no rows shows a
     * loading text; a finished load with nothing visible, no next page and no error shows the
     * empty text; otherwise rows and a status footer are drawn.
     */
    private void renderMembers(Context context) {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        if (membersLoading && members.isEmpty()) {
            addStateText(context, mode == MODE_INVITE ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            return;
        }
        ArrayList<MemberRow> visible = displayMembers();
        // A pending nextMemberOffset keeps the empty text hidden, because later pages may still
        // hold rows that pass the mode filter.
        if (membersLoaded && visible.isEmpty() && !membersLoading && TextUtils.isEmpty(nextMemberOffset) && TextUtils.isEmpty(loadError)) {
            addStateText(context, emptyText());
            return;
        }
        for (MemberRow row : visible) {
            addMemberRow(context, row);
        }
        // The footer shows loading, an error with a retry hint, or a load-more hint, in that order
        // of priority; the posted check then pages again if the viewport is still near the bottom.
        if (!qaPreview) {
            if (membersLoading) {
                addMemberPageFooter(context, mode == MODE_INVITE ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), false);
            } else if (!TextUtils.isEmpty(loadError)) {
                addMemberPageFooter(context, loadError + StringDecoder.decodeString("").intern(), true);
            } else if (!TextUtils.isEmpty(nextMemberOffset)) {
                addMemberPageFooter(context, StringDecoder.decodeString("").intern(), true);
            }
            if (memberScrollView != null) {
                memberScrollView.post(() -> loadVisibleMemberPage(context));
            }
        }
    }

    /**
     * A clickable footer restarts from the first page when no offset is pending, and otherwise
     * continues from nextMemberOffset with the current generation; taps while loading are ignored.
     */
    private void addMemberPageFooter(Context context, String text, boolean clickable) {
        TextView footer = text(context, text, 14, 0xff777777, false);
        footer.setGravity(Gravity.CENTER);
        list.addView(footer, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, px(54)));
        if (clickable) {
            footer.setOnClickListener(v -> {
                if (membersLoading) {
                    return;
                }
                if (mode == MODE_INVITE) {
                    if (TextUtils.isEmpty(nextMemberOffset)) {
                        loadInviteCandidates(context);
                    } else {
                        // Passing the current inviteLoadGeneration lets loadInvitePage's
                        // generation check pass, so only the membersLoading and account checks can
                        // stop it.
                        loadInvitePage(context, inviteLoadGeneration, nextMemberOffset);
                    }
                } else if (TextUtils.isEmpty(nextMemberOffset)) {
                    loadMembers(context);
                } else {
                    loadMemberPage(context, nextMemberOffset, memberLoadGeneration);
                }
            });
        }
    }

    /**
     * Zero height with weight 1 makes the text fill the remaining list height, because the scroll
     * view uses fillViewport, so the message sits centred on screen.
     */
    private void addStateText(Context context, String text) {
        TextView state = text(context, text, 16, 0xff777777, true);
        state.setGravity(Gravity.CENTER);
        list.addView(state, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, 0, 1f));
    }

    /**
     * Builds one 76dp row: avatar at the left, name with role badge, an optional muted subtitle, a
     * bottom separator and at most one action button chosen by mode.
     */
    private void addMemberRow(Context context, MemberRow row) {
        FrameLayout rowFrame = new FrameLayout(context);
        rowFrame.setClipChildren(true);
        rowFrame.setClipToPadding(true);
        rowFrame.setBackgroundColor(0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, px(MEMBER_ROW_HEIGHT_DP));
        rowParams.bottomMargin = px(MEMBER_ROW_GAP_DP);
        list.addView(rowFrame, rowParams);

        View avatar = createMemberAvatar(context, row);
        rowFrame.addView(avatar, LayoutHelper.createFrame(s(MEMBER_AVATAR_DP), s(MEMBER_AVATAR_DP), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(10), 0, 0, 0));

        if (mode == MODE_ALL && canViewMemberProfiles) {
            // Profile taps work only in MODE_ALL and only after the server response allowed
            // viewing profiles.
            rowFrame.setOnClickListener(v -> GatGroupPrivacy.openMember(this, chatId, groupId, row.userId, row.name));
        }

        // With an action column the text width is 271 - 84 = 187 design dp, and without one it is
        // 271 - 12 = 259.
        int textWidth = Math.max(144, 271 - (actionWidth() > 0 ? 84 : 12));
        String subtitle = memberSubtitle(row);
        boolean showSubtitle = !TextUtils.isEmpty(subtitle);

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.setClipChildren(false);
        // With a subtitle the name row is pinned 10dp from the top and the subtitle starts at 40;
        // without one the name row is centred vertically.
        int nameTop = showSubtitle ? s(10) : 0;
        rowFrame.addView(nameRow, LayoutHelper.createFrame(s(textWidth), s(30), (showSubtitle ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.LEFT, s(74), nameTop, 0, 0));

        TextView name = text(context, row.name, 16, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        String roleBadgeText = memberRoleBadgeText(row);
        int badgeWidth = memberRoleBadgeWidth(roleBadgeText);
        // Leaves room for the badge and its gap, for example 187 - 48 - 8 = 131 design dp, but
        // never less than 72.
        name.setMaxWidth(px(Math.max(72, textWidth - badgeWidth - 8)));
        nameRow.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The badge is always added, so even ordinary members show a label from
        // memberRoleBadgeText.
        TextView badge = text(context, roleBadgeText, 10, 0xffffffff, true);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine(true);
        badge.setBackground(roundRect(memberRoleBadgeColor(roleBadgeText), 7, 0));
        badge.setIncludeFontPadding(false);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(px(badgeWidth), px(18));
        badgeParams.leftMargin = px(5);
        nameRow.addView(badge, badgeParams);

        if (showSubtitle) {
            TextView status = text(context, subtitle, 13, 0xff777777, false);
            status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            status.setSingleLine(true);
            status.setEllipsize(TextUtils.TruncateAt.END);
            rowFrame.addView(status, LayoutHelper.createFrame(s(textWidth), s(26), Gravity.TOP | Gravity.LEFT, s(74), s(40), 0, 0));
        }

        View rowSeparator = new View(context);
        rowSeparator.setBackgroundColor(0xffdcdcdc);
        rowFrame.addView(rowSeparator, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1f, Gravity.BOTTOM | Gravity.LEFT, s(4), 0, s(4), 0));

        // Invite mode always gets a button; other modes get one only when the matching permission
        // check passes for this row.
        if (mode == MODE_INVITE) {
            addActionButton(context, rowFrame, StringDecoder.decodeString("").intern(), 0xffeaf3ff, 0xff2f72e8, () -> inviteMember(context, row));
        } else if (mode == MODE_REMOVE && canRemoveMember(row)) {
            addActionButton(context, rowFrame, StringDecoder.decodeString("").intern(), 0xfffff2f2, 0xffe53935, () -> removeMember(context, row));
        } else if (mode == MODE_MUTED && canToggleMuteMember(row)) {
            addActionButton(context, rowFrame, StringDecoder.decodeString("").intern(), 0xffeaf3ff, 0xff2f72e8, () -> setMemberMuted(context, row, false));
        } else if (mode == MODE_TRANSFER && canTransferOwner(row)) {
            addActionButton(context, rowFrame, StringDecoder.decodeString("").intern(), 0xfffff4e5, 0xffff8a00, () -> confirmTransferOwner(context, row));
        } else if (mode == MODE_ALL && canShowManageButton(row)) {
            addActionButton(context, rowFrame, StringDecoder.decodeString("").intern(), 0xffeaf3ff, 0xff2f72e8, () -> showMemberManageDialog(context, row));
        }
    }

    /**
     * Zero only in MODE_ALL without manage rights, which gives the name column the wider 259dp
     * layout.
     */
    private int actionWidth() {
        return mode == MODE_ALL && !canManage ? 0 : MEMBER_ACTION_WIDTH_DP;
    }

    /**
     * Tries the shared avatar helper for the selected account, and draws a coloured circle with an
     * initial when qaPreview is on or the helper returns null.
     */
    private View createMemberAvatar(Context context, MemberRow row) {
        if (!qaPreview) {
            View avatar = GatUserAvatarHelper.createUserAvatar(context, UserConfig.selectedAccount, row == null ? 0L : row.userId, row == null ? "" : row.name, px(26), px(19), true);
            if (avatar != null) {
                return avatar;
            }
        }
        TextView avatar = text(context, avatarInitial(row == null ? "" : row.name), 22, 0xffffffff, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(circleDrawable(memberAvatarColor(row == null ? 0 : row.userId), 0));
        return avatar;
    }

    /**
     * A positive id picks colour id % 5, so user 12 gets index 2 (0xff8e85ee); zero or negative
     * ids always get the first colour.
     */
    private int memberAvatarColor(long seed) {
        final int[] colors = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5};
        return colors[seed > 0 ? (int) (Math.abs(seed) % 5) : 0];
    }

    /**
     * Returns the first character of the trimmed name, or the fallback for null, empty or blank
     * input.
     */
    private String avatarInitial(String value) {
        String fallback = StringDecoder.decodeString("").intern();
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? fallback : trimmed.substring(0, 1);
    }

    /**
     * Invite mode uses one fixed label; otherwise the normalized role is matched against two known
     * roles, and anything else gets the default label.
     */
    private String memberRoleBadgeText(MemberRow row) {
        if (mode == MODE_INVITE) {
            return StringDecoder.decodeString("").intern();
        }
        String role = normalizedRole(row == null ? "" : row.role);
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), role)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), role)) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Colour is chosen by label text, so it must use the same strings as memberRoleBadgeText;
     * unknown labels are grey.
     */
    private int memberRoleBadgeColor(String roleText) {
        if (StringDecoder.decodeString("").intern().equals(roleText)) {
            return 0xffff8a00;
        }
        if (StringDecoder.decodeString("").intern().equals(roleText)) {
            return 0xff2f72e8;
        }
        if (StringDecoder.decodeString("").intern().equals(roleText)) {
            return 0xff00a887;
        }
        return 0xff8f8f8f;
    }

    /**
     * One label gets a 64dp badge and every other label 48dp; the width also reduces the name's
     * maximum width.
     */
    private int memberRoleBadgeWidth(String roleText) {
        return StringDecoder.decodeString("").intern().equals(roleText) ? 64 : 48;
    }

    /**
     * Only muted rows get a subtitle; the empty result makes addMemberRow skip the subtitle line
     * and centre the name.
     */
    private String memberSubtitle(MemberRow row) {
        return row != null && row.muted ? StringDecoder.decodeString("").intern() : DEFAULT_GROUP_ID;
    }

    /**
     * Adds a 58 by 34 button aligned right, 12 design dp from the edge, that runs the given action
     * on tap.
     */
    private void addActionButton(Context context, FrameLayout row, String text, int bgColor, int textColor, Runnable action) {
        TextView button = text(context, text, 13, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(bgColor, 7, 0xffdddddd));
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        row.addView(button, LayoutHelper.createFrame(s(MEMBER_ACTION_WIDTH_DP), s(34), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(12), 0));
    }

    /**
     * Places the child by its top-left corner in design dp; every argument goes through s, so it
     * scales with the screen.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(s(width), s(height), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
    }

    /**
     * Draws a full-width line one design dp high at the given vertical design offset.
     */
    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addView(parent, line, DESIGN_WIDTH_DP, 1, 0, y);
    }

    /**
     * Skipped while loading, so createView followed by onResume or a footer tap does not start a
     * second invite load.
     */
    private void loadInviteCandidates(Context context) {
        if (!membersLoading) {
            loadInviteCandidates(context, false);
        }
    }

    /**
     * Resets all list state and bumps the invite generation, so a response to an older request is
     * ignored. With delayed=true the list shows loading at once and the first page is requested
     * 250ms later; each new keystroke cancels that runnable.
     */
    private void loadInviteCandidates(Context context, boolean delayed) {
        cancelMemberSearch();
        cancelInviteTimeout();
        final int generation = ++inviteLoadGeneration;
        inviteLoadAccount = currentAccount;
        inviteLoadUserId = getUserConfig().getClientUserId();
        // Cleared so loadInvitePage's membersLoading guard lets this first page through.
        membersLoading = false;
        membersLoaded = false;
        canInvite = false;
        loadError = DEFAULT_GROUP_ID;
        members.clear(); loadedMemberIds.clear(); loadedMemberOffsets.clear(); nextMemberOffset = "";
        // Needs a positive chat, a signed-in user and the fragment's account being the selected
        // one; otherwise an error is shown and no request is sent.
        if (chatId <= 0 || inviteLoadUserId <= 0 || inviteLoadAccount != UserConfig.selectedAccount) {
            loadError = StringDecoder.decodeString("").intern();
            renderMembers(context);
            return;
        }
        if (delayed) {
            membersLoading = true;
            renderMembers(context);
            memberSearchRunnable = () -> {
                memberSearchRunnable = null;
                // isCurrentInviteLoad requires membersLoading, which the delayed branch set to
                // true above; the runnable clears it again so loadInvitePage will run.
                if (!isCurrentInviteLoad(generation)) return;
                membersLoading = false;
                loadInvitePage(context, generation, "");
            };
            AndroidUtilities.runOnUIThread(memberSearchRunnable, 250);
        } else {
            loadInvitePage(context, generation, "");
        }
    }

    /**
     * Requests one invite page at offset; it does nothing if a page is already loading, the
     * generation is old, the mode changed or the account or user differs from the ones captured at
     * load start.
     */
    private void loadInvitePage(Context context, int generation, String offset) {
        if (membersLoading || generation != inviteLoadGeneration || mode != MODE_INVITE || isFinished ||
                inviteLoadAccount != UserConfig.selectedAccount || currentAccount != inviteLoadAccount ||
                inviteLoadUserId != getUserConfig().getClientUserId()) {
            return;
        }
        membersLoading = true;
        loadError = DEFAULT_GROUP_ID;
        final long requestChatId = chatId;
        final String requestGroupId = groupId;
        final String requestKeyword = searchQuery.trim();
        // One-element array shared by the timeout and response lambdas, so whichever runs first
        // handles the result and the other returns.
        final boolean[] loadFinished = new boolean[1];
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), requestChatId);
            payload.put(StringDecoder.decodeString("").intern(), requestKeyword);
            payload.put(StringDecoder.decodeString("").intern(), offset);
            // Page size of 50, the same limit the response check enforces on the items array.
            payload.put(StringDecoder.decodeString("").intern(), 50);
        } catch (Exception ignored) {}
        renderMembers(context);
        // After 15 seconds without a response the load ends with an error; a response that comes
        // later finds loadFinished set and is dropped.
        inviteLoadTimeout = () -> {
            if (loadFinished[0] || !isCurrentInviteLoad(generation)) return;
            loadFinished[0] = true;
            finishInviteLoad(context, StringDecoder.decodeString("").intern());
        };
        AndroidUtilities.runOnUIThread(inviteLoadTimeout, 15000);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorCode, dto) -> {
            // Also dropped when the chat, group or trimmed keyword differ from the values sent,
            // because the page would belong to another search.
            if (loadFinished[0] || !isCurrentInviteLoad(generation) || requestChatId != chatId || !TextUtils.equals(requestGroupId, groupId) || !requestKeyword.equals(searchQuery.trim())) {
                return;
            }
            loadFinished[0] = true;
            cancelInviteTimeout();
            if (ok && dto != null) {
                JSONObject group = dto.optJSONObject(StringDecoder.decodeString("").intern());
                // Accepted only if the echoed chat id matches and three group flags hold exact
                // Boolean values; a missing or non-Boolean flag counts as failure.
                if (dto.optLong(StringDecoder.decodeString("").intern(), 0) == requestChatId && group != null &&
                        Boolean.TRUE.equals(group.opt(StringDecoder.decodeString("").intern())) &&
                        Boolean.FALSE.equals(group.opt(StringDecoder.decodeString("").intern())) &&
                        Boolean.TRUE.equals(group.opt(StringDecoder.decodeString("").intern()))) {
                    JSONArray items = dto.optJSONArray(StringDecoder.decodeString("").intern());
                    String nextOffset = dto.optString(StringDecoder.decodeString("").intern(), "");
                    // Rejects a missing items array, more than 50 items, or an empty page that
                    // still claims a next offset.
                    if (items == null || items.length() > 50 || items.length() == 0 && !TextUtils.isEmpty(nextOffset)) {
                        finishInviteLoad(context, StringDecoder.decodeString("").intern());
                        return;
                    }
                    // Long.parseLong throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so non-numeric offsets land in the same catch; a
                    // first page counts its offset as 0, so offset "" with next "50" passes, while
                    // offset "50" with next "50" fails.
                    try {
                        // Offsets must be numeric, strictly increasing and not seen before.
                        if (!TextUtils.isEmpty(nextOffset) && (Long.parseLong(nextOffset) <= (TextUtils.isEmpty(offset) ? 0 : Long.parseLong(offset)) || loadedMemberOffsets.contains(nextOffset))) throw new IllegalArgumentException();
                    } catch (IllegalArgumentException e) {
                        finishInviteLoad(context, StringDecoder.decodeString("").intern());
                        return;
                    }
                    // Permissions are taken from the group object of each accepted page, so they
                    // can change between pages.
                    canInvite = true;
                    canManage = Boolean.TRUE.equals(group.opt(StringDecoder.decodeString("").intern()));
                    actorIsOwner = Boolean.TRUE.equals(group.opt(StringDecoder.decodeString("").intern()));
                    // The offset just served is recorded only after its rows are appended, so a
                    // later page that points back to it is rejected.
                    appendFriendCandidates(items); loadedMemberOffsets.add(offset);
                    nextMemberOffset = nextOffset;
                    finishInviteLoad(context, DEFAULT_GROUP_ID);
                } else {
                    finishInviteLoad(context, StringDecoder.decodeString("").intern());
                }
            } else {
                // Failure shows the server error text formatted for display, or a fixed message
                // when that is empty.
                finishInviteLoad(context, firstNonEmpty(GatUserMessage.forDisplay(errorCode, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern()));
            }
        });
    }

    /**
     * Sets membersLoaded only on success; any error also turns off inviting until a later page
     * succeeds.
     */
    private void finishInviteLoad(Context context, String error) {
        cancelInviteTimeout();
        membersLoading = false;
        if (TextUtils.isEmpty(error)) membersLoaded = true;
        loadError = error;
        if (!TextUtils.isEmpty(error)) {
            canInvite = false;
        }
        renderMembers(context);
    }

    /**
     * Because membersLoading must be true, timeouts and responses that arrive after
     * finishInviteLoad or onPause fail this check.
     */
    private boolean isCurrentInviteLoad(int generation) {
        return generation == inviteLoadGeneration && membersLoading && !isFinished &&
                mode == MODE_INVITE && inviteLoadAccount == UserConfig.selectedAccount &&
                currentAccount == inviteLoadAccount && inviteLoadUserId == getUserConfig().getClientUserId();
    }

    private void cancelInviteTimeout() {
        if (inviteLoadTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(inviteLoadTimeout);
        }
        inviteLoadTimeout = null;
    }

    private void loadMembers(Context context) {
        loadMembers(context, false);
    }

    /**
     * Clears all list state and bumps the generation with no membersLoading guard, so this call
     * always restarts; the older response is discarded by the generation check in loadMemberPage.
     */
    private void loadMembers(Context context, boolean delayed) {
        cancelMemberSearch();
        memberLoadGeneration++; memberLoadAccount = UserConfig.selectedAccount; membersLoading = false;
        membersLoaded = false; members.clear(); loadedMemberIds.clear(); loadedMemberOffsets.clear();
        nextMemberOffset = ""; loadError = ""; canViewMemberProfiles = false;
        // Member pages need a positive chat id; otherwise only an error is shown.
        if (chatId <= 0) {
            loadError = StringDecoder.decodeString("").intern(); renderMembers(context); return;
        }
        if (delayed) {
            int generation = memberLoadGeneration; membersLoading = true; renderMembers(context);
            // The generation is captured when the debounce is scheduled, so a newer loadMembers
            // call makes this runnable return without loading.
            memberSearchRunnable = () -> { memberSearchRunnable = null; if (generation != memberLoadGeneration) return; membersLoading = false; loadMemberPage(context, DEFAULT_GROUP_ID, generation); };
            AndroidUtilities.runOnUIThread(memberSearchRunnable, 250);
        } else loadMemberPage(context, DEFAULT_GROUP_ID, memberLoadGeneration);
    }

    /**
     * Loads the next page when the bottom of the list is within 152 design dp of the viewport. For
     * example, with scrollY 1000, height 800 and a list 1900px tall, 1900 ≤ 1800 + px(152) (304px
     * at density 2 and scale 1), so a page is requested.
     */
    private void loadVisibleMemberPage(Context context) {
        if (qaPreview || membersLoading || !TextUtils.isEmpty(loadError) || TextUtils.isEmpty(nextMemberOffset) || memberScrollView == null || list == null || memberScrollView.getHeight() == 0 || isPaused()) return;
        int viewportBottom = memberScrollView.getScrollY() + memberScrollView.getHeight();
        if (list.getHeight() <= viewportBottom + px(152)) {
            if (mode == MODE_INVITE) loadInvitePage(context, inviteLoadGeneration, nextMemberOffset);
            else loadMemberPage(context, nextMemberOffset, memberLoadGeneration);
        }
    }

    private void cancelMemberSearch() {
        if (memberSearchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(memberSearchRunnable);
            memberSearchRunnable = null;
        }
    }

    /**
     * Requests one member page; the chat, group and mode are captured so a response for another
     * context is ignored.
     */
    private void loadMemberPage(Context context, String offset, int generation) {
        if (membersLoading || generation != memberLoadGeneration) return;
        membersLoading = true; loadError = ""; final long requestChatId = chatId; final String requestGroupId = groupId; final int requestMode = mode;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload); payload.put(StringDecoder.decodeString("").intern(), 50); payload.put(StringDecoder.decodeString("").intern(), offset);
            // All mode adds one extra field, muted mode asks for muted members only, and all and
            // remove modes send the trimmed search keyword.
            if (mode == MODE_ALL) payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            if (mode == MODE_MUTED) payload.put(StringDecoder.decodeString("").intern(), true);
            if (mode == MODE_ALL || mode == MODE_REMOVE) payload.put(StringDecoder.decodeString("").intern(), searchQuery.trim());
        } catch (Exception ignored) {}
        renderMembers(context);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorCode, dto) -> {
            // Besides the generation, the account, chat, group and mode must all still match the
            // values at send time.
            if (generation != memberLoadGeneration || memberLoadAccount != UserConfig.selectedAccount || requestChatId != chatId || !TextUtils.equals(requestGroupId, groupId) || requestMode != mode) return;
            membersLoading = false;
            if (ok && dto != null) {
                // A missing actor object sets both canManage and actorIsOwner to false.
                membersLoaded = true; canViewMemberProfiles = GatGroupPrivacy.canViewProfiles(dto); JSONObject actor = dto.optJSONObject(StringDecoder.decodeString("").intern()); canManage = actor != null && actor.optBoolean(StringDecoder.decodeString("").intern(), false); actorIsOwner = actor != null && actor.optBoolean(StringDecoder.decodeString("").intern(), false);
                // An empty offset marks the first page, which replaces the rows; later pages are
                // appended.
                if (TextUtils.isEmpty(offset)) applyMembers(dto.optJSONArray(StringDecoder.decodeString("").intern()));
                else appendMembers(dto.optJSONArray(StringDecoder.decodeString("").intern()));
                loadedMemberOffsets.add(offset);
                nextMemberOffset = dto.optString(StringDecoder.decodeString("").intern(), "");
                // A next offset already fetched would cycle forever, so paging stops and an error
                // is shown.
                if (!TextUtils.isEmpty(nextMemberOffset) && loadedMemberOffsets.contains(nextMemberOffset)) { nextMemberOffset = ""; loadError = StringDecoder.decodeString("").intern(); }
                // In muted mode a page with no muted rows does not render; the next page is
                // fetched at once, since membersLoading was cleared above, until a muted row, the
                // last page or an error appears.
                if (mode == MODE_MUTED && displayMembers().isEmpty() && !TextUtils.isEmpty(nextMemberOffset) && TextUtils.isEmpty(loadError)) loadMemberPage(context, nextMemberOffset, generation);
                else renderMembers(context);
            } else { loadError = firstNonEmpty(errorCode, StringDecoder.decodeString("").intern()); renderMembers(context); }
        });
    }

    /**
     * Clears the rows and the id set so duplicates are counted only within the new result.
     */
    private void applyMembers(JSONArray items) {
        members.clear(); loadedMemberIds.clear(); appendMembers(items);
    }

    /**
     * The user id comes from one key, falling back to a second; the name comes from two keys,
     * falling back to a prefix plus the id. Rows with no name, a non-positive id or an id already
     * seen are skipped, since loadedMemberIds.add returns false for duplicates.
     */
    private void appendMembers(JSONArray items) {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long userId = item.optLong(StringDecoder.decodeString("").intern(), item.optLong(StringDecoder.decodeString("").intern(), 0));
            String name = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""), userId > 0 ? StringDecoder.decodeString("").intern() + userId : "");
            String uid = item.optString(StringDecoder.decodeString("").intern(), "");
            String role = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""));
            boolean muted = item.optBoolean(StringDecoder.decodeString("").intern(), false);
            if (TextUtils.isEmpty(name) || userId <= 0 || !loadedMemberIds.add(userId)) continue;
            MemberRow row = new MemberRow();
            row.userId = userId;
            row.name = name;
            row.displayUid = uid; row.role = role; row.muted = muted; members.add(row);
        }
    }

    /**
     * Builds invite rows, leaving out the signed-in user captured at load start; each gets a
     * lowercase searchText and a default role and is never muted.
     */
    private void appendFriendCandidates(JSONArray items) {
        if (items == null) return;
        long excludedUserId = inviteLoadUserId;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long friendUid = item.optLong(StringDecoder.decodeString("").intern(), 0);
            // The user id key falls back to the friend id read just above.
            long userId = item.optLong(StringDecoder.decodeString("").intern(), friendUid);
            if (userId <= 0 || userId == excludedUserId || !loadedMemberIds.add(userId)) continue;
            String name = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""), userId > 0 ? StringDecoder.decodeString("").intern() + userId : "");
            if (TextUtils.isEmpty(name)) continue;
            MemberRow row = new MemberRow();
            row.userId = userId;
            row.name = name;
            row.displayUid = GatDisplayUid.value(item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""));
            row.searchText = (name + StringDecoder.decodeString("").intern() + item.optString(StringDecoder.decodeString("").intern(), "") + StringDecoder.decodeString("").intern() + item.optString(StringDecoder.decodeString("").intern(), "") + StringDecoder.decodeString("").intern() + row.displayUid + StringDecoder.decodeString("").intern() + item.optString(StringDecoder.decodeString("").intern(), "")).toLowerCase(Locale.ROOT);
            row.role = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""), item.optString(StringDecoder.decodeString("").intern(), ""), StringDecoder.decodeString("").intern());
            row.muted = false;
            members.add(row);
        }
    }

    /**
     * For all mode and invite mode without a local search it returns the shared members list
     * itself, so callers must not change it; the other branches return filtered copies.
     */
    private ArrayList<MemberRow> displayMembers() {
        String keyword = searchQuery.trim().toLowerCase(Locale.ROOT);
        if (qaPreview && mode == MODE_INVITE && !TextUtils.isEmpty(keyword)) {
            ArrayList<MemberRow> result = new ArrayList<>();
            for (MemberRow row : members) {
                // Rows without searchText, such as those from addQaMember, are searched by name
                // and display uid.
                String searchableText = row.searchText != null ? row.searchText : (row.name + StringDecoder.decodeString("").intern() + row.displayUid).toLowerCase(Locale.ROOT);
                if (searchableText.contains(keyword)) result.add(row);
            }
            return result;
        }
        if (mode == MODE_TRANSFER) {
            ArrayList<MemberRow> result = new ArrayList<>();
            for (MemberRow row : members) if (canTransferOwner(row)) result.add(row);
            return result;
        }
        if (mode == MODE_REMOVE) {
            ArrayList<MemberRow> result = new ArrayList<>();
            for (MemberRow row : members) if (canRemoveMember(row)) result.add(row);
            return result;
        }
        if (mode != MODE_MUTED) return members;
        ArrayList<MemberRow> result = new ArrayList<>();
        for (MemberRow row : members) if (row.muted) result.add(row);
        return result;
    }

    /**
     * A non-empty search in all or remove mode takes priority over the mode's own empty text;
     * invite mode has separate texts for searched and unsearched lists.
     */
    private String emptyText() {
        if ((mode == MODE_ALL || mode == MODE_REMOVE) && !TextUtils.isEmpty(searchQuery.trim())) return StringDecoder.decodeString("").intern();
        if (mode == MODE_INVITE) return TextUtils.isEmpty(searchQuery.trim()) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        if (mode == MODE_MUTED) return StringDecoder.decodeString("").intern();
        if (mode == MODE_REMOVE) return StringDecoder.decodeString("").intern();
        if (mode == MODE_TRANSFER) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Adds a row directly, with no id de-duplication and muted left false.
     */
    private void addQaMember(long uid, String name, String displayUid, String role) {
        MemberRow row = new MemberRow();
        row.userId = uid;
        row.name = name;
        row.displayUid = displayUid;
        row.role = role;
        members.add(row);
    }

    /**
     * True when any of the five row actions is allowed, which decides whether MODE_ALL shows the
     * manage button.
     */
    private boolean canShowManageButton(MemberRow row) {
        return canRemoveMember(row) || canTransferOwner(row) || canSetAdmin(row) || canUnsetAdmin(row) || canToggleMuteMember(row);
    }

    /**
     * Needs manage rights and a valid target that is neither self nor owner; an admin actor who is
     * not owner cannot remove another admin, while the owner can.
     */
    private boolean canRemoveMember(MemberRow row) {
        return canManage && validTarget(row) && !isSelf(row) && !isOwner(row) && (actorIsOwner || !isAdmin(row));
    }

    /**
     * Only the owner may transfer, to any valid member other than self or the current owner;
     * confirmTransferOwner also requires canManage.
     */
    private boolean canTransferOwner(MemberRow row) {
        return actorIsOwner && validTarget(row) && !isSelf(row) && !isOwner(row);
    }

    /**
     * Owner only, for valid members that are not self, not owner and not already admin.
     */
    private boolean canSetAdmin(MemberRow row) {
        return actorIsOwner && validTarget(row) && !isSelf(row) && !isOwner(row) && !isAdmin(row);
    }

    /**
     * Owner only, for a valid target other than self whose normalized role is admin.
     */
    private boolean canUnsetAdmin(MemberRow row) {
        return actorIsOwner && validTarget(row) && !isSelf(row) && isAdmin(row);
    }

    /**
     * Uses the same rule as removal, so whoever can remove a member can also toggle their mute.
     */
    private boolean canToggleMuteMember(MemberRow row) {
        return canManage && validTarget(row) && !isSelf(row) && !isOwner(row) && (actorIsOwner || !isAdmin(row));
    }

    private boolean validTarget(MemberRow row) {
        return row != null && row.userId > 0;
    }

    private boolean isOwner(MemberRow row) {
        return validTarget(row) && TextUtils.equals(StringDecoder.decodeString("").intern(), normalizedRole(row.role));
    }

    private boolean isAdmin(MemberRow row) {
        return validTarget(row) && TextUtils.equals(StringDecoder.decodeString("").intern(), normalizedRole(row.role));
    }

    /**
     * Compares with the client user of UserConfig.selectedAccount, not with currentAccount.
     */
    private boolean isSelf(MemberRow row) {
        return validTarget(row) && row.userId == UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
    }

    /**
     * Maps three normalized roles to display labels; any other role is returned trimmed, or a
     * fallback label when it is blank.
     */
    private String roleText(String role) {
        String normalized = normalizedRole(role);
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), normalized)) return StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), normalized)) return StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), normalized)) return StringDecoder.decodeString("").intern();
        return firstNonEmpty(role, StringDecoder.decodeString("").intern());
    }

    /**
     * Lowercases the trimmed role with the default locale; some aliases are compared with the raw
     * role instead, which is case-sensitive and untrimmed. Known aliases collapse to three
     * canonical values, and anything else is returned lowercased.
     */
    private String normalizedRole(String role) {
        String normalized = role == null ? "" : role.trim().toLowerCase();
        if (StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(role) || StringDecoder.decodeString("").intern().equals(role)) return StringDecoder.decodeString("").intern();
        if (StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(role)) return StringDecoder.decodeString("").intern();
        if (StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(normalized) || StringDecoder.decodeString("").intern().equals(role) || StringDecoder.decodeString("").intern().equals(role)) return StringDecoder.decodeString("").intern();
        return normalized;
    }

    /**
     * The first check that fails picks the message, in the same order the can* predicates test
     * their conditions.
     */
    private String memberActionBlockedText(MemberRow row) {
        if (!canManage) return StringDecoder.decodeString("").intern();
        if (!validTarget(row)) return StringDecoder.decodeString("").intern();
        if (isSelf(row)) return StringDecoder.decodeString("").intern();
        if (isOwner(row)) return StringDecoder.decodeString("").intern();
        if (!actorIsOwner && isAdmin(row)) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Each check has its own toast and ends the method; only when all pass does the dialog appear,
     * and its positive button submits the transfer.
     */
    private void confirmTransferOwner(Context context, MemberRow row) {
        if (!canManage) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!actorIsOwner) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (row == null || row.userId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long selfUid = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        if (row.userId == selfUid) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isOwner(row)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canTransferOwner(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern() + row.name + StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> submitMemberAction(context, StringDecoder.decodeString("").intern(), row, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
        showDialog(builder.create());
    }

    /**
     * Removal has no confirm dialog; the row's user id is sent as the target value.
     */
    private void removeMember(Context context, MemberRow row) {
        if (!canManage) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (row == null || row.userId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long selfUid = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        if (row.userId == selfUid) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isOwner(row)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canRemoveMember(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        submitMemberAction(context, StringDecoder.decodeString("").intern(), row, StringDecoder.decodeString("").intern(), row.userId, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    /**
     * Inviting needs a finished, successful invite load for the same account and user that are
     * current now.
     */
    private void inviteMember(Context context, MemberRow row) {
        if (membersLoading || !membersLoaded || !canInvite || inviteLoadAccount != UserConfig.selectedAccount ||
                currentAccount != inviteLoadAccount || inviteLoadUserId != getUserConfig().getClientUserId()) {
            Toast.makeText(context, membersLoading ? "" : "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validTarget(row)) { Toast.makeText(context, "", Toast.LENGTH_SHORT).show(); return; }
        long selfUid = getUserConfig().getClientUserId(); if (isSelf(row)) { Toast.makeText(context, "", Toast.LENGTH_SHORT).show(); return; }
        // The guard rejects a second tap while an invite is in flight; chat, group, account and
        // user are captured to check the response later.
        if (actionSubmitting) return; actionSubmitting = true; final int requestAccount = currentAccount; final long requestSelfUid = selfUid, requestChatId = chatId; final String requestGroupId = groupId;
        JSONObject payload = new JSONObject();
        try { putGroupPayload(payload); JSONArray memberIds = new JSONArray(); memberIds.put(row.userId); payload.put(StringDecoder.decodeString("").intern(), memberIds); } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorCode, dto) -> {
            // actionSubmitting is cleared before the other checks, so a dropped response still
            // allows the next action.
            actionSubmitting = false; if (isFinished || isPaused() || mode != MODE_INVITE || currentAccount != requestAccount || requestAccount != UserConfig.selectedAccount || requestSelfUid != getUserConfig().getClientUserId() || requestChatId != chatId || !TextUtils.equals(requestGroupId, groupId)) return;
            String text = ok ? StringDecoder.decodeString("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorCode, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern());
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            // On success the candidates reload from the first page right away, without the
            // debounce.
            if (ok) loadInviteCandidates(context, false);
        });
    }

    /**
     * Sends the group fields, the row's user id and one targetField/targetValue pair. For mute
     * requests, as the repository detects them, a response after leaving or switching chat or
     * account is dropped silently and success does not reload the list; other successes reload it.
     */
    private void submitMemberAction(Context context, String actionName, MemberRow row, String targetField, Object targetValue, String successText, String fallbackError) {
        if (actionSubmitting) return; actionSubmitting = true;
        JSONObject payload = new JSONObject();
        try { putGroupPayload(payload); payload.put(StringDecoder.decodeString("").intern(), row.userId); payload.put(targetField, targetValue); } catch (Exception ignored) {}
        final boolean muteAction = GatProtocolRepository.isGroupMemberMuteRequest(actionName, payload); final long requestChatId = chatId; final int requestAccount = currentAccount;
        protocolRepository.invokeBizRaw(actionName, payload, (ok, errorCode, dto) -> {
            actionSubmitting = false; if (muteAction && (isFinished || getParentActivity() == null || requestChatId != chatId || requestAccount != UserConfig.selectedAccount)) return;
            String text = ok ? successText : firstNonEmpty(GatUserMessage.forDisplay(errorCode, fallbackError), fallbackError);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); if (ok && !muteAction) loadMembers(context);
        });
    }

    /**
     * Checks the matching admin rule first and shows the blocking reason when it fails.
     */
    private void setMemberAdmin(Context context, MemberRow row, boolean adminRole) {
        if (adminRole && !canSetAdmin(row) || !adminRole && !canUnsetAdmin(row)) { Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show(); return; }
        String role = adminRole ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        String success = adminRole ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        String error = adminRole ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        submitMemberAction(context, StringDecoder.decodeString("").intern(), row, StringDecoder.decodeString("").intern(), role, success, error);
    }

    /**
     * The same permission rule applies to muting and unmuting; only the value sent and the
     * messages differ.
     */
    private void setMemberMuted(Context context, MemberRow row, boolean muted) {
        if (!canToggleMuteMember(row)) { Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show(); return; }
        String muteValue = muted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        String success = muted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        String error = muted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        submitMemberAction(context, StringDecoder.decodeString("").intern(), row, StringDecoder.decodeString("").intern(), muteValue, success, error);
    }

    /**
     * Labels are added in a fixed order, and the click handler finds the action by comparing label
     * text, so every label must stay unique.
     */
    private void showMemberManageDialog(Context context, MemberRow row) {
        if (row == null || row.userId <= 0) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
        ArrayList<String> labels = new ArrayList<>();
        if (canToggleMuteMember(row)) labels.add(row.muted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        if (canSetAdmin(row)) labels.add(StringDecoder.decodeString("").intern());
        if (canUnsetAdmin(row)) labels.add(StringDecoder.decodeString("").intern());
        if (canTransferOwner(row)) labels.add(StringDecoder.decodeString("").intern());
        if (canRemoveMember(row)) labels.add(StringDecoder.decodeString("").intern());
        if (labels.isEmpty()) { Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show(); return; }
        if (getParentActivity() == null) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(firstNonEmpty(row.name, StringDecoder.decodeString("").intern()));
        builder.setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> { String action = labels.get(which); if (StringDecoder.decodeString("").intern().equals(action)) setMemberMuted(context, row, true); else if (StringDecoder.decodeString("").intern().equals(action)) setMemberMuted(context, row, false); else if (StringDecoder.decodeString("").intern().equals(action)) setMemberAdmin(context, row, true); else if (StringDecoder.decodeString("").intern().equals(action)) setMemberAdmin(context, row, false); else if (StringDecoder.decodeString("").intern().equals(action)) confirmTransferOwner(context, row); else if (StringDecoder.decodeString("").intern().equals(action)) removeMember(context, row); });
        showDialog(builder.create());
    }
    /**
     * The group id is always sent, and chat_id is added only when chatId is positive.
     */
    private void putGroupPayload(JSONObject payload) {
        if (payload == null) {
            return;
        }
        try {
            payload.put(StringDecoder.decodeString("").intern(), currentGroupId());
            if (chatId > 0) {
                payload.put(StringDecoder.decodeString("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers groupId, then a positive chatId as text, then a fixed fallback.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        if (chatId > 0) {
            return String.valueOf(chatId);
        }
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Returns the first value that is not blank after trimming, already trimmed: ("  ", null, "
     * Ann ") gives "Ann"; null or all blank gives "".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return DEFAULT_GROUP_ID;
        }
        for (String value : values) {
            String next = value == null ? DEFAULT_GROUP_ID : value.trim();
            if (!TextUtils.isEmpty(next)) {
                return next;
            }
        }
        return DEFAULT_GROUP_ID;
    }

    /**
     * Font size is scaled with sf, so text grows and shrinks with the layout.
     */
    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private ImageView cutImage(Context context, int drawable, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        view.setScaleType(scaleType);
        return view;
    }

    /**
     * A stroke colour of 0 means no border, so fully transparent black cannot be used as a stroke.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private String pageTitle() {
        if (mode == MODE_INVITE) return StringDecoder.decodeString("").intern();
        if (mode == MODE_REMOVE) return StringDecoder.decodeString("").intern();
        if (mode == MODE_MUTED) return StringDecoder.decodeString("").intern();
        if (mode == MODE_TRANSFER) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Derives the factor from the display width in dp, so a 360dp screen gives 0.96; a zero width
     * falls back to a factor of 1.
     */
    private void updateScaleFactor() {
        float screenWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidth <= 0f) {
            screenWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidth / (float) DESIGN_WIDTH_DP;
    }

    /**
     * Converts scaled design dp to pixels for padding, strokes and LayoutParams that need pixel
     * values.
     */
    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Scales design dp for LayoutHelper arguments and leaves negative values, such as
     * MATCH_PARENT, unchanged.
     */
    private int s(int value) {
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    /**
     * Always false, so the parent tabs never take horizontal swipes over this screen.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean forward) {
        return false;
    }

    @Override
    public void onParentScrollToTop() {
        MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
    }

    /**
     * Reacts only to mute changes for this account where the first argument is this chat and the
     * second is the client user id; any other notification is ignored.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id != NotificationCenter.gatGroupMemberMuteChanged || account != currentAccount || args.length < 2
                || !(args[0] instanceof Long) || ((Long) args[0]).longValue() != chatId
                || !(args[1] instanceof Long) || ((Long) args[1]).longValue() != getUserConfig().getClientUserId()) return;
        // Invite lists and qaPreview rows do not depend on mute state, so they are left alone.
        if (qaPreview || isFinished || mode == MODE_INVITE) return;
        // Discard results of any page request still in flight; they predate the mute change.
        memberLoadGeneration++;
        membersLoading = false;
        // The reload runs only when the fragment is visible on the selected account; otherwise the
        // next resume loads.
        if (account == UserConfig.selectedAccount && !isPaused() && getParentActivity() != null) loadMembers(getParentActivity());
    }

    /**
     * Bumps the relevant generation so responses during the pause are ignored; invite mode also
     * turns off inviting until onResume loads again.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelMemberSearch();
        if (mode == MODE_INVITE && !qaPreview) {
            inviteLoadGeneration++;
            cancelInviteTimeout();
            membersLoading = false;
            canInvite = false;
        } else if (!qaPreview) {
            memberLoadGeneration++;
            membersLoading = false;
        }
    }

    /**
     * Invite mode calls the guarded loader, which does nothing while a load runs; other modes
     * reload only when nothing is loading, so the load started in createView is not doubled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!qaPreview && getParentActivity() != null) {
            if (mode == MODE_INVITE) {
                loadInviteCandidates(getParentActivity());
            } else if (!membersLoading) {
                loadMembers(getParentActivity());
            }
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Holds one list row; searchText is set only for invite candidates, and muted only from member
     * pages.
     */
    private static class MemberRow {
        long userId;
        String name;
        String displayUid;
        String searchText;
        String role;
        boolean muted;
    }
}
