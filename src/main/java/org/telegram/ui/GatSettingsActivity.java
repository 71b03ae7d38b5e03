package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.GatProfileSettingsCache;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Settings pages drawn from slice layout assets, with plain fallback views.
 */
public class GatSettingsActivity extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * Values for currentPage, from which render picks the builder. They differ from the statePage
     * numbers used to name slice assets: main 1, profile 2 or 3, notify 4, font 5, background 6,
     * add method 7.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_PROFILE = 1;
    private static final int PAGE_NOTIFY = 2;
    private static final int PAGE_FONT = 3;
    private static final int PAGE_BACKGROUND = 4;
    private static final int PAGE_ADD_METHOD = 5;

    /**
     * Width of the design space in dp. updateScaleFactor divides the screen width by it, so a 411
     * dp wide screen gives a scaleFactor of about 1.096, and every laid-out size grows by that
     * factor.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Top bar height and the space above it, both in design dp. buildTopBar draws the bar 55 high
     * at y 66, and buildChatBackground starts its scroll list at their sum, 121.
     */
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int STATUS_OFFSET_DP = 66;

    /**
     * Asset coordinates are source pixels, three per design dp. sourceDp divides by this, so a
     * slice at x 89 with width 948 becomes about 29.7 dp and 316 dp before scaleFactor is applied.
     */
    private static final float SOURCE_TO_DP = 3.0f;

    /**
     * Centres of the seven font slider stops in design dp, matched by index to FONT_SLIDER_VALUES.
     * Tick placement, knob snapping and the stored value all come from this table, so both arrays
     * must keep the same length and order.
     */
    private static final float[] FONT_SLIDER_STOP_CENTERS_DP = {67.0f, 106.33f, 145.67f, 185.0f, 224.0f, 263.33f, 302.67f};
    /**
     * Font size value for each slider stop. fontSizeToSliderIndex falls back to index 3, the
     * middle stop at 185 dp, when the stored value matches none of these.
     */
    private static final String[] FONT_SLIDER_VALUES = {StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()};
    /**
     * Left edge of the slider touch layer in design dp. A touch x inside the layer is shifted by
     * this amount to land on the same axis as the stop centres.
     */
    private static final float FONT_SLIDER_TOUCH_LEFT_DP = 53.0f;
    /**
     * Knob width in design dp. The knob's left edge is its centre minus half this width, so the
     * first stop at 67 puts the knob's left edge at 49.5.
     */
    private static final float FONT_SLIDER_KNOB_WIDTH_DP = 35.0f;
    /**
     * Request code for the background picker. onActivityResultFragment handles this code itself
     * and passes every other code on to imageUpdater.
     */
    private static final int REQUEST_CHAT_BACKGROUND = 915;
    private static final int BODY_SHIFT_THRESHOLD_DP = 100;
    private static final int BODY_SHIFT_DP = 17;

    /**
     * Fragment root. content sits in it directly, or inside profileScroll while the profile page
     * is shown (see updateProfileContainer).
     */
    private FrameLayout rootLayout;
    /**
     * Container that every render clears and refills. All click zones, images and texts of a page
     * are its direct children, which addProfileLevelRow relies on when it shifts them.
     */
    private FrameLayout content;
    private ScrollView profileScroll;
    private TextView profileLevelView;
    private TextView profileVipView;
    /**
     * Preview text, set only on the fallback font page. render nulls it before each rebuild, so
     * updateFontPreview does nothing on any other page.
     */
    private TextView fontPreviewText;
    /**
     * Badge parsed from the last level reply, or null, in which case updateProfileLevelBadge uses
     * the plain user badge.
     */
    private GatIdentityBadge profileIdentityBadge;
    /**
     * Keeps loadProfileLevel from sending again on every render of the profile page. It is cleared
     * on pause, when leaving the profile page, and by a tap on the refresh row.
     */
    private boolean profileLevelRequested;
    private String profileLevel = "";
    /**
     * Bumped by every new level request and every cancel. The reply callback and the timeout
     * compare the value they captured and drop themselves once it has moved on.
     */
    private int profileLevelGeneration;
    private int profileLevelRequestToken;
    /**
     * Pending 12 second timeout for the level request; cancelProfileLevelRequest removes it from
     * the UI queue.
     */
    private Runnable profileLevelTimeout;

    /**
     * Created lazily by ensureImageUpdater on the first avatar pick, so it can stay null and every
     * lifecycle forward checks it first.
     */
    private ImageUpdater imageUpdater;

    private int currentPage = PAGE_MAIN;
    /**
     * Set by openProfileDirectly; back on the profile page then closes the fragment instead of
     * returning to the main page.
     */
    private boolean directProfileEntry;
    /**
     * True while the zodiac list is open on the profile page. It selects state 3 artwork, removes
     * the other profile zones and counts as editing in isProfileEditing.
     */
    private boolean zodiacExpanded;
    /**
     * Notification and add-me switch states. The three notification flags are overwritten from
     * GatNotificationSettings in createView, and all six can be overwritten by applyAppSettings.
     */
    private boolean soundEnabled = true;
    private boolean vibrateEnabled;
    private boolean backgroundNotifyEnabled;
    private boolean forbidAddMe;
    private boolean allowPhone = true;
    private boolean allowId;
    /**
     * Ratio of screen width to the 375 dp design width, applied to every position, size and text
     * size.
     */
    private float scaleFactor = 1.0f;
    /**
     * Set by openBackgroundDirectly; back on the background page then closes the fragment.
     */
    private boolean directBackgroundEntry;
    /**
     * Becomes true only after a load returns success with a reply. Until then canEditSettings
     * refuses every edit and saveAppSettings sends nothing, except in the QA preset.
     */
    private boolean appSettingsLoaded;
    private boolean loadingSettings;
    private boolean savingSettings;
    /**
     * Set when a save is requested while another is in flight. The reply handler then sends one
     * more save with the current state instead of applying the older reply.
     */
    private boolean settingsSaveQueued;
    /**
     * Token of the latest request sent by sendBizRaw, whether a load or a save; onFragmentDestroy
     * cancels it.
     */
    private int settingsRequestToken;
    /**
     * Set when legacy local notification state is migrated during a load. The first full load then
     * saves the migrated values to the server.
     */
    private boolean notificationSettingsNeedSave;
    /**
     * Last first name the server confirmed through updateProfile.
     * syncCurrentUserNicknameFromSettings skips the request when the trimmed nickname already
     * equals it.
     */
    private String confirmedNickname = "";
    /**
     * Non-zero while an updateProfile request is pending. It blocks edits through canEditSettings
     * and marks the profile as busy in isProfileEditing.
     */
    private int nicknameSyncRequestToken;
    private Runnable nicknameSyncTimeout;
    /**
     * Marks the profile as stale after an update from elsewhere; refreshProfileIfIdle reloads once
     * nothing is being edited.
     */
    private boolean profileRefreshPending;
    /**
     * Counts name and user updates for the signed-in user. A load captures it when sent and
     * discards its reply if the count changed meanwhile.
     */
    private int profileRevision;

    private int avatarUploadRequest;
    /**
     * Local locations of the picked photo's sizes, kept so replaceAvatarCache can move those files
     * to the server's locations once the upload succeeds.
     */
    private TLRPC.FileLocation avatarSmall;
    private TLRPC.FileLocation avatarBig;

    private String avatarKey = "";
    private String nickname = "";
    private String zodiac = "";
    private String region = "";
    private String fontSize = StringDecoder.decodeString("").intern();
    private String chatBackground = StringDecoder.decodeString("").intern();

    @Override
    public View createView(Context context) {
        // A recreated view must not keep a level request or badge views from the old hierarchy, so
        // both are dropped before building.
        cancelProfileLevelRequest();
        profileLevelRequested = false;
        profileScroll = null;
        profileLevelView = null;
        profileVipView = null;
        // The action bar is not added to the layout; each page draws its own top bar, either as
        // slice artwork or through buildTopBar.
        actionBar.setAddToContainer(false);
        // scaleFactor must be known before any view is laid out, because every helper multiplies
        // by it.
        updateScaleFactor();

        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(Color.WHITE);

        content = new FrameLayout(context);
        rootLayout.addView(content, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The QA page choice and the local notification state are read before the first render so
        // the first frame already shows them. The server load then overwrites most settings and
        // renders again.
        applyDebugQaPage();
        applyLocalNotificationSettings();
        fontSize = GatChatAppearanceSettings.getFontSize(currentAccount);
        chatBackground = GatChatAppearanceSettings.getBackground(currentAccount);

        render(context);
        // In QA preset mode no load is sent, so appSettingsLoaded stays false for the fragment's
        // lifetime.
        if (!shouldUsePsdMock()) {
            loadAppSettings(context);
        }

        fragmentView = rootLayout;
        return fragmentView;
    }

    @Override
    public boolean onBackPressed(boolean isWebHomeOpen) {
        // Only the main page with no open dropdown lets the system back close the fragment. Every
        // other state is handled by handleBack and the event is consumed.
        if (currentPage == PAGE_MAIN && !zodiacExpanded) {
            return super.onBackPressed(isWebHomeOpen);
        }
        handleBack(fragmentView.getContext());
        return false;
    }

    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        // Swipe-back is off on the font page so horizontal drags reach the slider instead of
        // closing the fragment.
        if (currentPage == PAGE_FONT) {
            return false;
        }
        return super.isSwipeBackEnabled(event);
    }

    @Override
    public boolean onFragmentCreate() {
        // Both observers are removed in onFragmentDestroy. updateInterfaces is registered on the
        // per-account center, while the wallpaper event uses the global one.
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.didSetNewWallpapper);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewWallpapper);
        // Every pending request and timeout is cancelled here, so no callback can render into a
        // destroyed fragment or show a dialog from it.
        cancelProfileLevelRequest();
        clearNicknameSyncTimeout();
        if (nicknameSyncRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(nicknameSyncRequestToken, false);
            nicknameSyncRequestToken = 0;
        }
        if (settingsRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(settingsRequestToken, true);
            settingsRequestToken = 0;
        }
        if (avatarUploadRequest != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(avatarUploadRequest, true);
            avatarUploadRequest = 0;
        }
        if (imageUpdater != null) {
            imageUpdater.clear();
        }
        super.onFragmentDestroy();
    }

    @Override
    protected void onDialogDismiss(Dialog dialog) {
        super.onDialogDismiss(dialog);
        // A closed dialog may be what held back a queued profile refresh. The retry is posted so
        // it runs after the dialog no longer counts as showing in isProfileEditing.
        AndroidUtilities.runOnUIThread(this::refreshProfileIfIdle);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // A wallpaper change matters only while the background page is visible, where it rebuilds
        // the tile grid.
        if (id == NotificationCenter.didSetNewWallpapper) {
            if (!isFinished && content != null && currentPage == PAGE_BACKGROUND && !shouldUsePsdMock()) {
                render(content.getContext());
            }
            return;
        }
        if (account != currentAccount || id != NotificationCenter.updateInterfaces || isFinished || content == null || shouldUsePsdMock()) {
            return;
        }
        // Only updates for the signed-in user count. Each one bumps profileRevision, so a load
        // already in flight drops its stale reply, and marks a refresh as pending.
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (args.length > 1 && args[1] instanceof ArrayList) {
            for (Object update : (ArrayList<?>) args[1]) {
                if (update instanceof TLRPC.TL_updateUserName && ((TLRPC.TL_updateUserName) update).user_id == clientUserId) {
                    profileRevision++;
                    profileRefreshPending = true;
                    // A name update is shown at once unless an edit, dialog or request is under
                    // way. The pending refresh still brings the full settings in later.
                    if (!isProfileEditing()) {
                        TLRPC.TL_updateUserName nameUpdate = (TLRPC.TL_updateUserName) update;
                        nickname = ContactsController.formatName(nameUpdate.first_name, nameUpdate.last_name);
                        render(content.getContext());
                    }
                } else if (update instanceof TLRPC.TL_updateUser && ((TLRPC.TL_updateUser) update).user_id == clientUserId) {
                    profileRevision++;
                    profileRefreshPending = true;
                }
            }
        }
        refreshProfileIfIdle();
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHAT_BACKGROUND) {
            // A cancelled picker or a result without a URI does nothing, but the code still
            // returns so imageUpdater never sees this request code.
            if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                Context context = fragmentView == null ? getParentActivity() : fragmentView.getContext();
                if (context == null) {
                    return;
                }
                // Persistable read permission lets the image be read again later. A provider that
                // cannot grant it throws, which is ignored, and the import is still tried.
                try {
                    context.getContentResolver().takePersistableUriPermission(uri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                // The import runs on the global background queue. The grid is then rebuilt and the
                // preview shown on the UI thread, while a failure is logged and shown as a toast.
                Utilities.globalQueue.postRunnable(() -> {
                    try {
                        String background = GatChatAppearanceSettings.importCustomBackground(context, currentAccount, uri);
                        AndroidUtilities.runOnUIThread(() -> {
                            if (content != null) {
                                render(context);
                            }
                            previewChatBackground(context, background);
                        });
                    } catch (Exception e) {
                        FileLog.e(e);
                        AndroidUtilities.runOnUIThread(() -> Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show());
                    }
                });
            }
            return;
        }
        if (imageUpdater != null) {
            imageUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (imageUpdater != null) {
            imageUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Backgrounds may have changed while the fragment was away, so the available list is
        // refreshed before any render uses it.
        if (!shouldUsePsdMock()) {
            GatChatAppearanceSettings.refreshBackgrounds(currentAccount);
        }
        refreshProfileIfIdle();
        // loadProfileLevel returns at once unless the profile page is showing and no request has
        // been made since the last pause.
        loadProfileLevel();
        // The floating lock button is hidden on the notification and add-method pages and shown on
        // all others.
        GatLockPasswordController.setFloatingLockButtonVisible(this, currentPage != PAGE_NOTIFY && currentPage != PAGE_ADD_METHOD);
        if (imageUpdater != null) {
            imageUpdater.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The level request is cancelled on pause and the request flag cleared, so onResume asks
        // again.
        cancelProfileLevelRequest();
        profileLevelRequested = false;
        if (imageUpdater != null) {
            imageUpdater.onPause();
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Rebuilds the whole page. The scroll wrapper is first attached or removed to suit the profile
     * page, then content is emptied and the builder for currentPage adds fresh views, so no view
     * or listener survives from an earlier render.
     */
    private void render(Context context) {
        updateProfileContainer(context);
        content.removeAllViews();
        content.setBackgroundColor(Color.WHITE);
        fontPreviewText = null;
        if (currentPage == PAGE_PROFILE) {
            buildProfile(context);
        } else if (currentPage == PAGE_NOTIFY) {
            buildNotify(context);
        } else if (currentPage == PAGE_FONT) {
            buildFontSize(context);
        } else if (currentPage == PAGE_BACKGROUND) {
            buildChatBackground(context);
        } else if (currentPage == PAGE_ADD_METHOD) {
            buildAddMethod(context);
        } else {
            buildMain(context);
        }
        // The font page is excluded so its preview keeps the size the slider sets. The posted call
        // applies the scale again once the new views are attached.
        if (currentPage != PAGE_FONT) {
            GatChatAppearanceSettings.applyFontScale(content, currentAccount);
            content.post(() -> GatChatAppearanceSettings.applyFontScale(content, currentAccount));
        }
        GatNavigationTouchHelper.install(content);
        // Builders can mark the profile stale while they run, so the refresh check is posted
        // rather than run in the middle of building.
        if (profileRefreshPending) {
            AndroidUtilities.runOnUIThread(this::refreshProfileIfIdle);
        }
        GatLockPasswordController.setFloatingLockButtonVisible(this, currentPage != PAGE_NOTIFY && currentPage != PAGE_ADD_METHOD);
    }

    private void buildMain(Context context) {
        drawSliceState(context, 1);
        addBackHitZone(context, 1);
        // Five rows of the main artwork get navigation zones in source pixels, each 948 by 176
        // (about 316 by 59 design dp), spaced about 230 apart from y 512.
        addNavigationHitZonePx(context, 89.0, 512.0, 948.0, 176.0, PAGE_PROFILE);
        addNavigationHitZonePx(context, 89.0, 742.0, 948.0, 176.0, PAGE_NOTIFY);
        addNavigationHitZonePx(context, 89.0, 972.0, 948.0, 176.0, PAGE_FONT);
        addNavigationHitZonePx(context, 89.0, 1202.0, 948.0, 176.0, PAGE_BACKGROUND);
        addNavigationHitZonePx(context, 89.0, 1431.0, 948.0, 176.0, PAGE_ADD_METHOD);
    }

    private void buildAddMethod(Context context) {
        drawSliceState(context, 7);
        addBackHitZone(context, 7);
        // Each zone flips one privacy flag through toggleSetting, which refuses while settings are
        // unloaded or a save is under way.
        addClickZonePx(context, 55.0, 567.0, 1015.0, 144.0, view -> toggleSetting(context, () -> forbidAddMe = !forbidAddMe));
        addClickZonePx(context, 55.0, 742.0, 1015.0, 144.0, view -> toggleSetting(context, () -> allowPhone = !allowPhone));
        addClickZonePx(context, 55.0, 933.0, 1015.0, 144.0, view -> toggleSetting(context, () -> allowId = !allowId));
    }

    private void buildProfile(Context context) {
        // State page 3 is the artwork with the zodiac list open, state 2 the closed one. drawn is
        // false when the fallback layout was used instead.
        int statePage = zodiacExpanded ? 3 : 2;
        boolean drawn = drawSliceState(context, statePage);
        addBackHitZone(context, statePage);

        if (!zodiacExpanded) {
            // The avatar, nickname and region zones exist only while the list is closed, so taps
            // on the open list reach only the zodiac choices.
            addClickZonePx(context, 53.0, 483.0, 206.0, 215.0, view -> openAvatarPicker(context));
            addClickZonePx(context, 815.0, 459.0, 254.0, 270.0, view -> openAvatarPicker(context));
            addClickZonePx(context, 54.0, 895.0, 1015.0, 144.0, view -> showProfileTextEditor(context, StringDecoder.decodeString("").intern(), nickname, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), value -> {
                nickname = value;
                render(context);
                saveAppSettings(context);
            }));
            addClickZonePx(context, 54.0, 1241.0, 1015.0, 144.0, view -> showRegionPicker(context));
        }
        // The zodiac row zone exists in both states, so the same row opens and closes the list.
        addClickZonePx(context, 54.0, 1070.0, 1015.0, 144.0, view -> {
            zodiacExpanded = !zodiacExpanded;
            render(context);
        });
        if (zodiacExpanded) {
            addZodiacChoiceZones(context);
        }
        // In the QA preset no level row is added and no level is requested.
        if (!shouldUsePsdMock()) {
            addProfileLevelRow(context, drawn);
            loadProfileLevel();
        }
    }

    private void buildNotify(Context context) {
        drawSliceState(context, 4);
        addBackHitZone(context, 4);
        addClickZonePx(context, 54.0, 609.0, 1015.0, 144.0, view -> toggleNotificationSetting(context, () -> soundEnabled = !soundEnabled));
        addClickZonePx(context, 54.0, 784.0, 1015.0, 144.0, view -> toggleNotificationSetting(context, () -> vibrateEnabled = !vibrateEnabled));
        addClickZonePx(context, 54.0, 1136.0, 1015.0, 144.0, view -> toggleNotificationSetting(context, () -> backgroundNotifyEnabled = !backgroundNotifyEnabled));
        // The two rows open the custom notification screen with pref indexes 1 and 0, at design y
        // 454 and 512.
        addNotificationOptionsRow(context, StringDecoder.decodeString("").intern(), 1, 454);
        addNotificationOptionsRow(context, StringDecoder.decodeString("").intern(), 0, 512);
    }

    private void buildFontSize(Context context) {
        boolean drawn = drawSliceState(context, 5);
        addBackHitZone(context, 5);
        // The movable knob is added only over slice artwork; the fallback page adds its own knob.
        // Its left edge in source pixels is the knob's design-dp left times 3, so the middle stop
        // at 185 gives 167.5 dp and 502.5 px.
        if (drawn) {
            ImageView slider = addImagePx(content, context, resId(context, StringDecoder.decodeString("").intern()), fontSliderKnobLeftDp(fontSizeToSliderCenterDp()) * 3.0f, 1170.0, 105.0, 45.0, ImageView.ScaleType.FIT_XY);
            addFontSliderTouchLayer(context, slider);
        }
        // The confirm button only shows a message. The font value has already been saved when the
        // finger lifted off the slider.
        TextView confirmButton = text(context, StringDecoder.decodeString("").intern(), 13, -16745729, false);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setBackground(roundRect(-167772161, 8, 0, 0));
        confirmButton.setOnClickListener(view -> {
            // In the QA preset the message is shown without the edit check; otherwise
            // canEditSettings may show its own loading or saving message instead.
            if (shouldUsePsdMock() || canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            }
        });
        addView(content, confirmButton, 339, 54, 18, 470);
    }

    private void buildChatBackground(Context context) {
        if (!shouldUsePsdMock()) {
            GatChatAppearanceSettings.refreshBackgrounds(currentAccount);
        }
        content.setBackgroundColor(-3609089);
        buildTopBar(context, StringDecoder.decodeString("").intern(), true);

        ArrayList<String> backgrounds = GatChatAppearanceSettings.getAvailableBackgrounds(currentAccount);
        // Grid height in design dp: rows of three, 218 each, plus 24. Seven backgrounds give (7 +
        // 2) / 3 = 3 rows and 678 dp, and an empty list still keeps one row.
        int contentHeight = Math.max(1, (backgrounds.size() + 2) / 3) * 218 + 24;
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // The scroll list starts below the top bar, at 121 design dp scaled.
        content.addView(scroll, LayoutHelper.createFrame(-1, -1.0f, Gravity.LEFT | Gravity.TOP, 0.0f, scaleToPx(TOP_BAR_HEIGHT_DP + STATUS_OFFSET_DP), 0.0f, 0.0f));

        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(-3609089);
        // scaleToPx scales the design height and AndroidUtilities.dp turns it into pixels, because
        // FrameLayout.LayoutParams takes pixels.
        scroll.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleToPx(contentHeight))));

        int number = 1;
        for (int i = 0; i < backgrounds.size(); i++) {
            String background = backgrounds.get(i);
            String name = GatChatAppearanceSettings.getBackgroundName(background);
            // Backgrounds whose name equals one fixed name get a running number appended in list
            // order, so several of them stay distinct.
            if (StringDecoder.decodeString("").intern().equals(name)) {
                name += number++;
            }
            addChatBackgroundTile(context, panel, background, name, i);
        }
    }

    private void addChatBackgroundTile(Context context, FrameLayout panel, String background, String name, int index) {
        // Tiles fill three columns 120 dp wide and rows 218 dp tall. Index 4 lands in column 1,
        // row 1, so its tile starts at x 139 and its row at y 218.
        int column = index % 3;
        int row = index / 3;
        int columnLeft = column * 120;
        int tileLeft = columnLeft + 19;
        int rowTop = row * 218;
        int labelTop = rowTop + 18;
        TextView label = text(context, name, 15, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        addView(panel, label, 97, 28, tileLeft, labelTop);

        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(roundRect(Color.WHITE, 3, -7697782, 1));
        addView(panel, frame, 97, 143, tileLeft, rowTop + 53);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageDrawable(GatChatAppearanceSettings.getBackgroundDrawable(context, currentAccount, background));
        frame.addView(image, LayoutHelper.createFrame(-1, -1.0f, Gravity.CENTER, 2.0f, 2.0f, 2.0f, 2.0f));

        View radio = new View(context);
        // The radio mark is filled and white-ringed for the selected background, and pale with a
        // coloured ring for the others.
        boolean selected = TextUtils.equals(chatBackground, background);
        radio.setBackground(roundRect(selected ? -11755022 : -723724, 11, selected ? Color.WHITE : -11755022, 2));
        addView(panel, radio, 22, 22, columnLeft + 57, rowTop + 205);

        // One transparent view over the label, image and radio takes the taps. A tap previews the
        // background; a long press deletes an imported one or shows a toast for a built-in one.
        View touchArea = new View(context);
        touchArea.setClickable(true);
        touchArea.setLongClickable(true);
        touchArea.setOnClickListener(view -> previewChatBackground(context, background));
        touchArea.setOnLongClickListener(view -> {
            if (GatChatAppearanceSettings.isBuiltInBackground(background)) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            } else {
                confirmDeleteChatBackground(context, background);
            }
            return true;
        });
        addView(panel, touchArea, 105, 213, columnLeft + 15, labelTop);
    }

    /**
     * Draws the top bar image, a back arrow that runs handleBack, a shadowed title and, when
     * importButton is set, a button that opens the background importer.
     */
    private void buildTopBar(Context context, String title, boolean importButton) {
        addImage(content, context, R.drawable.im_settings_top_bar, 375, 55, 0, 66, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_settings_back_arrow, 18, 22, 20, 83, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(view -> handleBack(context));
        TextView titleView = text(context, title, 19, Color.WHITE, true);
        titleView.setGravity(Gravity.CENTER);
        // The shadow radius and offset go through px, so they scale with the layout.
        titleView.setShadowLayer(px(2), 0, px(1), -1728053248);
        addView(content, titleView, 375, 55, 0, 66);

        if (importButton) {
            FrameLayout button = new FrameLayout(context);
            button.setClickable(true);
            button.setOnClickListener(view -> openChatBackgroundImporter());
            addView(content, button, 44, 23, 317, 82);
            button.addView(cutImage(context, R.drawable.im_settings_import_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
            TextView importText = text(context, StringDecoder.decodeString("").intern(), 13, Color.BLACK, true);
            importText.setGravity(Gravity.CENTER);
            button.addView(importText, LayoutHelper.createFrame(-1, -1));
        }
    }

    /**
     * Dropdown for the fallback profile page. The eleven option zones are 34 dp tall, start at y
     * 400, and each sets zodiac, closes the list, renders and saves.
     */
    private void buildZodiacDropdown(Context context) {
        addImage(content, context, R.drawable.im_settings_zodiac_dropdown_pointer, 14, 13, 323, 389, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_settings_zodiac_dropdown_full, 41, 377, 310, 400, ImageView.ScaleType.FIT_XY);
        String[] zodiacs = {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern()};
        for (int i = 0; i < zodiacs.length; i++) {
            String value = zodiacs[i];
            View option = new View(context);
            option.setClickable(true);
            option.setOnClickListener(view -> {
                zodiac = value;
                zodiacExpanded = false;
                render(context);
                saveAppSettings(context);
            });
            addView(content, option, 41, 34, 310, i * 34 + 400);
        }
    }

    private void addZodiacChoiceZones(Context context) {
        String[] zodiacs = {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern()};
        // Choice zones on the open-list artwork start 1032 source px below the page's 195 px
        // shift, at 1227, and are stacked 103 px apart in one column at x 927.
        int topPx = (int) stateYOffsetPx(3) + 1032;
        for (int i = 0; i < zodiacs.length; i++) {
            String value = zodiacs[i];
            addClickZonePx(context, 927.0, i * 103 + topPx, 130.0, 103, view -> {
                // The edit gate is checked per tap, so a choice made before settings load shows
                // the loading message and the list stays open.
                if (!canEditProfile(context)) {
                    return;
                }
                zodiac = value;
                zodiacExpanded = false;
                render(context);
                // In the QA preset the choice is shown but not saved.
                if (!shouldUsePsdMock()) {
                    saveAppSettings(context);
                }
            });
        }
    }

    /**
     * Fallback main-menu row: a clickable frame with background, icon, label and arrow that
     * switches to nextPage and closes any open list.
     */
    private void addMainRow(Context context, int y, int iconRes, int iconW, int iconH, String text, int nextPage) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(view -> {
            currentPage = nextPage;
            zodiacExpanded = false;
            render(context);
        });
        addView(content, row, 317, 61, 30, y);
        row.addView(cutImage(context, R.drawable.im_settings_row_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        row.addView(cutImage(context, iconRes, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(iconW, iconH, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0));
        TextView label = text(context, text, 20, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine();
        row.addView(label, LayoutHelper.createFrame(180, -1, Gravity.LEFT | Gravity.TOP, 75, 0, 0, 0));
        row.addView(cutImage(context, R.drawable.im_settings_row_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(16, 20, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 28, 0));
    }

    /**
     * Fallback profile row. Only the zodiac row is clickable, and its cell and arrow shift a few
     * dp to the right while the list is open.
     */
    private void addProfileRow(Context context, int y, String title, String value, boolean edit, boolean zodiacRow) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(zodiacRow);
        row.setOnClickListener(view -> {
            if (zodiacRow) {
                zodiacExpanded = !zodiacExpanded;
                render(context);
            }
        });
        addView(content, row, 338, 51, 18, y);
        row.addView(cutImage(context, R.drawable.im_settings_profile_row_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView titleView = text(context, title, 18, Color.BLACK, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(titleView, LayoutHelper.createFrame(100, -1, Gravity.LEFT | Gravity.TOP, 10, 0, 0, 0));
        if (zodiacRow) {
            int x = zodiacExpanded ? 252 : 245;
            int iconX = zodiacExpanded ? 260 : 253;
            addImage(row, context, R.drawable.im_settings_zodiac_cell, 40, 36, x, 3, ImageView.ScaleType.FIT_XY);
            addImage(row, context, zodiacIconRes(zodiac), 25, 26, iconX, 8, ImageView.ScaleType.FIT_CENTER);
            if (zodiacExpanded) {
                addImage(row, context, R.drawable.im_settings_zodiac_arrow_down, 18, 14, 303, 16, ImageView.ScaleType.FIT_CENTER);
            } else {
                addImage(row, context, R.drawable.im_settings_zodiac_arrow_right, 14, 18, 299, 14, ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            TextView valueView = text(context, value, 18, Color.BLACK, true);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            valueView.setSingleLine();
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            // The value text leaves 54 dp on the right for the edit icon when edit is set, and 15
            // dp otherwise.
            row.addView(valueView, LayoutHelper.createFrame(150, -1, Gravity.RIGHT | Gravity.TOP, 0, 0, edit ? 54 : 15, 0));
            if (edit) {
                row.addView(cutImage(context, R.drawable.im_settings_edit_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(22, 22, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 17, 0));
            }
        }
    }

    /**
     * Row that opens NotificationsCustomSettingsActivity for the given pref index on this
     * fragment's account.
     */
    private void addNotificationOptionsRow(Context context, String title, int prefIndex, int y) {
        FrameLayout row = new FrameLayout(context);
        addView(content, row, 338, 48, 18, y);
        row.addView(cutImage(context, R.drawable.im_settings_sub_row_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, title, 19, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(label, LayoutHelper.createFrame(270, -1, Gravity.LEFT, 10, 0, 0, 0));
        row.addView(cutImage(context, R.drawable.im_settings_row_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(12, 16, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0));
        row.setContentDescription(title);
        row.setOnClickListener(view -> {
            NotificationsCustomSettingsActivity fragment = new NotificationsCustomSettingsActivity(prefIndex, null, null, true);
            fragment.setCurrentAccount(currentAccount);
            presentFragment(fragment);
        });
    }

    private void addSwitchRow(Context context, String text, int left, int top, boolean enabled, View.OnClickListener listener) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(listener);
        addView(content, row, 338, 48, left, top);
        row.addView(cutImage(context, R.drawable.im_settings_sub_row_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, text, 19, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine();
        row.addView(label, LayoutHelper.createFrame(210, -1, Gravity.LEFT | Gravity.TOP, 10, 0, 0, 0));

        FrameLayout switchButton = new FrameLayout(context);
        row.addView(switchButton, LayoutHelper.createFrame(66, 37, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 11, 0));
        switchButton.addView(cutImage(context, enabled ? R.drawable.im_settings_switch_on : R.drawable.im_settings_switch_off, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        // The knob sits 37 dp from the switch's left when on and 8 dp when off.
        switchButton.addView(cutImage(context, enabled ? R.drawable.im_settings_switch_knob_on : R.drawable.im_settings_switch_knob_off, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(22, 22, Gravity.LEFT | Gravity.TOP, enabled ? 37 : 8, 7, 0, 0));
    }

    /**
     * Draws one state page from its slice asset and returns whether anything was drawn. With no
     * usable slices it draws the fallback page and returns false, which callers use to skip
     * overlays that need slice artwork.
     */
    private boolean drawSliceState(Context context, int statePage) {
        ArrayList<JSONObject> slices = new ArrayList<>();
        // The asset name is built from a format string and the state number, so each state has its
        // own file.
        JSONArray sliceArray = readJsonArrayAsset(context, String.format(Locale.US, StringDecoder.decodeString("").intern(), statePage), true);
        for (int i = 0; i < sliceArray.length(); i++) {
            JSONObject slice = sliceArray.optJSONObject(i);
            if (slice != null) {
                slices.add(slice);
            }
        }
        if (slices.isEmpty()) {
            drawFallbackState(context, statePage);
            return false;
        }
        // Slices are sorted by an integer field, so lower values are added first and drawn beneath
        // later ones.
        Collections.sort(slices, (left, right) -> {
            String key = StringDecoder.decodeString("").intern();
            return Integer.compare(left.optInt(key), right.optInt(key));
        });
        // Sorting alone can put a container after a slice it encloses. This reorders them so the
        // container is added first and stays behind.
        keepParentContainersBehindChildren(slices);

        for (JSONObject slice : slices) {
            String type = slice.optString(StringDecoder.decodeString("").intern());
            // Slices of one type are never drawn.
            if (StringDecoder.decodeString("").intern().equals(type)) {
                continue;
            }
            int index = sliceIndex(slice);
            // Index 0 means sliceIndex could not read one. Those slices, and the ones this class
            // draws itself, are skipped.
            if (index <= 0 || shouldSkipDynamicSlice(statePage, index)) {
                continue;
            }
            JSONObject bbox = slice.optJSONObject(StringDecoder.decodeString("").intern());
            if (bbox == null) {
                continue;
            }
            double height = bbox.optDouble(StringDecoder.decodeString("").intern());
            // Outside the QA preset, slice 14 of state 2 and slice 36 of state 3 are stretched by
            // 175 px, which is 58.33 design dp, the same as the badge height addProfileLevelRow
            // pushes rows down by.
            if (!shouldUsePsdMock() && (statePage == 2 && index == 14 || statePage == 3 && index == 36)) {
                height += 175.0;
            }
            // The drawable name is built from the state and index. addImagePx adds nothing when no
            // drawable of that name exists.
            addImagePx(content, context, resId(context, resourceName(statePage, index)),
                    bbox.optDouble(StringDecoder.decodeString("").intern()), bbox.optDouble(StringDecoder.decodeString("").intern()) + stateYOffsetPx(statePage),
                    bbox.optDouble(StringDecoder.decodeString("").intern()), height, ImageView.ScaleType.FIT_XY);
        }

        // The switches are drawn from live state on pages 4 and 7, over the artwork.
        if (statePage == 4) {
            drawSwitchPx(context, soundEnabled, 829, 622, 849, 931, 643);
            drawSwitchPx(context, vibrateEnabled, 829, 793, 849, 931, 814);
            drawSwitchPx(context, backgroundNotifyEnabled, 829, 1149, 849, 931, 1170);
        } else if (statePage == 7) {
            drawSwitchPx(context, forbidAddMe, 828, 579, 848, 932, 600);
            drawSwitchPx(context, allowPhone, 830, 754, 850, 932, 775);
            drawSwitchPx(context, allowId, 830, 946, 850, 932, 967);
        }
        // Texts are added after all images so they sit on top.
        drawTextMap(context, statePage);
        // The avatar and the selected zodiac icon replace the slices shouldSkipDynamicSlice left
        // out.
        if (statePage == 2 || statePage == 3) {
            drawProfileAvatar(context, statePage);
            drawSelectedZodiacIcon(context, statePage);
        }
        if (statePage == 3) {
            drawZodiacDropdownOverlay(context);
        }
        return true;
    }

    /**
     * Moves container slices in front of the slices they enclose so that they are drawn underneath them.
     */
    private void keepParentContainersBehindChildren(ArrayList<JSONObject> slices) {
        // Each pass finds the first slice that has a later container enclosing it, moves that
        // container just in front of it, and starts over. The loop ends when a full pass moves
        // nothing.
        boolean moved;
        do {
            moved = false;
            for (int i = 0; i < slices.size() && !moved; i++) {
                JSONObject child = slices.get(i);
                for (int j = i + 1; j < slices.size(); j++) {
                    JSONObject parent = slices.get(j);
                    if (!isParentContainer(parent)) {
                        continue;
                    }
                    String bboxKey = StringDecoder.decodeString("").intern();
                    if (!containsBbox(parent.optJSONObject(bboxKey), child.optJSONObject(bboxKey))) {
                        continue;
                    }
                    slices.remove(j);
                    slices.add(i, parent);
                    moved = true;
                    break;
                }
            }
        } while (moved);
    }

    /**
     * A slice counts as a container when its type equals one of two fixed strings.
     */
    private boolean isParentContainer(JSONObject slice) {
        String type = slice.optString(StringDecoder.decodeString("").intern());
        return StringDecoder.decodeString("").intern().equals(type)
                || StringDecoder.decodeString("").intern().equals(type);
    }

    /**
     * True when outer's box covers inner's on all four sides and has a strictly larger area, so a
     * box never contains an identical copy of itself; a null box gives false. For example, outer
     * 0,0,100,50 contains inner 10,10,20,20.
     */
    private boolean containsBbox(JSONObject outer, JSONObject inner) {
        boolean contains = false;
        if (outer != null && inner != null) {
            String leftKey = StringDecoder.decodeString("").intern();
            double outerLeft = outer.optDouble(leftKey);
            String topKey = StringDecoder.decodeString("").intern();
            double outerTop = outer.optDouble(topKey);
            String widthKey = StringDecoder.decodeString("").intern();
            double outerRight = outer.optDouble(widthKey) + outerLeft;
            String heightKey = StringDecoder.decodeString("").intern();
            double outerBottom = outer.optDouble(heightKey) + outerTop;
            double innerLeft = inner.optDouble(leftKey);
            double innerTop = inner.optDouble(topKey);
            double innerRight = innerLeft + inner.optDouble(widthKey);
            double innerBottom = innerTop + inner.optDouble(heightKey);
            if (outerLeft <= innerLeft && outerTop <= innerTop && outerRight >= innerRight && outerBottom >= innerBottom
                    && outer.optDouble(widthKey) * outer.optDouble(heightKey) > inner.optDouble(widthKey) * inner.optDouble(heightKey)) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * Fallback layouts use plain views in design dp instead of slice artwork. State 6 is reached
     * only through this switch.
     */
    private void drawFallbackState(Context context, int statePage) {
        content.setBackgroundColor(-3609089);
        if (statePage == 1) {
            drawFallbackMain(context);
        } else if (statePage == 2 || statePage == 3) {
            drawFallbackProfile(context, statePage == 3);
        } else if (statePage == 4) {
            drawFallbackNotify(context);
        } else if (statePage == 5) {
            drawFallbackFontSize(context);
        } else if (statePage == 6) {
            drawFallbackChatBackground(context);
        } else if (statePage == 7) {
            drawFallbackAddMethod(context);
        }
    }

    private void drawFallbackMain(Context context) {
        buildTopBar(context, StringDecoder.decodeString("").intern(), false);
        addImage(content, context, R.drawable.im_settings_main_panel, 365, 444, 5, 145, ImageView.ScaleType.FIT_XY);
        addMainRow(context, 171, R.drawable.im_settings_icon_profile, 33, 33, StringDecoder.decodeString("").intern(), PAGE_PROFILE);
        addMainRow(context, 247, R.drawable.im_settings_icon_notify, 33, 33, StringDecoder.decodeString("").intern(), PAGE_NOTIFY);
        addMainRow(context, 324, R.drawable.im_settings_icon_font, 33, 33, StringDecoder.decodeString("").intern(), PAGE_FONT);
        addMainRow(context, 401, R.drawable.im_settings_icon_background, 33, 33, StringDecoder.decodeString("").intern(), PAGE_BACKGROUND);
        addMainRow(context, 477, R.drawable.im_settings_icon_add, 33, 33, StringDecoder.decodeString("").intern(), PAGE_ADD_METHOD);
    }

    private void drawFallbackProfile(Context context, boolean dropdown) {
        buildTopBar(context, StringDecoder.decodeString("").intern(), false);
        addImage(content, context, R.drawable.im_settings_profile_panel, 366, 236, 5, 150, ImageView.ScaleType.FIT_XY);
        // The placeholder avatar is drawn first and the user's avatar on top, so with no current
        // user only the placeholder shows.
        addImage(content, context, avatarResForKey(dropdown ? 3 : 2, avatarKey), 68, 68, 26, 165, ImageView.ScaleType.FIT_CENTER);
        addCurrentUserAvatar(content, context, 26.0f, 165.0f, 68.0f, 68.0f);
        // An empty nickname shows a fixed text instead.
        TextView nickView = text(context, TextUtils.isEmpty(nickname) ? StringDecoder.decodeString("").intern() : nickname, 18, Color.BLACK, true);
        nickView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        nickView.setSingleLine(true);
        nickView.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, nickView, 180, 36, 107, 181);
        String emptyValue = StringDecoder.decodeString("").intern();
        addProfileRow(context, 298, StringDecoder.decodeString("").intern(), TextUtils.isEmpty(nickname) ? emptyValue : nickname, true, false);
        addProfileRow(context, 357, StringDecoder.decodeString("").intern(), zodiac, false, true);
        addProfileRow(context, 414, StringDecoder.decodeString("").intern(), TextUtils.isEmpty(region) ? emptyValue : region, true, false);
        if (dropdown) {
            buildZodiacDropdown(context);
        }
    }

    private void drawFallbackNotify(Context context) {
        buildTopBar(context, StringDecoder.decodeString("").intern(), false);
        addFallbackText(context, StringDecoder.decodeString("").intern(), 17, -12237499, false, 26, 143, 170, 30, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addImage(content, context, R.drawable.im_settings_notify_panel, 365, 157, 5, 170, ImageView.ScaleType.FIT_XY);
        addSwitchRow(context, StringDecoder.decodeString("").intern(), 18, 203, soundEnabled, view -> toggleNotificationSetting(context, () -> soundEnabled = !soundEnabled));
        addSwitchRow(context, StringDecoder.decodeString("").intern(), 18, 261, vibrateEnabled, view -> toggleNotificationSetting(context, () -> vibrateEnabled = !vibrateEnabled));
        addFallbackText(context, StringDecoder.decodeString("").intern(), 17, -12237499, false, 26, 348, 100, 30, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addSwitchRow(context, StringDecoder.decodeString("").intern(), 18, 379, backgroundNotifyEnabled, view -> toggleNotificationSetting(context, () -> backgroundNotifyEnabled = !backgroundNotifyEnabled));
    }

    private void drawFallbackFontSize(Context context) {
        buildTopBar(context, StringDecoder.decodeString("").intern(), false);
        fontPreviewText = text(context, StringDecoder.decodeString("").intern(), 17, -12566464, false);
        fontPreviewText.setGravity(Gravity.CENTER);
        fontPreviewText.setMaxLines(2);
        fontPreviewText.setLineSpacing(px(5.0f), 1.0f);
        addView(content, fontPreviewText, 345, 76, 15, 184);
        // The preview size follows the stored value as soon as the page is drawn.
        updateFontPreview(fontSize);
        addImage(content, context, R.drawable.im_settings_font_panel, 365, 99, 5, 357, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_settings_sub_row_bg, 338, 48, 18, 375, ImageView.ScaleType.FIT_XY);
        addFallbackText(context, StringDecoder.decodeString("").intern(), 16, Color.BLACK, true, 26, 383, 36, 28, Gravity.CENTER);
        addFallbackText(context, StringDecoder.decodeString("").intern(), 16, Color.BLACK, true, 313, 383, 36, 28, Gravity.CENTER);
        addImage(content, context, R.drawable.im_settings_slider_line, 241, 4, 65, 397, ImageView.ScaleType.FIT_XY);
        // Ticks are 9 dp wide, so each is placed at its stop centre minus 4.5.
        for (float stopCenter : FONT_SLIDER_STOP_CENTERS_DP) {
            addImage(content, context, R.drawable.im_settings_slider_tick, 9, 7, Math.round(stopCenter - 4.5f), 402, ImageView.ScaleType.FIT_XY);
        }
        // The knob starts at the stop for the stored value, or at the middle stop when that value
        // is unknown.
        ImageView knob = addImage(content, context, R.drawable.im_settings_slider_knob, 35, 15, Math.round(fontSliderKnobLeftDp(fontSizeToSliderCenterDp())), 390, ImageView.ScaleType.FIT_XY);
        addFontSliderTouchLayer(context, knob);
    }

    private void drawFallbackChatBackground(Context context) {
        buildTopBar(context, StringDecoder.decodeString("").intern(), true);
        addImage(content, context, R.drawable.im_settings_chat_preview, 97, 143, 21, 169, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_settings_chat_radio_on, 20, 20, 58, 323, ImageView.ScaleType.FIT_CENTER);
        addFallbackText(context, StringDecoder.decodeString("").intern(), 17, Color.BLACK, true, 126, 184, 140, 32, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    private void drawFallbackAddMethod(Context context) {
        buildTopBar(context, StringDecoder.decodeString("").intern(), false);
        addImage(content, context, R.drawable.im_settings_add_panel, 365, 212, 5, 158, ImageView.ScaleType.FIT_XY);
        addSwitchRow(context, StringDecoder.decodeString("").intern(), 18, 189, forbidAddMe, view -> toggleSetting(context, () -> forbidAddMe = !forbidAddMe));
        addSwitchRow(context, StringDecoder.decodeString("").intern(), 18, 247, allowPhone, view -> toggleSetting(context, () -> allowPhone = !allowPhone));
        addSwitchRow(context, StringDecoder.decodeString("").intern(), 18, 311, allowId, view -> toggleSetting(context, () -> allowId = !allowId));
    }

    private void previewChatBackground(Context context, String background) {
        if (getParentActivity() == null) {
            return;
        }
        FrameLayout preview = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageDrawable(GatChatAppearanceSettings.getBackgroundDrawable(context, currentAccount, background));
        // Preview image height is the screen height in dp minus 210, kept between 180 and 400. A
        // 780 dp screen gives 400 and a 350 dp screen gives 180.
        preview.addView(image, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(180, Math.min(400, (int) (AndroidUtilities.displaySize.y / AndroidUtilities.density) - 210))));
        TextView previewText = text(context, StringDecoder.decodeString("").intern(), 16, Color.BLACK, false);
        previewText.setPadding(AndroidUtilities.dp(12.0f), AndroidUtilities.dp(8.0f), AndroidUtilities.dp(12.0f), AndroidUtilities.dp(8.0f));
        previewText.setBackground(roundRect(Color.WHITE, 12, 0, 0));
        preview.addView(previewText, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM, 16.0f, 0, 16.0f, 24.0f));
        // The positive button selects the background; the negative one only closes the dialog.
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(GatChatAppearanceSettings.getBackgroundName(background))
                .setView(preview)
                .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                .setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> selectChatBackground(context, background))
                .create());
    }

    private void confirmDeleteChatBackground(Context context, String background) {
        // Deleting needs loaded, idle settings, like every other edit.
        if (getParentActivity() == null || !canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> deleteChatBackground(context, background));
        showDialog(builder.create());
    }

    private void deleteChatBackground(Context context, String background) {
        // Whether the background was selected is checked before deleting. If it was, the current
        // background is read again after the delete and saved to the server.
        boolean wasSelected = TextUtils.equals(chatBackground, background);
        if (!GatChatAppearanceSettings.deleteBackground(currentAccount, background)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (wasSelected) {
            chatBackground = GatChatAppearanceSettings.getBackground(currentAccount);
            saveAppSettings(context);
        }
        render(context);
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void selectChatBackground(Context context, String background) {
        if (!canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())) {
            return;
        }
        // Choosing the current background again does nothing, not even a save.
        if (TextUtils.equals(chatBackground, background)) {
            return;
        }
        chatBackground = background;
        // Saved locally before the server save, so the appearance changes even if that save is
        // deferred or fails.
        GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
        render(context);
        saveAppSettings(context);
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void drawProfileAvatar(Context context, int statePage) {
        if (shouldUsePsdMock()) {
            return;
        }
        // Slice 32 on state 3 and slice 10 on state 2 give the avatar box. drawSliceState skips
        // those slices outside the QA preset, so this draw replaces them.
        JSONObject bbox = findSliceBbox(context, statePage, statePage == 3 ? 32 : 10);
        if (bbox == null) {
            return;
        }
        // The placeholder avatar and the user's avatar share the same box, the user's on top.
        addImagePx(content, context, avatarResForKey(statePage, avatarKey),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                bbox.optDouble(StringDecoder.decodeString("").intern()) + stateYOffsetPx(statePage),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                ImageView.ScaleType.FIT_CENTER);
        addCurrentUserAvatarPx(content, context, bbox.optDouble(StringDecoder.decodeString("").intern()),
                bbox.optDouble(StringDecoder.decodeString("").intern()) + stateYOffsetPx(statePage),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                bbox.optDouble(StringDecoder.decodeString("").intern()));
    }

    private void drawSelectedZodiacIcon(Context context, int statePage) {
        // Slices 25 and 3 are the zodiac icon boxes, which drawSliceState always skips, so the
        // selected zodiac's icon is drawn in their place.
        JSONObject bbox = findSliceBbox(context, statePage, statePage == 3 ? 25 : 3);
        if (bbox == null) {
            return;
        }
        addImagePx(content, context, zodiacIconRes(zodiac),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                bbox.optDouble(StringDecoder.decodeString("").intern()) + stateYOffsetPx(statePage),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                bbox.optDouble(StringDecoder.decodeString("").intern()),
                ImageView.ScaleType.FIT_CENTER);
    }

    private void drawZodiacDropdownOverlay(Context context) {
        // Draws the open list's slices from a separate asset on top of everything else, in this
        // fixed order, so slice 22 lies beneath 1 to 20 and 23 is added last.
        JSONArray sliceArray = readJsonArrayAsset(context, StringDecoder.decodeString("").intern(), true);
        int[] order = {22, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23};
        for (int index : order) {
            for (int i = 0; i < sliceArray.length(); i++) {
                JSONObject slice = sliceArray.optJSONObject(i);
                if (slice == null || sliceIndex(slice) != index) {
                    continue;
                }
                JSONObject bbox = slice.optJSONObject(StringDecoder.decodeString("").intern());
                if (bbox != null) {
                    addImagePx(content, context, resId(context, resourceName(3, index)),
                            bbox.optDouble(StringDecoder.decodeString("").intern()),
                            bbox.optDouble(StringDecoder.decodeString("").intern()) + stateYOffsetPx(3),
                            bbox.optDouble(StringDecoder.decodeString("").intern()),
                            bbox.optDouble(StringDecoder.decodeString("").intern()),
                            ImageView.ScaleType.FIT_XY);
                }
                // Only the first slice with a given index is drawn.
                break;
            }
        }
    }

    private void drawTextMap(Context context, int statePage) {
        // The text map is an object holding an array. A missing or unreadable asset gives an empty
        // array, so the page simply gets no text.
        JSONArray texts = readJsonArrayAsset(context, String.format(Locale.US, StringDecoder.decodeString("").intern(), statePage), false);
        for (int i = 0; i < texts.length(); i++) {
            JSONObject item = texts.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String originalText = item.optString(StringDecoder.decodeString("").intern(), "");
            // The text field falls back to the original-text field, and that one to the empty
            // string.
            String rawText = item.optString(StringDecoder.decodeString("").intern(), originalText);
            String text = displayTextForState(statePage, rawText);
            addTextPx(context, statePage, rawText, text,
                    item.optDouble(StringDecoder.decodeString("").intern()), item.optDouble(StringDecoder.decodeString("").intern()),
                    item.optDouble(StringDecoder.decodeString("").intern()), item.optDouble(StringDecoder.decodeString("").intern()),
                    item.optDouble(StringDecoder.decodeString("").intern(), 48.0),
                    item.optString(StringDecoder.decodeString("").intern(), ""),
                    item.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
        }
    }

    /**
     * The switch track is 197 by 109 source px and the knob 64 px square. The knob's left is
     * picked by state; on the notify page it is 849 when off and 931 when on.
     */
    private void drawSwitchPx(Context context, boolean enabled, int switchLeft, int switchTop, int knobOffLeft, int knobOnLeft, int knobTop) {
        addImagePx(content, context, enabled ? R.drawable.im_settings_switch_on : R.drawable.im_settings_switch_off,
                switchLeft, switchTop, 197.0, 109.0, ImageView.ScaleType.FIT_XY);
        int knobLeft = enabled ? knobOnLeft : knobOffLeft;
        addImagePx(content, context, enabled ? R.drawable.im_settings_switch_knob_on : R.drawable.im_settings_switch_knob_off,
                knobLeft, knobTop, 64.0, 64.0, ImageView.ScaleType.FIT_XY);
    }

    /**
     * Reads the asset again on each call and returns the box of the first slice with this index,
     * or null.
     */
    private JSONObject findSliceBbox(Context context, int statePage, int index) {
        JSONArray sliceArray = readJsonArrayAsset(context, String.format(Locale.US, StringDecoder.decodeString("").intern(), statePage), true);
        for (int i = 0; i < sliceArray.length(); i++) {
            JSONObject slice = sliceArray.optJSONObject(i);
            if (slice != null && sliceIndex(slice) == index) {
                return slice.optJSONObject(StringDecoder.decodeString("").intern());
            }
        }
        return null;
    }

    /**
     * The index comes from the digits after the sixth character of an id field that starts with a
     * fixed prefix, or else from the digits before the first underscore of a text field. It is 0
     * when neither parses; a text of 14_row gives 14.
     */
    private int sliceIndex(JSONObject slice) {
        String deferredId = slice.optString(StringDecoder.decodeString("").intern(), "");
        if (deferredId.startsWith(StringDecoder.decodeString("").intern())) {
            try {
                return Integer.parseInt(deferredId.substring(6));
            } catch (Exception ignored) {
            }
        }
        String text = slice.optString(StringDecoder.decodeString("").intern(), "");
        int split = text.indexOf('_');
        if (split > 0) {
            try {
                return Integer.parseInt(text.substring(0, split));
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Names the slices this class replaces or leaves out: the avatar boxes outside the QA preset,
     * the zodiac icon boxes always, six slices on pages 4 and 7 where drawSwitchPx draws the
     * switches, and slice 9 on page 5.
     */
    private boolean shouldSkipDynamicSlice(int statePage, int index) {
        if (!shouldUsePsdMock() && statePage == 2 && index == 10) {
            return true;
        }
        if (!shouldUsePsdMock() && statePage == 3 && index == 32) {
            return true;
        }
        if (statePage == 2 && index == 3) {
            return true;
        }
        if (statePage == 3 && index == 25) {
            return true;
        }
        if (statePage == 4 || statePage == 7) {
            return index == 1 || index == 2 || index == 4
                    || index == 5 || index == 7 || index == 8;
        }
        if (statePage == 5) {
            return index == 9;
        }
        return false;
    }

    /**
     * Outside the QA preset, two fixed texts on the profile pages are swapped for the live
     * nickname and region. On the font page, every occurrence of one marker inside a text is
     * replaced by another string.
     */
    private String displayTextForState(int statePage, String rawText) {
        if (!shouldUsePsdMock()) {
            if (statePage == 2 || statePage == 3) {
                if (StringDecoder.decodeString("").intern().equals(rawText)) {
                    return nickname;
                }
                if (StringDecoder.decodeString("").intern().equals(rawText)) {
                    return region;
                }
            }
        }
        if (statePage == 5) {
            String marker = StringDecoder.decodeString("").intern();
            if (rawText.contains(marker)) {
                return rawText.replace(marker, StringDecoder.decodeString("").intern());
            }
        }
        return rawText;
    }

    private void addTextPx(Context context, int statePage, String rawText, String text,
                           double x, double y, double width, double height, double size,
                           String fontWeight, String color) {
        // Font-page texts that hold a certain string get the wide centred intro layout, and the
        // profile values get right-aligned bands; all other texts are laid out here.
        if (statePage == 5 && text.contains(StringDecoder.decodeString("").intern())) {
            addFontIntroText(context, text, y, height, size, fontWeight, color);
            return;
        }
        if (isProfileDynamicValueText(statePage, rawText)) {
            addProfileDynamicValueTextPx(context, rawText, text, y, height, size, fontWeight, color);
            return;
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(parseColor(color, Color.BLACK));
        view.setIncludeFontPadding(false);
        view.setGravity(textGravity(text));
        // Text sizes in the asset are source px too, so 48 becomes 16 dp before scaleFactor.
        float originalTextSize = (float) size / SOURCE_TO_DP;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(originalTextSize));
        String marker = StringDecoder.decodeString("").intern();
        // Texts that hold the marker wrap onto several lines with extra spacing; all others stay
        // on one line with an ellipsis.
        view.setSingleLine(!text.contains(marker));
        if (text.contains(marker)) {
            view.setLineSpacing(px(2.0f), 1.0f);
        } else {
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Any weight other than one fixed value is drawn bold.
        if (!StringDecoder.decodeString("").intern().equals(fontWeight)) {
            view.setTypeface(AndroidUtilities.bold());
        }
        // The box is made at least 1.45 times the text size tall and kept centred on the original
        // box. A 30 px box with 48 px text is 10 dp tall, is raised to 23.2 dp, and moves up 6.6
        // dp.
        float minHeight = Math.max(sourceDp(height), originalTextSize * 1.45f);
        float topOverflow = minHeight - sourceDp(height);
        float adjustedY = sourceDp(y) - topOverflow / 2.0f;
        // Extra width keeps text from clipping: 8 dp for texts of up to four characters without a
        // certain string, 70 dp otherwise.
        float extraWidth = dynamicTextExtraWidth(text);
        content.addView(view, LayoutHelper.createFrame(Math.round((sourceDp(width) + extraWidth) * scaleFactor), minHeight * scaleFactor, Gravity.LEFT | Gravity.TOP, sourceDp(x) * scaleFactor, adjustedY * scaleFactor, 0, 0));
    }

    private boolean isProfileDynamicValueText(int statePage, String rawText) {
        if (shouldUsePsdMock() || (statePage != 2 && statePage != 3)) {
            return false;
        }
        return StringDecoder.decodeString("").intern().equals(rawText) || StringDecoder.decodeString("").intern().equals(rawText);
    }

    private void addProfileDynamicValueTextPx(Context context, String rawText, String text,
                                              double y, double height, double size,
                                              String fontWeight, String color) {
        // An empty nickname or region draws nothing, so the artwork behind it shows through.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        boolean nicknameRow = StringDecoder.decodeString("").intern().equals(rawText);
        // The value is right-aligned in a fixed band: 595 to 920 px for the nickname (325 px,
        // about 108 dp) and 540 to 1002 px for the region.
        double valueRight = nicknameRow ? 920.0 : 1002.0;
        double valueLeft = nicknameRow ? 595.0 : 540.0;
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(parseColor(color, Color.BLACK));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        float originalTextSize = (float) size / SOURCE_TO_DP;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(originalTextSize));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (!StringDecoder.decodeString("").intern().equals(fontWeight)) {
            view.setTypeface(AndroidUtilities.bold());
        }
        float minHeight = Math.max(sourceDp(height), originalTextSize * 1.45f);
        float topOverflow = minHeight - sourceDp(height);
        float adjustedY = sourceDp(y) - topOverflow / 2.0f;
        content.addView(view, LayoutHelper.createFrame(
                Math.round(sourceDp(valueRight - valueLeft) * scaleFactor),
                minHeight * scaleFactor,
                Gravity.LEFT | Gravity.TOP,
                sourceDp(valueLeft) * scaleFactor,
                adjustedY * scaleFactor,
                0, 0));
    }

    private void addFontIntroText(Context context, String text, double y, double height,
                                  double size, String fontWeight, String color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(parseColor(color, Color.BLACK));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat((float) size / SOURCE_TO_DP));
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setLineSpacing(px(5.0f), 1.0f);
        if (!StringDecoder.decodeString("").intern().equals(fontWeight)) {
            view.setTypeface(AndroidUtilities.bold());
        }

        // The box is at least 72 dp tall, centred on the asset's box, and spans the full 375 dp
        // width, so two lines fit.
        float sourceHeight = sourceDp(height);
        float expandedHeight = Math.max(sourceHeight, 72.0f);
        float expandedY = sourceDp(y) - (expandedHeight - sourceHeight) / 2.0f;
        content.addView(view, LayoutHelper.createFrame(
                Math.round(scaleFactor * 375.0f),
                expandedHeight * scaleFactor,
                Gravity.LEFT | Gravity.TOP,
                0,
                expandedY * scaleFactor,
                0,
                0));
    }

    private float dynamicTextExtraWidth(String text) {
        if (text.length() <= 4 && !text.contains(StringDecoder.decodeString("").intern())) {
            return 8.0f;
        }
        return 70.0f;
    }

    /**
     * Makes room for a level row by pushing every view whose top is at or below the row down by
     * one badge height, and by growing the image whose top matches the panel placeholder. It then
     * adds the refresh row, the label and two badge views.
     */
    private void addProfileLevelRow(Context context, boolean sliceDrawn) {
        int badgeHeight = AndroidUtilities.dp(scaleFloat(58.333332f));
        int refreshTop = AndroidUtilities.dp(scaleFloat(356.66666f));
        // The panel placeholder's top differs between the slice artwork and the fallback layout,
        // which drawn tells apart.
        int placeholderTop = AndroidUtilities.dp(scaleFloat(sliceDrawn ? 265.66666f : 150.0f));

        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Every child of content was added with FrameLayout parameters, so the cast holds for
            // all of them.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (params.topMargin >= refreshTop) {
                params.topMargin += badgeHeight;
            } else if (child instanceof ImageView && Math.abs(params.topMargin - placeholderTop) <= 1) {
                params.height += badgeHeight;
            }
            child.setLayoutParams(params);
        }

        // Added after the shift, so it fills the gap just opened at 1070 px (356.67 dp), the top
        // of the new row.
        ImageView refresh = addImagePx(content, context, R.drawable.im_settings_s2_007, 54.0, 1070.0, 1015.0, 144.0, ImageView.ScaleType.FIT_XY);
        refresh.setContentDescription(StringDecoder.decodeString("").intern());
        refresh.setOnClickListener(view -> {
            // A tap reloads only when no level request is pending.
            if (profileLevelRequestToken == 0) {
                profileLevelRequested = false;
                loadProfileLevel();
            }
        });

        TextView label = text(context, StringDecoder.decodeString("").intern(), 16, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        content.addView(label, LayoutHelper.createFrame(
                scaleFloat(90.0f),
                scaleFloat(48.0f),
                Gravity.LEFT | Gravity.TOP,
                scaleFloat(27.0f),
                scaleFloat(356.66666f),
                0,
                0));

        profileLevelView = text(context, "", 14, Color.BLACK, true);
        profileLevelView.setGravity(Gravity.CENTER);
        profileLevelView.setSingleLine(true);
        profileLevelView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(profileLevelView, LayoutHelper.createFrame(
                scaleFloat(48.0f),
                scaleFloat(20.0f),
                Gravity.LEFT | Gravity.TOP,
                scaleFloat(287.0f),
                scaleFloat(370.66666f),
                0,
                0));

        // Both badges start at the same spot; styleProfileBadge then sets their real widths and
        // left margins.
        profileVipView = text(context, "", 14, Color.BLACK, true);
        profileVipView.setGravity(Gravity.CENTER);
        profileVipView.setSingleLine(true);
        profileVipView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(profileVipView, LayoutHelper.createFrame(
                scaleFloat(48.0f),
                scaleFloat(20.0f),
                Gravity.LEFT | Gravity.TOP,
                scaleFloat(287.0f),
                scaleFloat(370.66666f),
                0,
                0));
        updateProfileLevelBadge();
    }

    private void loadProfileLevel() {
        // One request per visit: it stays blocked until profileLevelRequested is cleared, and it
        // only runs on the profile page outside the QA preset.
        if (profileLevelRequested || currentPage != PAGE_PROFILE || shouldUsePsdMock() || isFinished) {
            return;
        }
        profileLevelRequested = true;
        // The label is set to a fixed interim text and the old badge dropped while the request
        // runs.
        profileLevel = StringDecoder.decodeString("").intern();
        profileIdentityBadge = null;
        updateProfileLevelBadge();

        int account = currentAccount;
        long myUserId = UserConfig.getInstance(account).getClientUserId();
        // Only the selected account with a known user id is queried; in any other case the label
        // is cleared.
        if (account != UserConfig.selectedAccount || myUserId == 0) {
            profileLevel = "";
            updateProfileLevelBadge();
            return;
        }

        int generation = ++profileLevelGeneration;
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = StringDecoder.decodeString("").intern().getBytes(StandardCharsets.UTF_8);
        // After 12 seconds without a reply under this generation, the request is cancelled and the
        // label cleared.
        profileLevelTimeout = () -> {
            if (generation != profileLevelGeneration || isFinished) {
                return;
            }
            cancelProfileLevelRequest();
            profileLevel = "";
            updateProfileLevelBadge();
        };
        AndroidUtilities.runOnUIThread(profileLevelTimeout, 12000);
        profileLevelRequestToken = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            String levelKey = StringDecoder.decodeString("").intern();
            // The reply is dropped if a newer request or a cancel happened, the fragment finished,
            // or the account or user changed.
            if (generation != profileLevelGeneration || isFinished || account != currentAccount
                    || account != UserConfig.selectedAccount
                    || myUserId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            // This clears the timeout and token and bumps the generation, so a late duplicate
            // cannot apply.
            cancelProfileLevelRequest();
            profileLevel = "";
            if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                try {
                    JSONObject root = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                    JSONObject payload = root.optJSONObject(StringDecoder.decodeString("").intern());
                    // The badge is taken only from a successful reply whose payload user id
                    // matches this user; anything else leaves the label empty.
                    if (root.optBoolean(StringDecoder.decodeString("").intern()) && payload != null
                            && payload.optLong(StringDecoder.decodeString("").intern(), 0) == myUserId) {
                        profileIdentityBadge = GatIdentityBadge.fromJson(payload);
                        // When the payload has the flag key, the level is read only if that flag
                        // is true. Without the flag key another field is read directly. Only
                        // string values become the label.
                        Object value = payload.has(levelKey)
                                ? (Boolean.TRUE.equals(payload.opt(levelKey)) ? payload.opt(StringDecoder.decodeString("").intern()) : null)
                                : payload.opt(StringDecoder.decodeString("").intern());
                        if (value instanceof String) {
                            profileLevel = GatMineActivity.normalizedVipLevel((String) value);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            updateProfileLevelBadge();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void cancelProfileLevelRequest() {
        // The generation is bumped even when nothing is pending, which disarms any callback still
        // in flight.
        profileLevelGeneration++;
        if (profileLevelTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(profileLevelTimeout);
            profileLevelTimeout = null;
        }
        if (profileLevelRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(profileLevelRequestToken, true);
            profileLevelRequestToken = 0;
        }
    }

    /**
     * Lays the badges out right to left from 335 dp. A separate VIP badge, when the identity has
     * one, takes the rightmost spot, and the main badge ends 5 dp to its left.
     */
    private void updateProfileLevelBadge() {
        if (profileLevelView == null) {
            return;
        }
        GatIdentityBadge identity = profileIdentityBadge != null ? profileIdentityBadge : GatIdentityBadge.user();
        // Without a parsed badge the label is the level or a fixed default. With one, the badge's
        // own name is used, after a membership badge has taken the level.
        String userLabel = TextUtils.isEmpty(profileLevel) ? StringDecoder.decodeString("").intern() : profileLevel;
        if (profileIdentityBadge != null) {
            if (identity.isMembershipBadge()) {
                identity = identity.membershipBadge(profileLevel);
            }
            userLabel = identity.name;
        }
        int vipRight = AndroidUtilities.dp(scaleFloat(335.0f));
        profileVipView.setVisibility(identity.hasSeparateVip() ? View.VISIBLE : View.GONE);
        if (identity.hasSeparateVip()) {
            GatIdentityBadge vip = identity.membershipBadge(profileLevel);
            styleProfileBadge(profileVipView, vip, vip.name, vipRight);
            vipRight = ((FrameLayout.LayoutParams) profileVipView.getLayoutParams()).leftMargin - AndroidUtilities.dp(scaleFloat(5.0f));
        }
        styleProfileBadge(profileLevelView, identity, userLabel, vipRight);
    }

    private void styleProfileBadge(TextView view, GatIdentityBadge badge, String text, int rightEdge) {
        view.setText(text);
        view.setTextColor(badge.textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(badge.bgColor);
        background.setCornerRadius(AndroidUtilities.dp(scaleFloat(3.0f)));
        if (badge.hasBorderColor) {
            background.setStroke(AndroidUtilities.dp(scaleFloat(1.0f)), badge.borderColor);
        }
        view.setBackground(background);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int paddingX = AndroidUtilities.dp(scaleFloat(12.0f));
        // Width is the measured text plus 12 dp, kept between 48 and 110 dp. The left margin is
        // the right edge minus that width, so a badge grows leftwards.
        int targetWidth = Math.min(AndroidUtilities.dp(scaleFloat(110.0f)),
                Math.max(AndroidUtilities.dp(scaleFloat(48.0f)),
                        (int) Math.ceil(view.getPaint().measureText(text)) + paddingX));
        params.width = targetWidth;
        params.leftMargin = rightEdge - params.width;
        view.setLayoutParams(params);
    }

    private void openAvatarPicker(Context context) {
        if (getParentActivity() == null || !canEditProfile(context)) {
            return;
        }
        // imageUpdater is needed even when the intent starts, because onActivityResultFragment
        // hands request 14 to it.
        ensureImageUpdater();
        try {
            Intent intent = new Intent(StringDecoder.decodeString("").intern());
            intent.setType(StringDecoder.decodeString("").intern());
            intent.addCategory(StringDecoder.decodeString("").intern());
            startActivityForResult(Intent.createChooser(intent, StringDecoder.decodeString("").intern()), 14);
        } catch (Exception e) {
            FileLog.e(e);
            // When no chooser can be started, the updater's own gallery is opened instead.
            imageUpdater.openGallery();
        }
    }

    private void openChatBackgroundImporter() {
        Context context = fragmentView == null ? getParentActivity() : fragmentView.getContext();
        if (getParentActivity() == null || context == null
                || !canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())) {
            return;
        }
        try {
            Intent intent = new Intent(StringDecoder.decodeString("").intern());
            intent.setType(StringDecoder.decodeString("").intern());
            intent.addCategory(StringDecoder.decodeString("").intern());
            // Read and persistable flags are requested so onActivityResultFragment can take a
            // persistable permission on the chosen URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, StringDecoder.decodeString("").intern()), REQUEST_CHAT_BACKGROUND);
        } catch (Exception e) {
            FileLog.e(e);
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void ensureImageUpdater() {
        if (imageUpdater != null) {
            return;
        }
        imageUpdater = new ImageUpdater(false, 0, false);
        imageUpdater.setCanSelectVideo(false);
        imageUpdater.parentFragment = this;
        imageUpdater.setDelegate(this);
    }

    /**
     * Gate for every edit. It refuses silently in the QA preset, shows the loading message while
     * the first load is missing or running, and shows the saving message while a save or name sync
     * is pending.
     */
    private boolean canEditSettings(Context context, String loadingMessage, String saveMessage) {
        if (shouldUsePsdMock()) {
            return false;
        }
        if (loadingSettings || !appSettingsLoaded) {
            showModal(StringDecoder.decodeString("").intern(), loadingMessage);
            return false;
        }
        if (savingSettings || nicknameSyncRequestToken != 0) {
            showModal(StringDecoder.decodeString("").intern(), saveMessage);
            return false;
        }
        return true;
    }

    private boolean canEditProfile(Context context) {
        return canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private void showRegionPicker(Context context) {
        if (getParentActivity() == null || !canEditProfile(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setItems(GatPointsAddressActivity.CHINA_PROVINCES, (dialog, which) -> {
            // The index is checked against the list before use.
            if (which < 0 || which >= GatPointsAddressActivity.CHINA_PROVINCES.length) {
                return;
            }
            String selectedRegion = GatPointsAddressActivity.CHINA_PROVINCES[which];
            if (TextUtils.equals(region, selectedRegion)) {
                return;
            }
            region = selectedRegion;
            render(context);
            // Only this path puts region into the save payload; other saves leave region out.
            saveAppSettings(context, selectedRegion);
        });
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void showProfileTextEditor(Context context, String title, String currentValue, String hint, String emptyMessage, ProfileTextCommitter committer) {
        if (getParentActivity() == null || !canEditProfile(context)) {
            return;
        }
        FrameLayout editorLayout = new FrameLayout(getParentActivity());
        editorLayout.setPadding(AndroidUtilities.dp(24.0f), AndroidUtilities.dp(8.0f), AndroidUtilities.dp(24.0f), 0);
        EditText editText = new EditText(getParentActivity());
        editText.setSingleLine(true);
        editText.setText(currentValue == null ? "" : currentValue);
        editText.setHint(hint);
        editText.setSelectAllOnFocus(true);
        // 16385 is TYPE_CLASS_TEXT combined with TYPE_TEXT_FLAG_CAP_SENTENCES.
        editText.setInputType(16385);
        editorLayout.addView(editText, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT));
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setView(editorLayout);
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> {
            // The value is trimmed, and an empty result shows emptyMessage instead of committing.
            String value = editText.getText() == null ? "" : editText.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                showModal(StringDecoder.decodeString("").intern(), emptyMessage);
                return;
            }
            // Checked again because a load or save may have started while the dialog was open.
            if (!canEditProfile(context)) {
                return;
            }
            committer.commit(value);
        });
        showDialog(builder.create());
    }

    /**
     * The profile page is the only one that scrolls, since addProfileLevelRow makes it taller.
     * content moves into a ScrollView on entry and back into rootLayout on leaving, when the level
     * request is also cancelled.
     */
    private void updateProfileContainer(Context context) {
        if (currentPage == PAGE_PROFILE && !shouldUsePsdMock()) {
            if (profileScroll == null) {
                rootLayout.removeView(content);
                profileScroll = new ScrollView(context);
                profileScroll.setFillViewport(true);
                profileScroll.setVerticalScrollBarEnabled(false);
                profileScroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rootLayout.addView(profileScroll, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else if (profileScroll != null) {
            cancelProfileLevelRequest();
            profileLevelRequested = false;
            profileScroll.removeView(content);
            rootLayout.removeView(profileScroll);
            profileScroll = null;
            rootLayout.addView(content, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private GradientDrawable roundRect(int fillColor, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(px(radiusDp));
        // A stroke is added only for a positive width, so passing 0 gives a plain filled shape.
        if (strokeDp > 0) {
            drawable.setStroke(px(strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Sends a JSON body with the action under a fixed key as a raw biz-data request and always
     * answers on the UI thread with success, message and parsed reply. Errors, replies of the
     * wrong type and parse failures report false with a null reply.
     */
    private void sendBizRaw(String action, JSONObject payload, BizRawCallback callback) {
        try {
            // The caller's payload object itself gets the action key added.
            JSONObject body = payload == null ? new JSONObject() : payload;
            body.put(StringDecoder.decodeString("").intern(), action);

            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = body.toString().getBytes(StandardCharsets.UTF_8);

            // Uses the selected account rather than currentAccount. The token overwrites
            // settingsRequestToken, so only the latest load or save can be cancelled on destroy.
            settingsRequestToken = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    callback.onResult(false, TextUtils.isEmpty(error.text) ? StringDecoder.decodeString("").intern() : error.text, null);
                    return;
                }
                if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                    callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                    return;
                }
                try {
                    byte[] data = ((TLRPC.TL_bizDataRaw) response).data;
                    JSONObject result = new JSONObject(new String(data != null ? data : new byte[0], StandardCharsets.UTF_8));
                    callback.onResult(result.optBoolean(StringDecoder.decodeString("").intern()), result.optString(StringDecoder.decodeString("").intern(), ""), result);
                } catch (Exception e) {
                    callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                }
            }), ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        }
    }

    private void saveAppSettings(Context context) {
        saveAppSettings(context, null);
    }

    private void saveAppSettings(Context context, String regionOverride) {
        // A save requested while another is in flight is queued rather than dropped.
        if (savingSettings) {
            settingsSaveQueued = true;
            return;
        }
        // No save is sent until a load has succeeded, except in the QA preset.
        if (savingSettings || loadingSettings || !appSettingsLoaded && !shouldUsePsdMock()) {
            return;
        }
        // Font and background are stored locally before the server call.
        GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), avatarKey);
            payload.put(StringDecoder.decodeString("").intern(), nickname);
            payload.put(StringDecoder.decodeString("").intern(), zodiac);
            if (regionOverride != null) {
                payload.put(StringDecoder.decodeString("").intern(), regionOverride);
            }
            payload.put(StringDecoder.decodeString("").intern(), soundEnabled);
            payload.put(StringDecoder.decodeString("").intern(), vibrateEnabled);
            payload.put(StringDecoder.decodeString("").intern(), backgroundNotifyEnabled);
            payload.put(StringDecoder.decodeString("").intern(), forbidAddMe);
            payload.put(StringDecoder.decodeString("").intern(), allowPhone);
            payload.put(StringDecoder.decodeString("").intern(), allowId);
            payload.put(StringDecoder.decodeString("").intern(), fontSize);
            payload.put(StringDecoder.decodeString("").intern(), chatBackground);
        } catch (Exception e) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        savingSettings = true;
        sendBizRaw(StringDecoder.decodeString("").intern(), payload, (success, message, response) -> {
            savingSettings = false;
            if (settingsSaveQueued) {
                // a change made while this save was under way is sent now, and its reply is the one applied
                settingsSaveQueued = false;
                saveAppSettings(context);
                return;
            }
            // On success the server's echo is applied, so its values win over local ones, and the
            // nickname is then pushed to the account.
            if (success) {
                if (response != null) {
                    applyAppSettings(response);
                }
                syncCurrentUserNicknameFromSettings();
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decodeString("").intern(), GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
            // The page is rebuilt after every reply, so a failed save shows the values as they now
            // stand.
            if (content != null) {
                render(context);
            }
            refreshProfileIfIdle();
        });
    }

    private void loadAppSettings(Context context) {
        loadAppSettings(context, true);
    }

    /**
     * allowLegacyFallback is true for the first load from createView and false for refreshes from
     * refreshProfileIfIdle. Only the first load shows errors, syncs the nickname and saves
     * migrated notification state.
     */
    private void loadAppSettings(Context context, boolean allowLegacyFallback) {
        loadingSettings = true;
        int requestRevision = profileRevision;
        long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        sendBizRaw(StringDecoder.decodeString("").intern(), null, (success, message, response) -> {
            loadingSettings = false;
            // A reply for another signed-in user is dropped; loadingSettings is cleared before
            // this check so edits are not locked.
            if (isFinished || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            // If a name update arrived during the request, or a refresh finds an edit under way,
            // the reply is dropped and another refresh queued.
            if (requestRevision != profileRevision || !allowLegacyFallback && isProfileEditing()) {
                profileRefreshPending = true;
                refreshProfileIfIdle();
                return;
            }
            if (success && response != null) {
                appSettingsLoaded = true;
                applyAppSettings(response);
                if (allowLegacyFallback) {
                    syncCurrentUserNicknameFromSettings();
                } else {
                    // Refreshes only cache the profile and announce it, instead of pushing the
                    // name back to the account.
                    GatProfileSettingsCache.save(currentAccount, nickname, zodiac, region);
                    getNotificationCenter().postNotificationName(NotificationCenter.mainUserInfoChanged);
                }
            } else if (!success && allowLegacyFallback && !TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decodeString("").intern(), GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
            if (content != null) {
                render(context);
            }
            // Migrated notification state is saved once, after the load has set appSettingsLoaded.
            if (allowLegacyFallback && notificationSettingsNeedSave) {
                notificationSettingsNeedSave = false;
                saveAppSettings(context);
            }
            refreshProfileIfIdle();
        });
    }

    private void applyAppSettings(JSONObject response) {
        if (shouldUsePsdMock()) {
            return;
        }
        // safeString keeps the current value when the key is missing or its value is empty.
        avatarKey = safeString(response, StringDecoder.decodeString("").intern(), avatarKey);
        String responseNickname = response.optString(StringDecoder.decodeString("").intern(), "").trim();
        // A nickname equal to one of four fixed strings is not taken; the account's own name is
        // used instead when it has one.
        if (isMeaningfulProfileNickname(responseNickname)) {
            nickname = responseNickname;
        } else {
            String fallback = currentUserNickname();
            if (!TextUtils.isEmpty(fallback)) {
                nickname = fallback;
            }
        }
        zodiac = safeString(response, StringDecoder.decodeString("").intern(), zodiac);
        String key = StringDecoder.decodeString("").intern();
        // Region is taken whenever the key exists, even when empty, so the server can clear it.
        if (response.has(key)) {
            region = response.optString(key, "").trim();
        }
        fontSize = GatChatAppearanceSettings.mergeServerFontSize(currentAccount, safeString(response, StringDecoder.decodeString("").intern(), fontSize));
        chatBackground = GatChatAppearanceSettings.mergeServerBackground(currentAccount, safeString(response, StringDecoder.decodeString("").intern(), chatBackground));
        soundEnabled = response.optBoolean(StringDecoder.decodeString("").intern(), soundEnabled);
        vibrateEnabled = response.optBoolean(StringDecoder.decodeString("").intern(), vibrateEnabled);
        backgroundNotifyEnabled = response.optBoolean(StringDecoder.decodeString("").intern(), backgroundNotifyEnabled);
        forbidAddMe = response.optBoolean(StringDecoder.decodeString("").intern(), forbidAddMe);
        allowPhone = response.optBoolean(StringDecoder.decodeString("").intern(), allowPhone);
        allowId = response.optBoolean(StringDecoder.decodeString("").intern(), allowId);
        // applyNotificationSettings may override the three notification flags just read.
        applyNotificationSettings(response);
        // Empty values after the merge get fixed defaults, and the result is stored locally.
        if (TextUtils.isEmpty(zodiac)) {
            zodiac = StringDecoder.decodeString("").intern();
        }
        if (TextUtils.isEmpty(fontSize)) {
            fontSize = StringDecoder.decodeString("").intern();
        }
        if (TextUtils.isEmpty(chatBackground)) {
            chatBackground = StringDecoder.decodeString("").intern();
        }
        GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
    }

    private boolean isMeaningfulProfileNickname(String value) {
        return !TextUtils.isEmpty(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value);
    }

    /**
     * An empty string from the server is treated like a missing key.
     */
    private String safeString(JSONObject response, String key, String fallback) {
        String value = response.optString(key, fallback);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    @Override
    public void didUploadPhoto(final TLRPC.InputFile file, final TLRPC.InputFile file1, final double videoStartTimestamp, final String videoPath, final TLRPC.PhotoSize bigSize, final TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
        AndroidUtilities.runOnUIThread(() -> {
            // A call carrying files or emoji markup sends uploadProfilePhoto. A call without them
            // only records the local size locations for replaceAvatarCache.
            if (file != null || file1 != null || emojiMarkup != null) {
                TLRPC.TL_photos_uploadProfilePhoto updateRequest = new TLRPC.TL_photos_uploadProfilePhoto();
                if (file != null) {
                    updateRequest.file = file;
                    // Flag bits mark the optional fields present: 1 file, 2 video, 4 video start,
                    // 16 emoji markup.
                    updateRequest.flags |= 1;
                }
                if (file1 != null) {
                    updateRequest.video = file1;
                    updateRequest.flags |= 2;
                    updateRequest.video_start_ts = videoStartTimestamp;
                    updateRequest.flags |= 4;
                }
                if (emojiMarkup != null) {
                    updateRequest.video_emoji_markup = emojiMarkup;
                    updateRequest.flags |= 16;
                }
                avatarUploadRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(updateRequest, (response, error) -> AndroidUtilities.runOnUIThread(() -> handleAvatarUploadResult(response, error)));
            } else {
                avatarSmall = smallSize != null ? smallSize.location : null;
                avatarBig = bigSize != null ? bigSize.location : null;
            }
        });
    }

    private void handleAvatarUploadResult(TLObject response, TLRPC.TL_error error) {
        avatarUploadRequest = 0;
        String title = StringDecoder.decodeString("").intern();
        String fallbackMessage = StringDecoder.decodeString("").intern();
        // An error or an unexpected reply type shows the server text when present, otherwise a
        // fallback message.
        if (error != null || !(response instanceof TLRPC.TL_photos_photo)) {
            showModal(title, GatUserMessage.forDisplay(error != null && !TextUtils.isEmpty(error.text) ? error.text : fallbackMessage, fallbackMessage));
            return;
        }

        TLRPC.User user = currentUser();
        if (user == null) {
            showModal(title, StringDecoder.decodeString("").intern());
            return;
        }

        TLRPC.TL_photos_photo photos = (TLRPC.TL_photos_photo) response;
        if (photos.photo == null) {
            showModal(title, fallbackMessage);
            return;
        }

        ArrayList<TLRPC.PhotoSize> sizes = photos.photo.sizes;
        // The sizes closest to 150 and 800 px become the small and big avatar.
        TLRPC.PhotoSize small = FileLoader.getClosestPhotoSizeWithSize(sizes, 150);
        TLRPC.PhotoSize big = FileLoader.getClosestPhotoSizeWithSize(sizes, 800);
        user.photo = new TLRPC.TL_userProfilePhoto();
        user.photo.photo_id = photos.photo.id;
        // Flag 0x20 marks the user's photo field as present.
        user.flags |= 0x00000020;
        if (small != null) {
            user.photo.photo_small = small.location;
            user.photo.dc_id = small.location.dc_id;
        }
        if (big != null) {
            user.photo.photo_big = big.location;
        }

        // Local files move to the new locations, so the avatar can show without being downloaded
        // again.
        replaceAvatarCache(user, small, big);
        MessagesController.getInstance(currentAccount).getDialogPhotos(user.id).addPhotoAtStart(photos.photo);

        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(user);
        // The user is stored, the full profile photo updated, and the current user saved before
        // interfaces are told to refresh.
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, false, true);
        TLRPC.UserFull userFull = MessagesController.getInstance(currentAccount).getUserFull(UserConfig.getInstance(currentAccount).getClientUserId());
        if (userFull != null) {
            userFull.profile_photo = photos.photo;
            MessagesStorage.getInstance(currentAccount).updateUserInfo(userFull, false);
        }
        UserConfig.getInstance(currentAccount).setCurrentUser(user);
        UserConfig.getInstance(currentAccount).saveConfig(true);
        notifyCurrentUserProfileChanged(MessagesController.UPDATE_MASK_ALL);
        if (content != null) {
            render(content.getContext());
        }
        refreshProfileIfIdle();
    }

    @Override
    public void didStartUpload(boolean fromAvatarConfig, boolean isVideo) {
    }

    @Override
    public void didUploadFailed() {
        showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    @Override
    public void onUploadProgressChanged(float progress) {
    }

    /**
     * Unlike JSONObject.optBoolean alone, a null object is allowed here.
     */
    private boolean optBoolean(JSONObject json, String key, boolean fallback) {
        if (json == null || !json.has(key)) {
            return fallback;
        }
        return json.optBoolean(key, fallback);
    }

    /**
     * Local state, once present, wins over the server. A legacy all-enabled state is reset to
     * sound only, applied and marked for saving; without local state the server values are used,
     * with sound defaulting on.
     */
    private void applyNotificationSettings(JSONObject response) {
        if (GatNotificationSettings.hasLocalState(currentAccount)) {
            if (GatNotificationSettings.shouldMigrateLegacyAllEnabled(currentAccount)) {
                soundEnabled = true;
                vibrateEnabled = false;
                backgroundNotifyEnabled = false;
                applyNativeNotificationSettings();
                notificationSettingsNeedSave = true;
                return;
            }
            applyLocalNotificationSettings();
            return;
        }
        soundEnabled = optBoolean(response, StringDecoder.decodeString("").intern(), true);
        vibrateEnabled = optBoolean(response, StringDecoder.decodeString("").intern(), false);
        backgroundNotifyEnabled = optBoolean(response, StringDecoder.decodeString("").intern(), false);
        applyNativeNotificationSettings();
    }

    private void applyLocalNotificationSettings() {
        soundEnabled = GatNotificationSettings.isSoundEnabled(currentAccount);
        vibrateEnabled = GatNotificationSettings.isVibrateEnabled(currentAccount);
        backgroundNotifyEnabled = GatNotificationSettings.isBackgroundNotifyEnabled(currentAccount);
    }

    private void toggleNotificationSetting(Context context, Runnable change) {
        if (!canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())) {
            return;
        }
        change.run();
        // Applied on the device before the save, so the change takes effect even if the save is
        // deferred or fails.
        applyNativeNotificationSettings();
        render(context);
        saveAppSettings(context);
    }

    private void applyNativeNotificationSettings() {
        GatNotificationSettings.apply(currentAccount, soundEnabled, vibrateEnabled, backgroundNotifyEnabled);
    }

    private void replaceAvatarCache(TLRPC.User user, TLRPC.PhotoSize small, TLRPC.PhotoSize big) {
        if (small != null && avatarSmall != null) {
            File location = FileLoader.getInstance(currentAccount).getPathToAttach(small, true);
            File originalLocation = FileLoader.getInstance(currentAccount).getPathToAttach(avatarSmall, true);
            originalLocation.renameTo(location);
            // The memory cache key is the volume id and local id joined with fixed strings.
            // Swapping it lets the image loader reuse the image already loaded under the old key.
            String oldKey = avatarSmall.volume_id + StringDecoder.decodeString("").intern() + avatarSmall.local_id + StringDecoder.decodeString("").intern();
            String newKey = small.location.volume_id + StringDecoder.decodeString("").intern() + small.location.local_id + StringDecoder.decodeString("").intern();
            ImageLoader.getInstance().replaceImageInCache(oldKey, newKey, ImageLocation.getForUserOrChat(user, 1), false);
        }
        if (big != null && avatarBig != null) {
            File location = FileLoader.getInstance(currentAccount).getPathToAttach(big, true);
            File originalLocation = FileLoader.getInstance(currentAccount).getPathToAttach(avatarBig, true);
            originalLocation.renameTo(location);
        }
        // Cleared either way, so a later upload cannot move stale files.
        avatarSmall = null;
        avatarBig = null;
    }

    /**
     * Order matters. The main page, or the background page reached directly, closes the fragment;
     * an open zodiac list closes before a direct profile entry closes; any other page returns to
     * main.
     */
    private void handleBack(Context context) {
        if (currentPage == PAGE_MAIN || currentPage == PAGE_BACKGROUND && directBackgroundEntry) {
            finishFragment();
        } else if (currentPage == PAGE_PROFILE && zodiacExpanded) {
            zodiacExpanded = false;
            render(context);
        } else if (currentPage == PAGE_PROFILE && directProfileEntry) {
            finishFragment();
        } else {
            currentPage = PAGE_MAIN;
            zodiacExpanded = false;
            render(context);
        }
    }

    private void addNavigationHitZonePx(Context context, double x, double y, double width, double height, int nextPage) {
        addClickZonePx(context, x, y, width, height, view -> {
            currentPage = nextPage;
            zodiacExpanded = false;
            render(context);
        });
    }

    private void addBackHitZone(Context context, int statePage) {
        // The same back zone, 170 by 166 source px at the top left, is used on every state page.
        addClickZonePx(context, 0.0, 195.0, 170.0, 166.0, view -> handleBack(context));
    }

    private void addClickZonePx(Context context, double x, double y, double width, double height, View.OnClickListener listener) {
        View zone = new View(context);
        zone.setBackgroundColor(Color.TRANSPARENT);
        zone.setClickable(true);
        zone.setOnClickListener(listener);
        // Source px become design dp and then scaled dp. For example, x 89 gives 29.67 dp, and a
        // scaleFactor of 1.1 makes it 32.6 dp.
        content.addView(zone, LayoutHelper.createFrame(Math.round(sourceDp(width) * scaleFactor), sourceDp(height) * scaleFactor, Gravity.LEFT | Gravity.TOP, sourceDp(x) * scaleFactor, sourceDp(y) * scaleFactor, 0, 0));
    }

    private void toggleSetting(Context context, Runnable change) {
        if (!canEditSettings(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())) {
            return;
        }
        change.run();
        render(context);
        saveAppSettings(context);
    }

    /**
     * Runs a background reload only when something marked the profile stale and nothing is being
     * edited. The mark is cleared first, so one reload serves all updates received so far.
     */
    private void refreshProfileIfIdle() {
        if (!profileRefreshPending || isFinished || content == null || isProfileEditing() || shouldUsePsdMock()) {
            return;
        }
        profileRefreshPending = false;
        loadAppSettings(content.getContext(), false);
    }

    /**
     * Any load, save, name sync, avatar upload, open list or visible dialog counts as editing,
     * which holds off refreshes.
     */
    private boolean isProfileEditing() {
        return loadingSettings || savingSettings || nicknameSyncRequestToken != 0
                || avatarUploadRequest != 0 || zodiacExpanded
                || visibleDialog != null && visibleDialog.isShowing();
    }

    private void syncCurrentUserNicknameFromSettings() {
        // Runs only for the selected account, with a nickname that passes
        // isMeaningfulProfileNickname and no sync already pending.
        if (isFinished || currentAccount != UserConfig.selectedAccount
                || !isMeaningfulProfileNickname(nickname) || nicknameSyncRequestToken != 0) {
            return;
        }
        final long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (requestUserId <= 0) {
            return;
        }
        final String targetFirstName = nickname.trim();
        // A name the server already confirmed is only cached and announced, with no request.
        if (TextUtils.equals(confirmedNickname, targetFirstName)) {
            GatProfileSettingsCache.save(currentAccount, nickname, zodiac, region);
            getNotificationCenter().postNotificationName(NotificationCenter.mainUserInfoChanged);
            return;
        }

        TL_account.updateProfile request = new TL_account.updateProfile();
        // Flags 3 send both first and last name, with the last name cleared, so the whole nickname
        // becomes the first name.
        request.flags = 3;
        request.first_name = targetFirstName;
        request.last_name = "";

        // The one-element array lets the callback and the timeout compare against this request's
        // token once it is known.
        final int[] requestToken = new int[1];
        nicknameSyncRequestToken = requestToken[0] = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A reply after the timeout gave up, or after a newer request, is ignored.
            if (nicknameSyncRequestToken != requestToken[0]) {
                return;
            }
            nicknameSyncRequestToken = 0;
            clearNicknameSyncTimeout();
            if (isFinished || currentAccount != UserConfig.selectedAccount
                    || UserConfig.getInstance(currentAccount).getClientUserId() != requestUserId) {
                return;
            }
            String title = StringDecoder.decodeString("").intern();
            if (error != null || !(response instanceof TLRPC.User) || response instanceof TLRPC.TL_userEmpty) {
                showModal(title, StringDecoder.decodeString("").intern());
                refreshProfileIfIdle();
                return;
            }

            TLRPC.User updatedUser = (TLRPC.User) response;
            // The reply must be this user with exactly the first name sent and no last name;
            // anything else shows a failure.
            if (updatedUser.id != requestUserId || updatedUser.deleted || updatedUser.min
                    || !TextUtils.equals(updatedUser.first_name, targetFirstName)
                    || !TextUtils.isEmpty(updatedUser.last_name)) {
                showModal(title, StringDecoder.decodeString("").intern());
                refreshProfileIfIdle();
                return;
            }
            confirmedNickname = targetFirstName;

            MessagesController.getInstance(currentAccount).putUser(updatedUser, false);
            ArrayList<TLRPC.User> users = new ArrayList<>();
            users.add(updatedUser);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, false, true);
            UserConfig.getInstance(currentAccount).setCurrentUser(updatedUser);
            UserConfig.getInstance(currentAccount).saveConfig(true);
            GatProfileSettingsCache.save(currentAccount, targetFirstName, zodiac, region);
            notifyCurrentUserProfileChanged(MessagesController.UPDATE_MASK_NAME);
            refreshProfileIfIdle();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        // After 12 seconds the request is cancelled and released; the message is shown only if the
        // same user is still signed in.
        nicknameSyncTimeout = () -> {
            if (nicknameSyncRequestToken != requestToken[0]) {
                return;
            }
            nicknameSyncRequestToken = 0;
            ConnectionsManager.getInstance(currentAccount).cancelRequest(requestToken[0], false);
            nicknameSyncTimeout = null;
            if (UserConfig.getInstance(currentAccount).getClientUserId() == requestUserId) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            }
            refreshProfileIfIdle();
        };
        AndroidUtilities.runOnUIThread(nicknameSyncTimeout, 12000);
    }

    private void clearNicknameSyncTimeout() {
        if (nicknameSyncTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(nicknameSyncTimeout);
            nicknameSyncTimeout = null;
        }
    }

    private void notifyCurrentUserProfileChanged(int updateMask) {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.mainUserInfoChanged);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, updateMask);
    }

    private String currentUserNickname() {
        TLRPC.User user = currentUser();
        if (user == null) {
            return "";
        }
        String firstName = user.first_name == null ? "" : user.first_name.trim();
        String lastName = user.last_name == null ? "" : user.last_name.trim();
        if (TextUtils.isEmpty(firstName)) {
            return lastName;
        }
        // First and last name are joined with a fixed separator; when only one is set, that one is
        // returned alone.
        return TextUtils.isEmpty(lastName) ? firstName : firstName + StringDecoder.decodeString("").intern() + lastName;
    }

    private TLRPC.User currentUser() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        // Falls back to the user stored in UserConfig and puts it into MessagesController so later
        // lookups find it.
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(clientUserId);
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        return user;
    }

    private void addCurrentUserAvatar(FrameLayout container, Context context, float left, float top, float width, float height) {
        TLRPC.User user = currentUser();
        if (user == null) {
            return;
        }
        BackupImageView avatarView = new BackupImageView(context);
        // The round radius is half the width, at least 1 dp, so the avatar is drawn as a circle.
        avatarView.setRoundRadius(AndroidUtilities.dp(Math.max(1, Math.round(width / 2f))));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setTextSize(AndroidUtilities.dp(24));
        drawable.setInfo(currentAccount, user);
        avatarView.setForUserOrChat(user, drawable);
        container.addView(avatarView, LayoutHelper.createFrame(scaleToPx(width), scaleToPx(height), Gravity.LEFT | Gravity.TOP, scaleToPx(left), scaleToPx(top), 0.0f, 0.0f));
    }

    private void addCurrentUserAvatarPx(FrameLayout container, Context context, double left, double top, double width, double height) {
        addCurrentUserAvatar(container, context, sourceDp((float) left), sourceDp((float) top), sourceDp((float) width), sourceDp((float) height));
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void addFontSliderTouchLayer(Context context, ImageView knob) {
        View touchLayer = new View(context);
        touchLayer.setClickable(true);
        // Down and move only shift the knob and preview, up commits the value, and cancel puts the
        // knob back at the stored value. Disallowing intercept keeps parent views from taking over
        // the drag.
        touchLayer.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    updateFontSliderFromTouch(context, knob, event, false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateFontSliderFromTouch(context, knob, event, false);
                    return true;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    updateFontSliderFromTouch(context, knob, event, true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    setFontSliderKnobCenter(knob, fontSizeToSliderCenterDp());
                    updateFontPreview(fontSize);
                    return true;
                default:
                    return false;
            }
        });
        // The layer is 280 by 54 dp from x 53, which covers every stop from 67 to 302.67.
        addView(content, touchLayer, 280, 54, Math.round(FONT_SLIDER_TOUCH_LEFT_DP), 374);
    }

    private void updateFontSliderFromTouch(Context context, ImageView knob, MotionEvent event, boolean finger) {
        // Touch x becomes design dp plus the layer's left edge. With scaleFactor 1 and density 2,
        // x 300 px is 150 dp, giving a centre of 203, which snaps to 185 (18 away, against 21 for
        // 224), index 3.
        float sourceX = event.getX() / AndroidUtilities.density / scaleFactor;
        float touchCenter = sourceX + FONT_SLIDER_TOUCH_LEFT_DP;
        float minCenter = FONT_SLIDER_STOP_CENTERS_DP[0];
        float maxCenter = FONT_SLIDER_STOP_CENTERS_DP[FONT_SLIDER_STOP_CENTERS_DP.length - 1];
        float snappedCenter = snapFontSliderCenterDp(clamp(touchCenter, minCenter, maxCenter));
        String nextFontSize = fontSizeFromSliderCenterDp(snappedCenter);
        setFontSliderKnobCenter(knob, snappedCenter);
        updateFontPreview(nextFontSize);
        if (!finger) {
            return;
        }
        // Only a changed value is saved, locally and then to the server.
        if (!TextUtils.equals(fontSize, nextFontSize)) {
            fontSize = nextFontSize;
            GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
            if (!shouldUsePsdMock()) {
                saveAppSettings(context);
            }
        }
    }

    private void updateFontPreview(String value) {
        if (fontPreviewText == null) {
            return;
        }
        // The preview size is 17 dp times the scale for the given value.
        float previewSize = GatChatAppearanceSettings.getFontScaleForValue(value) * 17.0f;
        fontPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(previewSize));
    }

    private void setFontSliderKnobCenter(ImageView knob, float centerDp) {
        if (knob == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) knob.getLayoutParams();
        params.leftMargin = AndroidUtilities.dp(fontSliderKnobLeftDp(centerDp) * scaleFactor);
        knob.setLayoutParams(params);
    }

    private float snapFontSliderCenterDp(float centerDp) {
        return FONT_SLIDER_STOP_CENTERS_DP[fontSliderIndexFromCenterDp(centerDp)];
    }

    private int fontSliderIndexFromCenterDp(float centerDp) {
        // The nearest stop wins. On an exact tie the lower index is kept, since only a strictly
        // smaller distance replaces it.
        int nearest = 0;
        float nearestDistance = Math.abs(centerDp - FONT_SLIDER_STOP_CENTERS_DP[0]);
        for (int i = 1; i < FONT_SLIDER_STOP_CENTERS_DP.length; i++) {
            float distance = Math.abs(centerDp - FONT_SLIDER_STOP_CENTERS_DP[i]);
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private float fontSizeToSliderCenterDp() {
        return FONT_SLIDER_STOP_CENTERS_DP[fontSizeToSliderIndex(fontSize)];
    }

    private int fontSizeToSliderIndex(String value) {
        for (int i = 0; i < FONT_SLIDER_VALUES.length; i++) {
            if (TextUtils.equals(FONT_SLIDER_VALUES[i], value)) {
                return i;
            }
        }
        return 3;
    }

    private String fontSizeFromSliderCenterDp(float centerDp) {
        return FONT_SLIDER_VALUES[fontSliderIndexFromCenterDp(centerDp)];
    }

    private float fontSliderKnobLeftDp(float centerDp) {
        return centerDp - FONT_SLIDER_KNOB_WIDTH_DP / 2.0f;
    }

    /**
     * Receives the trimmed, non-empty value from showProfileTextEditor after the edit gate passed
     * twice.
     */
    private interface ProfileTextCommitter {
        void commit(String value);
    }

    /**
     * Always called on the UI thread; response is null whenever the reply could not be read.
     */
    private interface BizRawCallback {
        void onResult(boolean success, String message, JSONObject response);
    }

    /**
     * All sizes and positions here are design dp, scaled before LayoutHelper converts them to
     * pixels.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(scaleToPx(width), scaleToPx(height), Gravity.LEFT | Gravity.TOP, scaleToPx(left), scaleToPx(top), 0.0f, 0.0f));
    }

    private TextView text(Context context, String value, int textSizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(textSizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    private void addFallbackText(Context context, String text, int textSize, int color, boolean bold, int left, int top, int width, int height, int gravity) {
        TextView textView = text(context, text, textSize, color, bold);
        textView.setGravity(gravity);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, textView, width, height, left, top);
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, width, height, left, top);
        return imageView;
    }

    private ImageView addImagePx(FrameLayout parent, Context context, int resId, double x, double y, double width, double height, ImageView.ScaleType scaleType) {
        // A missing drawable (resId 0) adds nothing and returns null. buildFontSize passes that
        // null to addFontSliderTouchLayer, where setFontSliderKnobCenter ignores it.
        if (resId == 0) {
            return null;
        }
        ImageView imageView = cutImage(context, resId, scaleType);
        parent.addView(imageView, LayoutHelper.createFrame(Math.round(sourceDp(width) * scaleFactor), sourceDp(height) * scaleFactor, Gravity.LEFT | Gravity.TOP, sourceDp(x) * scaleFactor, sourceDp(y) * scaleFactor, 0, 0));
        return imageView;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private int defaultProfileAvatarRes(int statePage) {
        return statePage == 3
                ? R.drawable.im_settings_s3_032
                : R.drawable.im_settings_s2_010;
    }

    private int avatarResForKey(int statePage, String key) {
        String value = key == null ? "" : key.trim().toLowerCase(Locale.US);
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_friends_avatar_2;
        }
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)
                || TextUtils.isEmpty(value)) {
            return defaultProfileAvatarRes(statePage);
        }
        return defaultProfileAvatarRes(statePage);
    }

    private int resId(Context context, String name) {
        // Looks the drawable up by name at run time and returns 0 when none exists.
        return context.getResources().getIdentifier(name, StringDecoder.decodeString("").intern(), context.getPackageName());
    }

    /**
     * When array is true the whole asset is parsed as an array; otherwise the array is read under
     * a fixed key of an object. Any read or parse error gives an empty array, which drawSliceState
     * treats as the cue to draw the fallback.
     */
    private JSONArray readJsonArrayAsset(Context context, String name, boolean array) {
        String key = StringDecoder.decodeString("").intern();
        try {
            String text = readAssetText(context, name);
            if (array) {
                return new JSONArray(text);
            }
            JSONObject object = new JSONObject(text);
            return object.optJSONArray(key) != null ? object.optJSONArray(key) : new JSONArray();
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private String readAssetText(Context context, String name) throws Exception {
        // The whole asset is read in 4 KB chunks and decoded as UTF-8; both streams close on exit.
        try (InputStream inputStream = context.getAssets().open(name); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString(StandardCharsets.UTF_8.name());
        }
    }

    private String resourceName(int statePage, int index) {
        return String.format(Locale.US, StringDecoder.decodeString("").intern(), statePage, index);
    }

    private int textGravity(String text) {
        if (text.contains(StringDecoder.decodeString("").intern())
                || StringDecoder.decodeString("").intern().equals(text)
                || StringDecoder.decodeString("").intern().equals(text)
                || StringDecoder.decodeString("").intern().equals(text)) {
            return Gravity.CENTER;
        }
        return Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    /**
     * Each of eleven fixed values maps to its own icon.
     */
    private int zodiacIconRes(String value) {
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_ox;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_tiger;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_rabbit;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_dragon;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_snake;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_horse;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_goat;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_monkey;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_rooster;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_dog;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_pig;
        }
        // Any value not listed, including an empty one, gets the rat icon in its expanded or
        // collapsed form.
        return zodiacExpanded ? R.drawable.im_settings_zodiac_rat_expanded : R.drawable.im_settings_zodiac_rat_collapsed;
    }

    private int parseColor(String value, int fallback) {
        try {
            // A malformed or null colour string falls back to the given colour.
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private float scaleFloat(float sourceDp) {
        return sourceDp * scaleFactor;
    }

    private int scaleToPx(int sourceDp) {
        // Negative values are LayoutHelper size constants such as MATCH_PARENT (-1) and pass
        // through unscaled. The result is still dp, which LayoutHelper converts.
        if (sourceDp < 0) {
            return sourceDp;
        }
        return Math.round(sourceDp * scaleFactor);
    }

    private int scaleToPx(float sourceDp) {
        if (sourceDp < 0) {
            return Math.round(sourceDp);
        }
        return Math.round(sourceDp * scaleFactor);
    }

    private float sourceDp(double sourcePx) {
        return ((float) sourcePx) / SOURCE_TO_DP;
    }

    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A width of zero, before the display size is known, gives a scaleFactor of 1.
        if (screenWidthDp <= 0) {
            screenWidthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidthDp / DESIGN_WIDTH_DP;
    }

    private boolean shouldUsePsdMock() {
        // True only in debug builds hosted by GatQaHostActivity with a boolean preference set. The
        // network, save and edit paths all check it.
        return BuildVars.DEBUG_VERSION
                && getParentActivity() instanceof GatQaHostActivity
                && ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .getBoolean(StringDecoder.decodeString("").intern(), false);
    }

    private double stateYOffsetPx(int statePage) {
        // State 3 artwork is drawn 195 source px (65 dp) lower than the other states.
        if (statePage == 3) {
            return 195;
        }
        return 0;
    }

    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void applyDebugQaPage() {
        // In the QA host a stored page name picks the starting page; an unknown name leaves
        // currentPage as it was and only closes the zodiac list.
        if (!BuildVars.DEBUG_VERSION || !(getParentActivity() instanceof GatQaHostActivity)) {
            return;
        }
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE);
        String page = preferences.getString(StringDecoder.decodeString("").intern(), "");
        zodiacExpanded = false;
        if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_PROFILE;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_PROFILE;
            zodiacExpanded = true;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_NOTIFY;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_FONT;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_BACKGROUND;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_ADD_METHOD;
        }
    }

    /**
     * Call before the fragment is shown; back on the profile page then closes the fragment.
     * Returns this for chaining.
     */
    public GatSettingsActivity openProfileDirectly() {
        directProfileEntry = true;
        currentPage = PAGE_PROFILE;
        zodiacExpanded = false;
        return this;
    }

    /**
     * Call before the fragment is shown; back on the background page then closes the fragment.
     * Returns this for chaining.
     */
    public GatSettingsActivity openBackgroundDirectly() {
        directBackgroundEntry = true;
        currentPage = PAGE_BACKGROUND;
        return this;
    }
}
