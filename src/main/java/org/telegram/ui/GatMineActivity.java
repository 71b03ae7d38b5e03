/*
 * Builds the profile tab as a fixed design laid out on a 1125-pixel-wide canvas, where every size
 * is divided by 3 to get dp and then scaled to the screen width. The header (avatar, name, level
 * badge, membership badge, member id) is filled first from a per-account SharedPreferences cache
 * and then from the server's mine-home response, which is written back to that cache. Below the
 * header sit seven action rows that open other screens, a logout button and the build version. Two
 * overlay layers sit above the scroll content: an optional top-right menu and a share panel.
 * profileRevision and mineHomeRequestInFlight coordinate notification-driven name changes with
 * pending mine-home requests.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatMineActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * The menu geometry constants are in design pixels, like every other coordinate here. They
     * only take effect through addView, which divides by 3 and then scales.
     */
    private static final float MENU_PANEL_LEFT_PX = 780f;
    private static final float MENU_PANEL_TOP_PX = 100f;
    private static final float MENU_ROW_LEFT_PX = 790f;
    private static final float MENU_ROW_WIDTH_PX = 290f;
    private static final float MENU_ROW_HEIGHT_PX = 78f;
    private static final float MENU_FIRST_ROW_TOP_PX = 113f;
    private static final float MENU_ROW_STEP_PX = 82f;

    private static final float MENU_ARROW_LEFT_PX = 1010f;
    private static final float MENU_ARROW_TOP_PX = 70f;


    private static final String QA_PREFS = ""; //文件名
    private static final String MINE_HOME_CACHE_PREFS = ""; //我的首页本地缓存文件名。
    private static final String CACHE_NICKNAME = "";
    private static final String CACHE_MEMBER_ID = "";
    private static final String CACHE_VIP_LEVEL = "";
    private static final String CACHE_IDENTITY_BADGE = "";

    /**
     * Vertical offset added to every header and list coordinate. It pushes the design down to
     * leave room for the top area.
     */
    private static final float TOP_STRETCH_PX = 74f;
    private static final float HEADER_CARD_OFFSET_PX = 30f;
    /**
     * Design width in dp (1125 design px / 3). updateScaleFactor divides the real screen width by
     * this value.
     */
    private static final float DESIGN_WIDTH_DP = 375f;

    private FrameLayout menuGroup;
    private FrameLayout menuOverlayLayer;
    private FrameLayout sharePanelLayer;
    private BackupImageView mineAvatarView;
    private ScrollView scrollView;
    private View nameHitView;
    private ImageView nameBadgeView;
    private ImageView vipBadgeView;
    private ImageView idBadgeView;
    private TextView nameView;
    private TextView vipView;
    private TextView membershipView;
    private TextView idLabelView;
    private TextView idValueView;
    private TextView inviteMenuTextView;

    /**
     * Source of both the mine-home request and the share-link request. Its callbacks feed
     * applyMineHome and showSharePanel.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Server-provided identity badge. updateVipBadge prefers it over the level name, and
     * cacheMineHeader serialises it so cachedIdentityBadge can restore it before the next server
     * reply.
     */
    private GatIdentityBadge mineIdentityBadge;
    private String inviteMenuText = StringDecoder.decodeString("").intern();
    /**
     * Set from the mine-home menu array. When false, performHeaderInviteAction shows a toast
     * instead of opening the invite screen.
     */
    private boolean inviteMenuEnabled = true;
    /**
     * Becomes true once a server user object has been applied. onResume stops reapplying the
     * cached header after that, so stale cache values cannot overwrite fresh ones.
     */
    private boolean mineHomeLoaded;
    /**
     * Guards loadMineHome so at most one mine-home request is pending. It is cleared first thing
     * in the callback.
     */
    private boolean mineHomeRequestInFlight;
    private boolean menuVisible;
    /**
     * Incremented whenever a notification changes the name or user record. A mine-home response
     * started under an older revision is discarded and the request is repeated.
     */
    private int profileRevision;
    /**
     * Screen width in dp divided by 375. For example, a 411 dp wide screen gives about 1.096, and
     * 1125 design px then maps to 375 × 1.096 ≈ 411 dp.
     */
    private float scaleFactor = 1f;

    /**
     * Rebuilds the identity badge from its cached JSON string. The cached object is nested under
     * one key of a new wrapper, and two of its fields are also copied to the wrapper's top level
     * before GatIdentityBadge.fromJson parses it. A missing cache entry or any parse failure
     * yields null, so callers fall back to the level name.
     */
    private GatIdentityBadge cachedIdentityBadge() {
        String badgeKeyA = StringDecoder.decodeString("").intern();
        String badgeKeyB = StringDecoder.decodeString("").intern();
        String cachedBadge = getCachedMineHeaderValue(StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(cachedBadge)) {
            return null;
        }
        try {
            JSONObject badge = new JSONObject(cachedBadge);
            JSONObject data = new JSONObject().put(StringDecoder.decodeString("").intern(), badge);
            if (badge.has(badgeKeyB)) {
                data.put(badgeKeyB, badge.opt(badgeKeyB));
            }
            if (badge.has(badgeKeyA)) {
                data.put(badgeKeyA, badge.opt(badgeKeyA));
            }
            return GatIdentityBadge.fromJson(data);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyInviteMenuQaState();

        FrameLayout page = new FrameLayout(context);
        page.setBackgroundColor(Color.WHITE);
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams scrollLp = LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT);
        // Reserves room for the bottom tab bar using the cached navigation-bar height. The insets
        // listener below recomputes this once real insets arrive.
        scrollLp.bottomMargin = GatBottomTabBar.getContentBottomReservePx(AndroidUtilities.navigationBarHeight);
        page.addView(scrollView, scrollLp);
        // Recomputes the scroll view's bottom margin from the navigation-bar and cutout insets,
        // then returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.displayCutout()).bottom;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
            lp.bottomMargin = GatBottomTabBar.getContentBottomReservePx(bottomInset);
            scrollView.setLayoutParams(lp);
            return insets;
        });
        // Total content height: the stretched list top is actionListStretch(419) = 493, plus 1885
        // for the list background, plus 36 and 54 for the version line, gives 2468 design px. That
        // is about 822.7 dp, plus 20 dp of slack, before scaling.
        float contentHeightDp = pxToDp(actionListStretch(419f) + 1885f + 36f + 54f) + 20f;
        // The content layer forces its own height to the computed design height.
        // Absolute-positioned children then never shrink it, so the ScrollView has a fixed scroll
        // range.
        FrameLayout contentLayer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        AndroidUtilities.dp(Math.round(scalePx(contentHeightDp))),
                        MeasureSpec.EXACTLY));
            }
        };
        scrollView.addView(contentLayer, LayoutHelper.createScroll(
                LayoutHelper.MATCH_PARENT,
                Math.round(scalePx(contentHeightDp)),
                Gravity.TOP));
        buildBackground(context, contentLayer);
        buildHeader(context, contentLayer);
        buildActionList(context, contentLayer);
        menuOverlayLayer = new FrameLayout(context);
        page.addView(menuOverlayLayer, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        rebuildMenuOverlay(context);
        sharePanelLayer = new FrameLayout(context);
        sharePanelLayer.setVisibility(View.GONE);
        page.addView(sharePanelLayer, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        // The initial server load starts here. onResume also calls loadMineHome, and the in-flight
        // flag keeps the two calls from overlapping.
        loadMineHome();
        fragmentView = page;
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces); //设置通知,例如,头像,昵称更改的时候,客户端接受到通知进行更改
        getNotificationCenter().addObserver(this, NotificationCenter.mainUserInfoChanged);//设置通知
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.mainUserInfoChanged);
        super.onFragmentDestroy();
    }

    @Override
    public void onParentScrollToTop() {
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public boolean onBackPressed(boolean backHost) {
        if (menuVisible || sharePanelLayer != null && sharePanelLayer.getVisibility() == View.VISIBLE) {
            dismissTransientOverlays();
            return false;
        }
        return super.onBackPressed(backHost);
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return sharePanelLayer == null || sharePanelLayer.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onPause() {
        dismissTransientOverlays();
        super.onPause();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != currentAccount || isFinished || nameView == null || isMineQaPsdState()) return;
        long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        String nextName = null;
        boolean currentUserUserRecordChanged = false;
        if (id == NotificationCenter.updateInterfaces) {
            int updateMask = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            if (args.length > 1 && args[1] instanceof ArrayList) {
                ArrayList<?> updates = (ArrayList<?>) args[1];
                for (Object update : updates) {
                    if (update instanceof TLRPC.TL_updateUserName) {
                        TLRPC.TL_updateUserName userName = (TLRPC.TL_updateUserName) update;
                        if (userName.user_id == currentUserId) {
                            nextName = ContactsController.formatName(userName.first_name, userName.last_name);
                        }
                    } else if (update instanceof TLRPC.TL_updateUser && ((TLRPC.TL_updateUser) update).user_id == currentUserId) {
                        currentUserUserRecordChanged = true;
                    }
                }
            } else if ((updateMask & MessagesController.UPDATE_MASK_NAME) != 0) {
                nextName = userDisplayName(currentUser());
            }
            if ((updateMask & (MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_AVATAR)) == 0 && !currentUserUserRecordChanged) {
                return;
            }
        } else if (id == NotificationCenter.mainUserInfoChanged) {
            nextName = userDisplayName(currentUser());
        } else {
            return;
        }
        // The avatar is rebound on every accepted notification, even when the name did not change.
        bindMineAvatar(mineAvatarView, currentUser());
        if (!TextUtils.isEmpty(nextName)) {
            profileRevision++;
            nameView.setText(nextName);
            // Stores the new name while re-saving the cached member id and level unchanged, so the
            // next cold start shows the renamed header.
            cacheMineHeader(nextName, getCachedMineHeaderValue(StringDecoder.decodeString("").intern()), getCachedMineHeaderValue(StringDecoder.decodeString("").intern()));
            updateHeaderValueVisibility();
            updateHeaderBadgeFrames();
        }
        if (currentUserUserRecordChanged) {
            // Bumping the revision makes any pending mine-home response stale, so loadMineHome's
            // callback retries instead of applying older data.
            profileRevision++;
            loadMineHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindMineAvatar(mineAvatarView, currentUser());
        if (!mineHomeLoaded) {
            applyCachedMineHeader();
        }
        loadMineHome();
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Shared close path for back press, pause, scrim taps and menu item clicks. Both calls are
     * no-ops when nothing is open.
     */
    void dismissTransientOverlays() {
        closeMenu();
        hideSharePanel();
    }

    /**
     * Lets a host screen show the invite item with the same text the server last sent.
     */
    public String getHeaderMenuInviteText() {
        return inviteMenuText;
    }

    /**
     * The menu overlay is drawn inside this fragment only when it is hosted by GatQaHostActivity.
     * Elsewhere the host is expected to draw the menu and call the performHeader methods.
     */
    private boolean shouldRenderLocalHeaderMenu() {
        return getParentActivity() instanceof GatQaHostActivity;
    }

    /**
     * Outside the QA host this only flips menuVisible, because rebuildMenuOverlay adds no views
     * there.
     */
    public void toggleHeaderMenuFromParent() {
        toggleMenu();
    }

    /**
     * 设置头像布局
     * @param avatarView 头像文件
     * @param user 用户信息
     */
    private void bindMineAvatar(BackupImageView avatarView, TLRPC.User user) {
        // Does nothing until both the avatar view and a user exist. In the QA preview state or
        // with no current user, mineAvatarView is never created, so every call to this method
        // returns here.
        if (avatarView == null || user == null) {
            return;
        }
        // Radius 98 design px is half the 196-px avatar square, which gives a circle.
        avatarView.setRoundRadius(AndroidUtilities.dp(scalePx(pxToDp(98f))));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(AndroidUtilities.dp(scalePx(pxToDp(54f))));
        avatarDrawable.setInfo(currentAccount, user);
        avatarView.setForUserOrChat(user, avatarDrawable);
    }


    /**
     * 功能按钮列表、退出登录按钮和版本号
     */
    private void buildActionList(Context context, FrameLayout content) {

        // Seven rows are built top to bottom with hand-placed design coordinates. Row tops start
        // at 442 and step by roughly 220–240 px, and actionListStretch spreads them further apart
        // the lower they sit.
        String serviceText = StringDecoder.decodeString("").intern();
        String collectText = StringDecoder.decodeString("").intern();
        String mallText = StringDecoder.decodeString("").intern();
        String accountSecurityText = StringDecoder.decodeString("").intern();
        String lockPasswordText = StringDecoder.decodeString("").intern();
        String deviceManagementText = StringDecoder.decodeString("").intern();
        String settingsText = StringDecoder.decodeString("").intern();
        //绘制背景
        addSlice(content, context, R.drawable.im_mine_s1_011, 67f, topStretch(419f), 1009f, 1885f, ImageView.ScaleType.FIT_XY);
        // Each row's click listener sits on a hit frame the size of the row's first slice (948 ×
        // 176). This first row goes through GatRealNameGate.requireApproved before the service
        // screen is opened.
        addActionRow(context, content, serviceText, R.drawable.im_mine_s1_012, R.drawable.im_mine_s1_020, R.drawable.im_mine_s1_032, 95f, 442f, 948f, 176f, 153f, 481f, 98f, 87f, 941f, 497f, 48f, 59f, 306f, 502f, 46f, v -> GatRealNameGate.requireApproved(this, () -> presentFragment(new GatServiceActivity())));
        addActionRow(context, content, collectText, R.drawable.im_mine_s1_013, R.drawable.im_mine_s1_019, R.drawable.im_mine_s1_031, 95f, 664f, 948f, 176f, 164f, 692f, 95f, 106f, 941f, 719f, 48f, 59f, 316f, 722f, 46f, v -> presentFragment(new GatCollectActivity()));
        addActionRow(context, content, mallText, R.drawable.im_mine_s1_014, R.drawable.im_mine_s1_021, R.drawable.im_mine_s1_026, 95f, 890f, 948f, 176f, 153f, 909f, 109f, 117f, 941f, 945f, 48f, 59f, 306f, 946f, 46f, v -> presentFragment(new GatMallActivity()));
        addActionRow(context, content, accountSecurityText, R.drawable.im_mine_s1_015, R.drawable.im_mine_s1_022, R.drawable.im_mine_s1_027, 95f, 1112f, 948f, 176f, 153f, 1145f, 98f, 98f, 941f, 1166f, 48f, 59f, 306f, 1172f, 46f, v -> presentFragment(new GatAccountSecurityActivity()));
        addActionRow(context, content, lockPasswordText, R.drawable.im_mine_s1_016, R.drawable.im_mine_s1_023, R.drawable.im_mine_s1_028, 95f, 1345f, 948f, 176f, 164f, 1374f, 76f, 108f, 941f, 1400f, 48f, 59f, 306f, 1404f, 47f, v -> presentFragment(new GatLockPasswordActivity()));
        addActionRow(context, content, deviceManagementText, R.drawable.im_mine_s1_017, R.drawable.im_mine_s1_025, R.drawable.im_mine_s1_029, 95f, 1587f, 948f, 176f, 168f, 1619f, 88f, 101f, 941f, 1642f, 48f, 59f, 305f, 1646f, 46f, v -> presentFragment(new GatDeviceManagementActivity()));
        addActionRow(context, content, settingsText, R.drawable.im_mine_s1_018, R.drawable.im_mine_s1_024, R.drawable.im_mine_s1_030, 95f, 1822f, 948f, 176f, 164f, 1861f, 87f, 87f, 941f, 1877f, 48f, 59f, 305f, 1882f, 44f, v -> presentFragment(new GatSettingsActivity()));
        // The logout button is placed at design top 2057, which actionListStretch moves to about
        // 2186. It opens the same confirmation dialog as the menu logout item.
        addLogoutButton(context, content, 302f, 2057f, 520f, 120f);

        // The version line uses topStretch(419) + 1885 + 36 = 2414, the bottom of the list
        // background plus a gap. That spot is already counted in contentHeightDp.
        if (!TextUtils.isEmpty(BuildVars.BUILD_VERSION_STRING)) {
            TextView version = text(context, StringDecoder.decodeString("").intern() + BuildVars.BUILD_VERSION_STRING, 12f, Color.GRAY, false);
            version.setGravity(Gravity.CENTER);
            version.setSingleLine();
            addTextView(content, version, 72f, topStretch(419f) + 1885f + 36f, 981f, 54f);
        }
    }

    /**
     * 添加一张切图
     * @param content 背景图
     * @param context 上文
     * @param resId 背景图对应id,reid
     * @param left x方向距离原点点距离
     * @param top y方向距离原点距离
     * @param width 背景图宽度
     * @param height 背景图高度
     * @param scaleType 背景图调整类型
     */
    private ImageView addSlice(FrameLayout content, Context context, int resId, float left, float top, float width, float height, ImageView.ScaleType scaleType) {
        // Adds one image at design coordinates and returns it so callers can keep a reference, as
        // the header does for its badges.
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(content, imageView, width, height, left, top);
        return imageView;
    }

    /**
     * 为每一个按钮进行设置 ,上诉,点击事件.
     * @param content 背景画布
     * @param title 按钮标题
     * @param iconRes 按钮图标
     * @param listener 点击事件
     */
    private void addActionRow(Context context, FrameLayout content, String title, int iconRes, int midRes, int endRes,
                              float iconLeft, float iconTop, float iconWidth, float iconHeight,
                              float midLeft, float midTop, float midWidth, float midHeight,
                              float endLeft, float endTop, float endWidth, float endHeight,
                              float textLeft, float textTop, float textHeight,
                              View.OnClickListener listener) {
        // All four vertical positions go through the same stretch, so the icon, middle image, end
        // arrow and label of a row move together.
        float stretchedIconTop = actionListStretch(iconTop);
        float stretchedMidTop = actionListStretch(midTop);
        float stretchedEndTop = actionListStretch(endTop);
        float stretchedTextTop = actionListStretch(textTop);
        addSlice(content, context, iconRes, iconLeft, stretchedIconTop, iconWidth, iconHeight, ImageView.ScaleType.FIT_XY);
        // A midRes of 0 skips the middle image. Every call in buildActionList passes a real
        // resource.
        if (midRes != 0) {
            addSlice(content, context, midRes, midLeft, stretchedMidTop, midWidth, midHeight, ImageView.ScaleType.FIT_CENTER);
        }
        addSlice(content, context, endRes, endLeft, stretchedEndTop, endWidth, endHeight, ImageView.ScaleType.FIT_CENTER);
        TextView label = text(context, title, 16f, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine();
        // The label may grow up to 24 design px short of the end arrow. For example, the first row
        // gets 941 − 306 − 24 = 611 px.
        addDynamicWidthTextView(content, label, textLeft, stretchedTextTop,
                endLeft - textLeft - 24f, textHeight);
        FrameLayout hit = new FrameLayout(context);
        hit.setClickable(true);
        hit.setOnClickListener(listener);
        addView(content, hit, iconWidth, iconHeight, iconLeft, stretchedIconTop);
    }

    private float actionListStretch(float top) {
        // Adds the top offset, then stretches everything below 442 by 47 px per 1380 px. For
        // example, 442 maps to 516, while 1822 maps to 1822 + 74 + 47 = 1943.
        return top + TOP_STRETCH_PX + Math.max(0f, top - 442f) * 47f / 1380f;
    }

    /**
     * 动态改变按钮的宽度.
     * @param content 内容，以背景图片的形式存在
     * @param textView 上的文本
     * @param left 位置左侧
     * @param top 顶部
     * @param maxWidthPx 允许的最大宽度
     * @param heightPx 元素高度
     */
    private void addDynamicWidthTextView(FrameLayout content, TextView textView, float left, float top, float maxWidthPx, float heightPx) {
        // The width is WRAP_CONTENT capped by setMaxWidth, so short labels do not take the whole
        // strip. The height is enlarged to fit the font and centred on the requested slot.
        float textHeight = safeTextHeightPx(textView, heightPx);
        textView.setMaxWidth(AndroidUtilities.dp(scalePx(pxToDp(Math.max(1f, maxWidthPx)))));
        content.addView(textView, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                scalePx(pxToDp(textHeight)),
                Gravity.LEFT | Gravity.TOP,
                scalePx(pxToDp(left)),
                scalePx(pxToDp(top + (heightPx - textHeight) / 2f)), 0, 0));
    }

    private void addLogoutButton(Context context, FrameLayout content, float left, float top, float width, float height) {
        String title = StringDecoder.decodeString("").intern();
        TextView button = text(context, title, 16f, Color.BLACK, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine();
        button.setClickable(true);
        // The context passed to the click listener is the one the page was built with, and it is
        // used for the dialog.
        button.setOnClickListener(v -> requestLogout(context));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AndroidUtilities.dp(scalePx(8f)));
        //退出登陆按钮框颜色
        background.setStroke(Math.max(1, AndroidUtilities.dp(scalePx(1f))), 0xFF666666);
        button.setBackground(background);
        button.setElevation(AndroidUtilities.dp(scalePx(2f)));
        addView(content, button, width, height, left, actionListStretch(top));
    }

    /**
     * Converts design pixels to scaled dp for size and margins and pins the view at the top-left.
     * Every absolute placement in this screen goes through here or through updateViewFrame.
     */
    private void addView(FrameLayout content, View view, float width, float height, float left, float top) {
        content.addView(view, LayoutHelper.createFrame(
                scalePx(pxToDp(width)),
                scalePx(pxToDp(height)),
                Gravity.LEFT | Gravity.TOP,
                scalePx(pxToDp(left)),
                scalePx(pxToDp(top)), 0, 0));
    }

    //构建背景
    private void buildBackground(Context context, FrameLayout content) {
        // A full-page background (1125 × 2700) with a 415-px top band drawn over it. Both sit at
        // the unstretched origin.
        addSlice(content, context, R.drawable.im_mine_s1_001, 0f, 0f, 1125f, 2700f, ImageView.ScaleType.FIT_XY);
        addSlice(content, context, R.drawable.im_mine_s1_002, 0f, 0f, 1125f, 415f, ImageView.ScaleType.FIT_XY);
    }

    /**
     * 上半部分
     *
     */
    private void buildHeader(Context context, FrameLayout content) {
        // The three badge images and their text views use the design widths only as starting
        // frames. updateHeaderBadgeFrames resizes them once text is known.
        String memberId = StringDecoder.decodeString("").intern();

        addSlice(content, context, R.drawable.im_mine_s1_010, 55f, headerTop(76f), 196f, 196f, ImageView.ScaleType.FIT_CENTER);
        //上部分头像
        addMineAvatar(context, content);
        nameBadgeView = addSlice(content, context, R.drawable.im_mine_s1_007, 269f, headerTop(91f), 120f, 65f, ImageView.ScaleType.FIT_XY);
        vipBadgeView = addSlice(content, context, R.drawable.im_mine_s1_009, 419f, headerTop(92f), 77f, 33f, ImageView.ScaleType.FIT_XY);
        idBadgeView = addSlice(content, context, R.drawable.im_mine_s1_008, 353f, headerTop(191f), 259f, 65f, ImageView.ScaleType.FIT_XY);
        nameView = text(context, getInitialDisplayName(), 15f, Color.BLACK, true);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        addTextView(content, nameView, 269f, headerTop(98f), 120f, 46f);
        vipView = text(context, "", 10f, Color.RED, true);
        vipView.setGravity(Gravity.CENTER);
        vipView.setSingleLine();
        vipView.setEllipsize(TextUtils.TruncateAt.END);
        vipView.setTextScaleX(0.9f);
        addTextView(content, vipView, 424f, headerTop(95f), 67f, 25f);
        // membershipView must exist before updateVipBadge runs below, because that method writes
        // to it without a null check.
        membershipView = text(context, "", 10f, 0xFFD48806, true);
        membershipView.setGravity(Gravity.CENTER);
        membershipView.setSingleLine();
        membershipView.setEllipsize(TextUtils.TruncateAt.END);
        addTextView(content, membershipView, 506f, headerTop(92f),
                90f, 33f);
        membershipView.setOnClickListener(v -> openSelfProfile());
        // The cached badge is restored before updateVipBadge so that the first frame already uses
        // the cached colours rather than the level-name fallback.
        mineIdentityBadge = cachedIdentityBadge();
        updateVipBadge(getInitialVipLevel());
        vipView.setOnClickListener(v -> openSelfProfile());
        vipBadgeView.setOnClickListener(v -> openSelfProfile());
        idLabelView = text(context, memberId, 16f, Color.WHITE, true);
        idLabelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addTextView(content, idLabelView, 277f, headerTop(203f), 58f, 37f);
        idValueView = text(context, getInitialDisplayId(), 16f, Color.BLACK, true);
        idValueView.setGravity(Gravity.CENTER);
        idValueView.setSingleLine();
        idValueView.setEllipsize(TextUtils.TruncateAt.END);
        addTextView(content, idValueView, 365f, headerTop(202f), 228f, 38f);
        // An invisible view over the name badge keeps the whole badge tappable. It is resized
        // along with the badge.
        nameHitView = new View(context);
        nameHitView.setClickable(true);
        nameHitView.setOnClickListener(v -> openSelfProfile());
        addView(content, nameHitView, 120f, 65f, 269f, headerTop(91f));
        updateHeaderValueVisibility();
        updateHeaderBadgeFrames();
    }

    private void addMineAvatar(Context context, FrameLayout content) {
        // In the QA preview state no avatar view is created, which leaves the plain frame image
        // added just before.
        if (isMineQaPsdState()) {
            return;
        }
        TLRPC.User user = currentUser();
        if (user == null) {
            return;
        }
        mineAvatarView = new BackupImageView(context);
        bindMineAvatar(mineAvatarView, user);
        mineAvatarView.setClickable(true);
        mineAvatarView.setOnClickListener(v -> openSelfProfile());
        addView(content, mineAvatarView, 196f, 196f, 55f, headerTop(76f));
    }

    /**
     * Recreated each time the overlay is rebuilt. The group spans the top 464 design px, with an
     * arrow, a panel image and two rows placed MENU_ROW_STEP_PX (82 px) apart.
     */
    private void buildMenu(Context context, FrameLayout content) {
        String shareAppText = StringDecoder.decodeString("").intern();

        menuGroup = new FrameLayout(context);
        addView(content, menuGroup, 1125f, 464f, 0f, 0f);
        float firstRowTop = topStretch(MENU_FIRST_ROW_TOP_PX);
        addSlice(menuGroup, context, R.drawable.im_chat_list_s4_021, MENU_ARROW_LEFT_PX, topStretch(MENU_ARROW_TOP_PX), 41f, 35f, ImageView.ScaleType.FIT_CENTER);
        addSlice(menuGroup, context, R.drawable.im_chat_list_s4_019, MENU_PANEL_LEFT_PX, topStretch(MENU_PANEL_TOP_PX), 310f, 180f, ImageView.ScaleType.FIT_XY);
        addMenuButton(context, inviteMenuText, R.drawable.im_chat_list_s4_016, MENU_ROW_LEFT_PX, firstRowTop, MENU_ROW_WIDTH_PX, MENU_ROW_HEIGHT_PX);
        addMenuButton(context, shareAppText, R.drawable.im_chat_list_s4_013, MENU_ROW_LEFT_PX, firstRowTop + MENU_ROW_STEP_PX, MENU_ROW_WIDTH_PX, MENU_ROW_HEIGHT_PX);
        // The visibility is also set from menuVisible, although rebuildMenuOverlay only calls this
        // method while the menu is open.
        menuGroup.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The action is chosen by comparing the title with known texts. Titles matching none of them
     * get a clickable item with no listener. The label is added to menuGroup above the item rather
     * than inside it, so it overlays the item's background image.
     */
    private void addMenuButton(Context context, String title, int iconRes, float left, float top, float width, float height) {
        FrameLayout item = new FrameLayout(context);
        item.setClickable(true);
        String inviteContent = StringDecoder.decodeString("").intern();
        boolean inviteItem = inviteContent.equals(title) || StringDecoder.decodeString("").intern().equals(title);
        if (inviteItem) {
            item.setOnClickListener(v -> {
                closeMenu();
                performHeaderInviteAction();
            });
        } else if (StringDecoder.decodeString("").intern().equals(title)) {
            item.setOnClickListener(v -> {
                closeMenu();
                requestShareApp(context);
            });
        } else if (StringDecoder.decodeString("").intern().equals(title)) {
            item.setOnClickListener(v -> {
                closeMenu();
                requestLogout(context);
            });
        }
        addView(menuGroup, item, width, height, left, top);

        ImageView backgroundView = cutImage(context, iconRes, ImageView.ScaleType.FIT_XY);
        item.addView(backgroundView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        TextView label = text(context, title, 12f, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        addTextView(menuGroup, label, left, top, width, height);
        // Keeping the invite label lets applyMineHome retitle the open menu when the server sends
        // new text.
        if (inviteItem) {
            inviteMenuTextView = label;
        }

    }

    /**
     * Grows the height to fit the font and shifts the top so the text stays centred. For example,
     * a 16 dp font gives 16 × 3 × 1.45 = 69.6 design px, and a 46-px slot is moved up by 11.8 px.
     */
    private void addTextView(FrameLayout content, TextView view, float left, float top, float width, float height) {
        float adjustedHeight = safeTextHeightPx(view, height);
        addView(content, view, width, adjustedHeight, left, top + (height - adjustedHeight) / 2f);
    }

    private float scalePx(float px) {
        // Negative values are returned unscaled. This affects the centring offsets above whenever
        // the text height exceeds the slot.
        if (px < 0f) return px;
        return px * scaleFactor;
    }

    private float safeTextHeightPx(TextView view, float fallbackPx) {
        // Turns the scaled pixel text size back into design px: divide by density and scale, then
        // multiply by 3, with 1.45 as line-height allowance. The 0.1 floor avoids dividing by zero
        // when the scale factor is 0.
        float measuredPx = view.getTextSize() / AndroidUtilities.density / Math.max(0.1f, scaleFactor) * 3f * 1.45f;
        return Math.max(fallbackPx, measuredPx);
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private TextView text(Context context, String value, float sizePx, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // Sizes are applied as dp multiplied by the scale factor, so text grows with screen width
        // in the same way as the layout.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleSize(sizePx));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(AndroidUtilities.bold());
        return textView;
    }

    private float scaleSize(float dp) {
        return dp * scaleFactor;
    }

    /**
     * Offset used for the header and menu. The action list uses actionListStretch instead, which
     * adds the same offset plus extra stretch.
     */
    private float topStretch(float top) {
        return top + TOP_STRETCH_PX;
    }

    /**
     * Header items sit a further 30 px below the stretched top.
     */
    private float headerTop(float top) {
        return topStretch(top) + HEADER_CARD_OFFSET_PX;
    }

    /**
     * Design pixels are treated as 3x assets: 1125 px becomes the 375 dp design width.
     */
    private float pxToDp(float px) {
        return px / 3f;
    }

    private void updateScaleFactor() {
        // If the display size is not known yet (zero width), the factor falls back to exactly 1.
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidthDp <= 0f) screenWidthDp = DESIGN_WIDTH_DP;
        scaleFactor = screenWidthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Each toggle tears down and rebuilds the overlay instead of only changing visibility.
     */
    private void toggleMenu() {
        menuVisible = !menuVisible;
        if (menuOverlayLayer != null) rebuildMenuOverlay(menuOverlayLayer.getContext());
    }

    private void rebuildMenuOverlay(Context context) {
        if (menuOverlayLayer == null) return;
        // Clears first so repeated rebuilds never stack duplicate triggers or scrims.
        menuOverlayLayer.removeAllViews();
        if (!shouldRenderLocalHeaderMenu()) return;

        if (menuVisible) {
            // The full-screen scrim is added before the trigger and the menu, so taps outside the
            // menu close everything while the trigger still toggles.
            View scrim = new View(context);
            scrim.setClickable(true);
            scrim.setFocusable(true);
            scrim.setOnClickListener(v -> dismissTransientOverlays());
            menuOverlayLayer.addView(scrim, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT));
        }

        ImageView trigger = addSlice(menuOverlayLayer, context, R.drawable.im_mine_s1_003,
                990f, topStretch(22f), 92f, 82f, ImageView.ScaleType.FIT_CENTER);
        trigger.setClickable(true);
        trigger.setFocusable(true);
        trigger.setOnClickListener(v -> toggleMenu());

        if (menuVisible) buildMenu(context, menuOverlayLayer);
    }

    private void closeMenu() {
        // The early return skips a rebuild when the menu is already closed, which happens on every
        // pause and back press.
        if (!menuVisible) return;
        menuVisible = false;
        if (menuOverlayLayer != null) rebuildMenuOverlay(menuOverlayLayer.getContext());
    }

    private void hideSharePanel() {
        if (sharePanelLayer == null) return;
        sharePanelLayer.removeAllViews();
        sharePanelLayer.setVisibility(View.GONE);
    }

    private void showSharePanel(Context context, String appUrl, String androidDownloadUrl, String iosDownloadUrl) {
        if (sharePanelLayer == null) return;
        sharePanelLayer.removeAllViews();
        sharePanelLayer.setVisibility(View.VISIBLE);
        // bringToFront keeps the panel above the menu overlay, even though it was already added
        // last.
        sharePanelLayer.bringToFront();

        View scrim = new View(context);
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> dismissTransientOverlays());
        sharePanelLayer.addView(scrim, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(sharePanelLayer, panel, 1045f, 292f, 40f, topStretch(260f));
        addSlice(panel, context, R.drawable.im_mine_share_panel,
                0f, 0f, 1045f, 292f, ImageView.ScaleType.FIT_XY);

        String[] titles = new String[]{
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()};
        // Values are trimmed, and null becomes "", so the empty check below and the copy handler
        // treat null, blank and missing the same way.
        String[] rawValues = new String[]{cleanShareValue(appUrl),
                cleanShareValue(androidDownloadUrl),
                cleanShareValue(iosDownloadUrl)};
        // Three strips tile the 1045-px panel exactly: 0–335, 335–728 and 728–1045.
        float[] stripLefts = new float[]{0f, 335f, 728f};
        float[] stripWidths = new float[]{335f, 393f, 317f};
        for (int i = 0; i < titles.length; i++) {
            float stripLeft = stripLefts[i];
            float stripWidth = stripWidths[i];
            TextView title = text(context, titles[i], 15f, Color.WHITE, false);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine();
            addTextView(panel, title, stripLeft, 43f, stripWidth, 80f);

            // An empty value shows a placeholder text in grey, while the copy action still
            // receives the empty raw value and shows a toast instead of copying.
            String displayValue = TextUtils.isEmpty(rawValues[i]) ? StringDecoder.decodeString("").intern() : rawValues[i];
            TextView value = text(context, displayValue, 13f,
                    TextUtils.isEmpty(rawValues[i]) ? Color.GRAY : Color.BLACK,
                    false);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine();
            value.setEllipsize(TextUtils.TruncateAt.END);
            // Auto-size (13 down to 9 dp) is only available from API 26. Older devices rely on the
            // end ellipsis alone.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                value.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
            }
            addTextView(panel, value, stripLeft + 10f, 123f, stripWidth - 20f, 72f);

            FrameLayout copy = new FrameLayout(context);
            copy.setClickable(true);
            // The index is captured in an effectively-final local so each copy button reads its
            // own strip's title and value.
            int copyIndex = i;
            copy.setOnClickListener(v -> copyShareValue(context, titles[copyIndex], rawValues[copyIndex]));
            addView(panel, copy, stripWidth, 74f, stripLeft, 195f);
            ImageView hint = cutImage(context, R.drawable.im_mine_share_copy, ImageView.ScaleType.FIT_CENTER);
            addView(copy, hint, 42f, 49f, (stripWidth - 42f) / 2f, 10f);
        }
    }

    private String cleanShareValue(String value) {
        return value == null ? "" : value.trim();
    }

    private void copyShareValue(Context context, String title, String value) {
        // An empty value is never put on the clipboard. A toast that includes the strip title is
        // shown instead.
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern() + title, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(StringDecoder.decodeString("").intern());
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(title, value));
            Toast.makeText(context, title + StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void requestShareApp(Context context) {
        // A failed call, or one with no data, shows the server message through
        // GatUserMessage.forDisplay when there is one, otherwise a default message. A missing
        // payload object still opens the panel with every strip empty.
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), null, (ok, message, data) -> {
            if (!ok || data == null) {
                Toast.makeText(context,
                        message != null && message.length() > 0
                                ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                                : StringDecoder.decodeString("").intern(),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject payload = data.optJSONObject(StringDecoder.decodeString("").intern());
            String appUrl = payload != null ? payload.optString(StringDecoder.decodeString("").intern(), "") : "";
            String androidUrl = payload != null ? payload.optString(StringDecoder.decodeString("").intern(), "") : "";
            String iosUrl = "";
            if (payload != null) {
                // The iOS link falls back to another payload field when its own field is absent.
                String fallbackUrl = payload.optString(StringDecoder.decodeString("").intern(), "");
                iosUrl = payload.optString(StringDecoder.decodeString("").intern(), fallbackUrl);
            }
            showSharePanel(context, appUrl, androidUrl, iosUrl);
        });
    }

    public void performHeaderShareAction(Context context) {
        requestShareApp(context);
    }

    public void performHeaderInviteAction() {
        // The enabled flag comes from the server menu entry and defaults to true until a response
        // says otherwise.
        if (!inviteMenuEnabled) {
            if (getParentActivity() != null) {
                Toast.makeText(getParentActivity(),
                        StringDecoder.decodeString("").intern(),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String inviteContent = StringDecoder.decodeString("").intern();
        // The invite screen is opened in mode 0 when the menu text equals one specific text and in
        // mode 1 for any other text, including server-provided titles.
        if (inviteContent.equals(inviteMenuText)) {
            presentFragment(new GatInviteCodeActivity(0));
        } else {
            presentFragment(new GatInviteCodeActivity(1));
        }
    }

    public void performHeaderLogoutAction(Context context) {
        requestLogout(context);
    }

    private void requestLogout(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String logoutText = StringDecoder.decodeString("").intern();
        builder.setTitle(logoutText);
        builder.setMessage(StringDecoder.decodeString("").intern());
        // Confirming calls performLogout(1) on this fragment's account. The negative button has no
        // listener and only dismisses the dialog.
        builder.setPositiveButton(logoutText, (dialog, which) -> MessagesController.getInstance(currentAccount).performLogout(1));
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void openSelfProfile() {
        // Every header tap target (avatar, name, level and membership badges) leads here, to the
        // settings screen set to open the profile directly on this fragment's account.
        GatSettingsActivity settings = new GatSettingsActivity().openProfileDirectly();
        settings.setCurrentAccount(currentAccount);
        presentFragment(settings);
    }

    private void applyMineHome(JSONObject data) {
        // Without a user object the header is left as is and mineHomeLoaded stays false, but the
        // menu array is still read.
        JSONObject user = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (user != null) {
            String nick = user.optString(StringDecoder.decodeString("").intern(), "");
            String memberId = GatDisplayUid.value(
                    user.optString(StringDecoder.decodeString("").intern(), ""),
                    user.optString(StringDecoder.decodeString("").intern(), ""),
                    user.optString(StringDecoder.decodeString("").intern(), ""));
            // A boolean flag in the user object decides which of two fields supplies the level
            // name.
            String vip = user.optString(Boolean.TRUE.equals(user.opt(StringDecoder.decodeString("").intern())) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), "");
            mineIdentityBadge = GatIdentityBadge.fromJson(user);
            applyMineHeaderValues(nick, memberId, vip, true);
            mineHomeLoaded = true;
        }
        // Only the first menu entry whose type field matches is used: its enabled flag (default
        // true) and, when non-empty, its text. The scan then stops.
        JSONArray menu = data.optJSONArray(StringDecoder.decodeString("").intern());
        if (menu == null) return;
        for (int i = 0; i < menu.length(); i++) {
            JSONObject item = menu.optJSONObject(i);
            if (item == null) continue;
            if (StringDecoder.decodeString("").intern().equals(item.optString(StringDecoder.decodeString("").intern()))) {
                inviteMenuEnabled = item.optBoolean(StringDecoder.decodeString("").intern(), true);
                String text = item.optString(StringDecoder.decodeString("").intern(), "");
                if (!TextUtils.isEmpty(text)) {
                    inviteMenuText = text;
                    if (inviteMenuTextView != null) inviteMenuTextView.setText(text);
                }
                return;
            }
        }
    }

    /**
     * Restores the header from the cache without writing it back (cache = false). The badge is
     * reloaded first because updateVipBadge reads it.
     */
    private void applyCachedMineHeader() {
        if (isMineQaPsdState()) {
            return;
        }
        mineIdentityBadge = cachedIdentityBadge();
        applyMineHeaderValues(
                getCachedMineHeaderValue(StringDecoder.decodeString("").intern()),
                getCachedMineHeaderValue(StringDecoder.decodeString("").intern()),
                getCachedMineHeaderValue(StringDecoder.decodeString("").intern()),
                false);
    }

    private void applyMineHeaderValues(String nickName, String memberId, String vipLevelName, boolean cache) {
        // Empty nickname or member id values leave the current text in place, so a partial
        // response or cache does not blank the header. The level badge is always redrawn.
        String nextNickName = displayMineNickname(nickName);
        if (!TextUtils.isEmpty(nextNickName) && nameView != null) {
            nameView.setText(nextNickName);
        }
        if (!TextUtils.isEmpty(memberId) && idValueView != null) {
            idValueView.setText(memberId);
        }
        updateVipBadge(vipLevelName);
        if (cache) {
            cacheMineHeader(nextNickName, memberId, vipLevelName);
        }
        updateHeaderValueVisibility();
        updateHeaderBadgeFrames();
    }

    // 服务端返回占位昵称时，改用当前账号自身的显示名
    private String displayMineNickname(String nickName) {
        // Only an exact match with the placeholder triggers the fallback. If the account's own
        // name is empty or is itself the placeholder, the placeholder is kept.
        String placeholderName = StringDecoder.decodeString("").intern();
        if (!placeholderName.equals(nickName)) {
            return nickName;
        }
        String userName = userDisplayName(currentUser());
        if (!TextUtils.isEmpty(userName) && !placeholderName.equals(userName)) {
            return userName;
        }
        return nickName;
    }

    private void updateHeaderBadgeFrames() {
        // Returns until the whole header exists. Widths are computed first, then every frame is
        // rewritten, so badges, text and hit areas stay aligned.
        if (nameBadgeView == null || nameView == null || vipBadgeView == null || vipView == null || idBadgeView == null || idValueView == null) {
            return;
        }

        float vipWidthPx = dynamicBadgeWidthPx(vipView, 77f, 220f, 16f);
        float membershipWidthPx = TextUtils.isEmpty(membershipView.getText()) ? 0f
                : dynamicBadgeWidthPx(membershipView, 90f, 180f, 16f);
        // The name gets whatever remains of 761 px (1067 − 150 − 156) after the level and
        // membership badges, capped at 390. For example, with a 77-px level badge and no
        // membership badge, 684 is capped to 390.
        float nameMaxWidthPx = Math.min(390f, 1067f - 150f - 156f - vipWidthPx - (membershipWidthPx != 0f ? membershipWidthPx + 12f : 0f));
        float nameWidthPx = dynamicBadgeWidthPx(nameView, 120f, nameMaxWidthPx, 42f);

        updateViewFrame(nameBadgeView, nameWidthPx, 65f, 269f, headerTop(91f));
        updateTextViewFrame(nameView, 269f, headerTop(98f), nameWidthPx, 46f);
        updateViewFrame(nameHitView, nameWidthPx, 65f, 269f, headerTop(91f));

        // The level badge follows the name with a 30-px gap but never starts left of 419. For
        // example, a name 120 wide gives 419, and one 200 wide gives 499.
        float vipLeftPx = Math.max(419f, 269f + nameWidthPx + 30f);
        updateViewFrame(vipBadgeView, vipWidthPx, 33f, vipLeftPx, headerTop(92f));
        updateTextViewFrame(vipView, vipLeftPx + 5f, headerTop(95f), vipWidthPx - 10f, 25f);
        updateTextViewFrame(membershipView, vipLeftPx + vipWidthPx + 12f, headerTop(92f), membershipWidthPx, 33f);

        // The id badge widens from 259 up to 560 px with the id text. The text frame stays 31 px
        // narrower than the badge, and never below 1 px.
        float idWidthPx = dynamicBadgeWidthPx(idValueView, 259f, 560f, 52f);
        updateViewFrame(idBadgeView, idWidthPx, 65f, 353f, headerTop(191f));
        updateTextViewFrame(idValueView, 365f, headerTop(202f), Math.max(1f, idWidthPx - 31f), 38f);
    }

    /**
     * Measures the rendered text, converts it back to design px as safeTextHeightPx does, adds
     * padding and clamps it. For example, a 60-dp text at scale 1 is 180 px, which with 16 padding
     * and a 77–220 range gives 196. Empty text returns the minimum.
     */
    private float dynamicBadgeWidthPx(TextView textView, float minWidthPx, float maxWidthPx, float paddingPx) {
        CharSequence text = textView.getText();
        if (TextUtils.isEmpty(text)) {
            return minWidthPx;
        }
        float measuredPx = textView.getPaint().measureText(text, 0, text.length()) / AndroidUtilities.density / Math.max(0.1f, scaleFactor) * 3f;
        return Math.max(minWidthPx, Math.min(maxWidthPx, measuredPx + paddingPx));
    }

    private void updateHeaderValueVisibility() {
        // In the QA preview state the name, level and id rows are forced visible even when empty.
        // The membership badge is shown only when it has text.
        boolean hasName = isMineQaPsdState() || nameView != null && !TextUtils.isEmpty(nameView.getText());
        boolean hasVip = isMineQaPsdState() || vipView != null && !TextUtils.isEmpty(vipView.getText());
        boolean hasId = isMineQaPsdState() || idValueView != null && !TextUtils.isEmpty(idValueView.getText());
        boolean hasMembership = membershipView != null && !TextUtils.isEmpty(membershipView.getText());

        setViewVisible(nameBadgeView, hasName);
        setViewVisible(nameView, hasName);
        setViewVisible(nameHitView, hasName);

        setViewVisible(vipBadgeView, hasVip);
        setViewVisible(vipView, hasVip);
        setViewVisible(membershipView, hasMembership);

        setViewVisible(idLabelView, hasId);
        setViewVisible(idBadgeView, hasId);
        setViewVisible(idValueView, hasId);
    }

    private void updateViewFrame(View view, float width, float height, float left, float top) {
        view.setLayoutParams(LayoutHelper.createFrame(
                scalePx(pxToDp(width)),
                scalePx(pxToDp(height)),
                Gravity.LEFT | Gravity.TOP,
                scalePx(pxToDp(left)),
                scalePx(pxToDp(top)), 0, 0));
    }

    /**
     * Uses the same height enlargement and centring as addTextView, so a frame resized here
     * matches the one first laid out.
     */
    private void updateTextViewFrame(TextView textView, float left, float top, float width, float height) {
        float adjustedHeight = safeTextHeightPx(textView, height);
        updateViewFrame(textView, width, adjustedHeight, left, top + (height - adjustedHeight) / 2f);
    }

    /**
     * Writes to the per-account, per-user keys. If no current user exists, the keys are empty and
     * nothing is stored. Empty nickname or member id values keep the previous entries, while the
     * level is always overwritten (trimmed, null as "").
     */
    private void cacheMineHeader(String nickName, String memberId, String vipLevelName) {
        String hexPrefix = StringDecoder.decodeString("").intern();
        if (ApplicationLoader.applicationContext == null || isMineQaPsdState()) {
            return;
        }
        String nicknameKey = StringDecoder.decodeString("").intern();
        String memberIdKey = StringDecoder.decodeString("").intern();
        String vipLevelKey = StringDecoder.decodeString("").intern();
        String nicknameCacheKey = mineHeaderCacheKey(nicknameKey);
        String memberIdCacheKey = mineHeaderCacheKey(memberIdKey);
        String vipLevelCacheKey = mineHeaderCacheKey(vipLevelKey);
        if (TextUtils.isEmpty(nicknameCacheKey) || TextUtils.isEmpty(memberIdCacheKey) || TextUtils.isEmpty(vipLevelCacheKey)) {
            return;
        }
        SharedPreferences.Editor editor = ApplicationLoader.applicationContext
                .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .edit();
        if (!TextUtils.isEmpty(nickName)) {
            editor.putString(nicknameCacheKey, nickName);
        }
        if (!TextUtils.isEmpty(memberId)) {
            editor.putString(memberIdCacheKey, memberId);
        }
        editor.putString(vipLevelCacheKey, vipLevelName == null ? "" : vipLevelName.trim());
        // The badge is stored as JSON with colours as prefixed hex strings, and the border colour
        // only when present. A JSON failure drops just the badge, and the text fields are still
        // applied below.
        if (mineIdentityBadge != null) {
            try {
                JSONObject badge = new JSONObject();
                badge.put(StringDecoder.decodeString("").intern(), mineIdentityBadge.name);
                badge.put(StringDecoder.decodeString("").intern(), mineIdentityBadge.code);
                badge.put(StringDecoder.decodeString("").intern(), mineIdentityBadge.hasVip());
                badge.put(vipLevelKey, mineIdentityBadge.hasVip() ? mineIdentityBadge.membershipBadge("").name : "");
                badge.put(StringDecoder.decodeString("").intern(), hexPrefix + Integer.toHexString(mineIdentityBadge.bgColor));
                badge.put(StringDecoder.decodeString("").intern(), hexPrefix + Integer.toHexString(mineIdentityBadge.textColor));
                if (mineIdentityBadge.hasBorderColor) {
                    badge.put(StringDecoder.decodeString("").intern(),
                            hexPrefix + Integer.toHexString(mineIdentityBadge.borderColor));
                }
                editor.putString(mineHeaderCacheKey(StringDecoder.decodeString("").intern()), badge.toString());
            } catch (Exception ignored) {
            }
        }
        editor.apply();
    }

    /**
     * Uses the cached name unless it equals the QA display text, then falls back to the live
     * account's display name.
     */
    private String getInitialDisplayName() {
        String qaDisplayName = StringDecoder.decodeString("").intern();
        if (isMineQaPsdState()) {
            return qaDisplayName;
        }
        String displayName = getCachedMineHeaderValue(StringDecoder.decodeString("").intern());
        if (!TextUtils.isEmpty(displayName) && !qaDisplayName.equals(displayName)) {
            return displayName;
        }
        return userDisplayName(currentUser());
    }

    private String getInitialDisplayId() {
        if (isMineQaPsdState()) {
            return StringDecoder.decodeString("").intern();
        }
        // The cached member id is passed through GatDisplayUid.value before display, as server ids
        // are in applyMineHome.
        return GatDisplayUid.value(getCachedMineHeaderValue(StringDecoder.decodeString("").intern()));
    }

    private String getInitialVipLevel() {
        if (isMineQaPsdState()) {
            return StringDecoder.decodeString("").intern();
        }
        return getCachedMineHeaderValue(StringDecoder.decodeString("").intern());
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" when there is none.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    private void loadMineHome() {
        // Skips the request in the QA preview state, while one is pending, and when this
        // fragment's account is not the selected one.
        if (isMineQaPsdState() || mineHomeRequestInFlight || currentAccount != UserConfig.selectedAccount) return;
        mineHomeRequestInFlight = true;
        int requestRevision = profileRevision;
        long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        protocolRepository.getMineHome((ok, message, data) -> {
            mineHomeRequestInFlight = false;
            // Drops the response if the fragment finished, the selected account changed, or the
            // logged-in user on this account changed while waiting.
            if (isFinished || currentAccount != UserConfig.selectedAccount || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) return;
            // A newer profile change arrived during the request, so the reply may be stale. It is
            // not applied, and a fresh request is sent instead.
            if (requestRevision != profileRevision) {
                loadMineHome();
                return;
            }
            if (ok && data != null) applyMineHome(data);
        });
    }

    /**
     * True only inside GatQaHostActivity, on a debug build or a matching package name, and when a
     * stored flag in preferences is set. This state drives placeholder header values and turns off
     * caching and server loads.
     */
    private boolean isMineQaPsdState() {
        if (!(getParentActivity() instanceof GatQaHostActivity)) {
            return false;
        }
        boolean qaEnabled = BuildVars.DEBUG_VERSION;
        if (!qaEnabled && ApplicationLoader.applicationContext != null) {
            qaEnabled = StringDecoder.decodeString("").intern().equals(ApplicationLoader.applicationContext.getPackageName());
        }
        return qaEnabled &&
                ApplicationLoader.applicationContext != null &&
                ApplicationLoader.applicationContext
                        .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                        .getBoolean(StringDecoder.decodeString("").intern(), false);
    }

    /**
     * Outside the QA state the menu starts closed with the default invite text. In the QA state
     * both values come from stored preferences.
     */
    private void applyInviteMenuQaState() {
        boolean qaState = isMineQaPsdState();
        String defaultInviteText = StringDecoder.decodeString("").intern();
        if (!qaState || ApplicationLoader.applicationContext == null) {
            inviteMenuText = defaultInviteText;
            menuVisible = false;
            return;
        }
        SharedPreferences prefs = ApplicationLoader.applicationContext
                .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE);
        inviteMenuText = prefs.getString(StringDecoder.decodeString("").intern(), defaultInviteText);
        menuVisible = prefs.getBoolean(StringDecoder.decodeString("").intern(), false);
    }

    /**
     * Prefers the MessagesController user, which notifications keep current, and falls back to the
     * one stored in UserConfig.
     */
    private TLRPC.User currentUser() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(clientUserId);
        return user != null ? user : UserConfig.getInstance(currentAccount).getCurrentUser();
    }

    /**
     * The order of preference is full name, then username, then phone, then an id-based text when
     * the id is positive. A null user gives "".
     */
    private String userDisplayName(TLRPC.User user) {
        if (user == null) return "";
        String firstName = user.first_name == null ? "" : user.first_name.trim();
        String lastName = user.last_name == null ? "" : user.last_name.trim();
        String fullName = (firstName + StringDecoder.decodeString("").intern() + lastName).trim();
        return firstNonEmpty(fullName, user.username, user.phone,
                user.id > 0 ? StringDecoder.decodeString("").intern() + user.id : "");
    }

    /**
     * Returns "" when there is no application context or no current user, so callers see an empty
     * cache.
     */
    private String getCachedMineHeaderValue(String field) {
        if (ApplicationLoader.applicationContext == null) {
            return "";
        }
        String cacheKey = mineHeaderCacheKey(field);
        if (TextUtils.isEmpty(cacheKey)) {
            return "";
        }
        return ApplicationLoader.applicationContext
                .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .getString(cacheKey, "");
    }

    /**
     * The key combines the account index, the user id and the field, so accounts on one device and
     * different users on one slot never share cached headers.
     */
    private String mineHeaderCacheKey(String field) {
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (user == null || user.id == 0) {
            return "";
        }
        String separator = StringDecoder.decodeString("").intern();
        return currentAccount + separator + user.id + separator + field;
    }

    /**
     * Maps a raw level value to one of two canonical names, or "". Empty input and a set of known
     * values give the default level, two values give the VIP level, and a numeric value (after an
     * optional 3-character prefix is removed, ignoring case) gives the VIP level when above zero.
     * Anything else returns "".
     */
    static String normalizedVipLevel(String value) {
        String vip = value == null ? "" : value.trim();
        String defaultLevel = StringDecoder.decodeString("").intern();
        if (vip.isEmpty()) {
            return defaultLevel;
        }
        String vipLevel = StringDecoder.decodeString("").intern();
        if (vipLevel.equalsIgnoreCase(vip) || StringDecoder.decodeString("").intern().equalsIgnoreCase(vip)) {
            return vipLevel;
        }
        if (defaultLevel.equals(vip) || StringDecoder.decodeString("").intern().equals(vip) ||
                StringDecoder.decodeString("").intern().equals(vip) || StringDecoder.decodeString("").intern().equals(vip) ||
                StringDecoder.decodeString("").intern().equals(vip) || StringDecoder.decodeString("").intern().equalsIgnoreCase(vip)) {
            return defaultLevel;
        }
        if (vip.regionMatches(true, 0, StringDecoder.decodeString("").intern(), 0, 3)) {
            vip = vip.substring(3);
        }
        if (vip.matches(StringDecoder.decodeString("").intern())) {
            return Integer.parseInt(vip) > 0 ? vipLevel : defaultLevel;
        }
        return "";
    }

    private void updateVipBadge(String vipLevelName) {
        if (vipView == null || vipBadgeView == null) {
            return;
        }
        // The server badge is used unless the QA preview state is on. Otherwise a legacy badge is
        // built from the normalised level name.
        GatIdentityBadge badge = mineIdentityBadge != null && !isMineQaPsdState()
                ? mineIdentityBadge
                : GatIdentityBadge.fromLegacy(normalizedVipLevel(vipLevelName));
        if (badge.isMembershipBadge()) {
            badge = badge.membershipBadge(vipLevelName);
        }
        // When the badge has a separate VIP part, the membership badge shows it with its own
        // colours and border. Otherwise its text is cleared, so updateHeaderValueVisibility hides
        // it.
        membershipView.setText(badge.hasSeparateVip() ? badge.membershipBadge(vipLevelName).name : "");
        if (badge.hasSeparateVip()) {
            GatIdentityBadge vipBadge = badge.membershipBadge(vipLevelName);
            membershipView.setTextColor(vipBadge.textColor);
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(vipBadge.bgColor);
            frame.setCornerRadius(AndroidUtilities.dp(scalePx(2f)));
            frame.setStroke(AndroidUtilities.dp(1f), vipBadge.borderColor);
            membershipView.setBackground(frame);
        }
        vipView.setText(badge.name);
        vipView.setTextColor(badge.textColor);
        // The image is cleared so that only the coloured rounded rectangle, with a border when the
        // badge has one, forms the level badge.
        vipBadgeView.setImageResource(0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(badge.bgColor);
        background.setCornerRadius(AndroidUtilities.dp(scalePx(2f)));
        if (badge.hasBorderColor) {
            background.setStroke(AndroidUtilities.dp(1f), badge.borderColor);
        }
        vipBadgeView.setBackground(background);
    }

}
