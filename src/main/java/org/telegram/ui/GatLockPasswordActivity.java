/*
 * Runs a settings screen where the user sets, changes or turns off a six-digit app-lock passcode
 * and picks an auto-lock option. Each of four pages is drawn from fixed image slices placed in a
 * 1125-pixel-wide source layout scaled to the display, with invisible click areas laid over the
 * buttons. currentPage picks the page and render rebuilds every view from scratch after each state
 * change. A passcode must be typed twice; a matching pair is sent with the lock settings as a JSON
 * request through sendBizRaw, and only after the server answers with success is it stored by
 * GatLockPasswordController. When a QA flag is read from preferences, the server calls are skipped
 * and the page state is faked locally.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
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

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Keeps all screen state in fields and rebuilds the view tree through render whenever that state
 * changes, so a field change shows up only after the next render call.
 */
public class GatLockPasswordActivity extends BaseFragment {
    /**
     * Values for currentPage; render and handleBack switch on them, and anything else is drawn as
     * the intro page.
     */
    private static final int PAGE_INTRO = 0;
    private static final int PAGE_SET = 1;
    private static final int PAGE_ENABLED = 2;
    private static final int PAGE_AUTO_OPTIONS = 3;
    /**
     * Source coordinates are three times the design width in dp, so the full source width is 375 *
     * 3 = 1125, the width used by the header and the background slices.
     */
    private static final float SOURCE_SCALE = 3f;
    private static final int DESIGN_WIDTH_DP = 375;

    /**
     * The page being shown; it may be changed by user taps, by readQaState, by
     * applyLocalLockSettings and by applyLockSettings when server data arrives.
     */
    private int currentPage = PAGE_INTRO;
    /**
     * Password type sent with each save; applyLockSettings takes it from the local controller when
     * a local lock exists, and from the server otherwise.
     */
    private String passwordType = StringDecoder.decodeString("").intern();
    /**
     * Auto-lock key sent with saves and turned into the visible label by autoLockLabel.
     */
    private String autoLock = StringDecoder.decodeString("").intern();
    /**
     * True only while a local passcode exists and, after a server reply, only when the server also
     * reports the lock as on.
     */
    private boolean lockEnabled;
    /**
     * Set while a request is in flight; render then adds a status line, and savingSettings also
     * blocks new saves, disables and passcode commits.
     */
    private boolean loadingSettings;
    private boolean savingSettings;
    /**
     * When true, every server call is skipped and saves or disables only change local state.
     */
    private boolean qaMatchPsd;
    /**
     * Display width in dp divided by the 375 dp design width; set once in createView and used by
     * sourceDp for every size and position.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    private EditText passcodeInput;
    /**
     * One text view per digit box, filled in by addPasscodeDigitViews and cleared on each rebuild
     * of the set page.
     */
    private final TextView[] passcodeDigitViews = new TextView[6];
    private boolean changingPassword;
    /**
     * The first entry of the passcode, kept while confirmingPasscode is true so the second entry
     * can be compared with it.
     */
    private String firstPasscode = "";
    private String currentPasscodeInput = "";
    private boolean confirmingPasscode;
    /**
     * Guards against scheduling a second delayed commit while one for the same full input is still
     * pending.
     */
    private boolean passcodeCommitScheduled;
    /**
     * The delayed commit posted by the text watcher; kept so cancelPendingPasscodeCommit can
     * remove it from the UI thread queue.
     */
    private Runnable pendingPasscodeCommit;
    /**
     * Holds the id returned by the latest sendRequest call.
     */
    private int lockRequestToken;

    /**
     * Reads the QA state and local lock before the first render so the opening page already
     * matches them, then asks the server, whose reply renders again; with the QA flag on, the
     * local controller and the server are both left out.
     */
    @Override
    public View createView(Context context) {
        // The action bar is not added to the container; the back arrow and title are drawn as
        // image slices by drawShell instead.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaState(context);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (!qaMatchPsd) {
            applyLocalLockSettings();
        }
        render(context);
        if (!qaMatchPsd) {
            loadLockSettings(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * On any page other than the intro, the press goes to handleBack, which steps between pages,
     * and false is returned in place of the default handling.
     */
    @Override
    public boolean onBackPressed(boolean canToggle) {
        if (currentPage != PAGE_INTRO && fragmentView != null) {
            handleBack(fragmentView.getContext());
            return false;
        }
        return super.onBackPressed(canToggle);
    }

    /**
     * Converts the display width from pixels to dp; for example 1080 px at density 3 gives 360 dp
     * and a scale of 360 / 375 = 0.96. A zero width falls back to the design width, giving a scale
     * of 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Rebuilds every view for currentPage; a pending passcode commit is cancelled first because it
     * belongs to input views that are about to be removed.
     */
    private void render(Context context) {
        cancelPendingPasscodeCommit();
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);
        View header = new View(context);
        header.setBackgroundColor(0xffffffff);
        // A white strip over the top 185 source pixels, above where drawShell starts the page
        // images.
        addViewPx(content, header, 0, 0, 1125, 185);
        switch (currentPage) {
            case PAGE_SET:
                buildSetPassword(context);
                break;
            case PAGE_ENABLED:
                buildEnabled(context);
                break;
            case PAGE_AUTO_OPTIONS:
                buildAutoOptions(context);
                break;
            case PAGE_INTRO:
            default:
                buildIntro(context);
                break;
        }
        // The status line is added last so it sits above the page; the loading label wins when
        // both flags are set.
        if (loadingSettings || savingSettings) {
            addLoadingStatus(context, loadingSettings ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        }
    }

    /**
     * The click area uses the same rectangle as the button slice im_lock_s1_001 drawn by
     * drawBaseState1, so moving one means moving the other.
     */
    private void buildIntro(Context context) {
        drawBaseState1(context);
        addClickPx(context, 400, 1703, 320, 97, () -> beginSetPasscode(context, false));
    }

    private void buildSetPassword(Context context) {
        drawBaseState2(context);
        addPasscodeInput(context);
    }

    /**
     * The three click areas line up with the slices drawn by drawBaseState4: turn the lock off,
     * start a passcode change, and open the auto-lock options.
     */
    private void buildEnabled(Context context) {
        drawBaseState4(context);
        addClickPx(context, 335, 466, 463, 114, () -> disableLockSettings(context));
        addClickPx(context, 335, 603, 463, 114, () -> beginSetPasscode(context, true));
        addClickPx(context, 117, 1104, 893, 114, () -> {
            currentPage = PAGE_AUTO_OPTIONS;
            render(context);
        });
    }

    /**
     * Repeats the three areas of the enabled page, with the options row now closing the list, and
     * adds one area per option; each option saves with the lock on, the current password type, its
     * own lock-time value and no passcode, so only the auto-lock setting changes.
     */
    private void buildAutoOptions(Context context) {
        drawBaseState5(context);
        addClickPx(context, 335, 466, 463, 114, () -> disableLockSettings(context));
        addClickPx(context, 335, 603, 463, 114, () -> beginSetPasscode(context, true));
        addClickPx(context, 117, 1104, 893, 114, () -> {
            currentPage = PAGE_ENABLED;
            render(context);
        });
        addClickPx(context, 356, 1298, 463, 114, () -> saveLockSettings(context, true, passwordType, StringDecoder.decodeString("").intern(), null));
        addClickPx(context, 356, 1435, 463, 114, () -> saveLockSettings(context, true, passwordType, StringDecoder.decodeString("").intern(), null));
        addClickPx(context, 356, 1577, 463, 114, () -> saveLockSettings(context, true, passwordType, StringDecoder.decodeString("").intern(), null));
        addClickPx(context, 356, 1714, 463, 114, () -> saveLockSettings(context, true, passwordType, StringDecoder.decodeString("").intern(), null));
    }

    /**
     * The six digit boxes sit 117 or 118 source pixels apart starting at x 226, the same x values
     * that addSetDigitBoxes and addPasscodeDigitViews use on the set page.
     */
    private void drawBaseState1(Context context) {
        drawShell(context, R.drawable.im_lock_s1_011, R.drawable.im_lock_s1_012, R.drawable.im_lock_s1_010, R.drawable.im_lock_s1_009);
        addSlicePx(context, R.drawable.im_lock_s1_007, 226, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_006, 343, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_005, 460, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_004, 578, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_003, 695, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_008, 812, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_text_006, 256, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_005, 374, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_004, 494, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_003, 609, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_002, 729, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_001, 844, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_002, 315, 970, 501, 320);
        addSlicePx(context, R.drawable.im_lock_s1_text_010, 433, 1441, 241, 45);
        addSlicePx(context, R.drawable.im_lock_s1_text_009, 192, 1519, 737, 82);
        addSlicePx(context, R.drawable.im_lock_s1_001, 400, 1703, 320, 97);
        addSlicePx(context, R.drawable.im_lock_s1_text_007, 441, 1727, 236, 46);
        addSlicePx(context, R.drawable.im_lock_s1_text_008, 113, 1945, 897, 85);
    }

    /**
     * Only the box slices are drawn here; the digits and the hidden input are added afterwards by
     * buildSetPassword.
     */
    private void drawBaseState2(Context context) {
        drawShell(context, R.drawable.im_lock_s2_011, R.drawable.im_lock_s2_012, R.drawable.im_lock_s2_010, R.drawable.im_lock_s2_009);
        addSlicePx(context, R.drawable.im_lock_s2_text_002, 417, 737, 331, 46);
        addSetDigitBoxes(context);
    }

    private void drawBaseState4(Context context) {
        drawShell(context, R.drawable.im_lock_s4_008, R.drawable.im_lock_s4_009, R.drawable.im_lock_s4_007, R.drawable.im_lock_s4_006);
        addSlicePx(context, R.drawable.im_lock_s4_005, 261, 436, 603, 325);
        addSlicePx(context, R.drawable.im_lock_s4_004, 335, 466, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s4_text_004, 396, 496, 273, 46);
        addSlicePx(context, R.drawable.im_lock_s4_003, 335, 603, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s4_text_003, 452, 633, 215, 45);
        addSlicePx(context, R.drawable.im_lock_s4_text_006, 55, 798, 958, 32);
        addSlicePx(context, R.drawable.im_lock_s4_text_005, 54, 866, 860, 81);
        addSlicePx(context, R.drawable.im_lock_s4_002, 117, 1104, 893, 114);
        addSlicePx(context, R.drawable.im_lock_s4_text_002, 168, 1134, 211, 45);
        addAutoLockLabel(context);
        addSlicePx(context, R.drawable.im_lock_s4_001, 943, 1138, 39, 48);
    }

    private void drawBaseState5(Context context) {
        drawShell(context, R.drawable.im_lock_s5_014, R.drawable.im_lock_s5_015, R.drawable.im_lock_s5_013, R.drawable.im_lock_s5_012);
        addSlicePx(context, R.drawable.im_lock_s5_011, 261, 436, 603, 325);
        addSlicePx(context, R.drawable.im_lock_s5_010, 335, 466, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s5_text_008, 396, 496, 273, 46);
        addSlicePx(context, R.drawable.im_lock_s5_009, 335, 603, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s5_text_007, 452, 633, 215, 45);
        addSlicePx(context, R.drawable.im_lock_s5_text_010, 55, 798, 958, 32);
        addSlicePx(context, R.drawable.im_lock_s5_text_009, 54, 866, 860, 81);
        addSlicePx(context, R.drawable.im_lock_s5_008, 117, 1104, 893, 114);
        addSlicePx(context, R.drawable.im_lock_s5_text_006, 168, 1134, 211, 45);
        addAutoLockLabel(context);
        addSlicePx(context, R.drawable.im_lock_s5_007, 939, 1143, 48, 39);
        addSlicePx(context, R.drawable.im_lock_s5_006, 561, 1222, 55, 47);
        addSlicePx(context, R.drawable.im_lock_s5_005, 282, 1268, 603, 591);
        addSlicePx(context, R.drawable.im_lock_s5_004, 356, 1298, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder.decodeString("").intern(), 1298);
        addSlicePx(context, R.drawable.im_lock_s5_003, 356, 1435, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder.decodeString("").intern(), 1435);
        addSlicePx(context, R.drawable.im_lock_s5_002, 356, 1577, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder.decodeString("").intern(), 1577);
        addSlicePx(context, R.drawable.im_lock_s5_001, 356, 1714, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder.decodeString("").intern(), 1714);
    }

    /**
     * The background covers y 185 to 2436, which is 812 dp at the 1125-pixel source width, and the
     * back click area spans the left 145 pixels of the header bar.
     */
    private void drawShell(Context context, int bg, int header, int back, int title) {
        addSlicePx(context, bg, 0, 185, 1125, 2251);
        addSlicePx(context, header, 0, 185, 1125, 166);
        addSlicePx(context, back, 57, 235, 48, 59);
        addSlicePx(context, title, 450, 240, 228, 57);
        addClickPx(context, 0, 185, 145, 166, () -> handleBack(context));
    }

    /**
     * Resets the whole two-entry flow so that a change and a first setup both begin with an empty
     * first entry; changePassword is only recorded.
     */
    private void beginSetPasscode(Context context, boolean changePassword) {
        changingPassword = changePassword;
        passwordType = StringDecoder.decodeString("").intern();
        firstPasscode = "";
        currentPasscodeInput = "";
        confirmingPasscode = false;
        passcodeCommitScheduled = false;
        currentPage = PAGE_SET;
        render(context);
    }

    /**
     * Puts a hidden numeric field over the digit boxes: its text and background are transparent,
     * and the digit views behind it show the progress. It is added after the digit views so it
     * sits on top and receives taps.
     */
    private void addPasscodeInput(Context context) {
        addPasscodeDigitViews(context);
        passcodeInput = new EditText(context);
        passcodeInput.setBackgroundColor(0x00000000);
        passcodeInput.setTextColor(0x00000000);
        passcodeInput.setCursorVisible(false);
        passcodeInput.setSingleLine(true);
        passcodeInput.setGravity(Gravity.CENTER);
        passcodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The length filter stops input at six characters, so the watcher below never sees a
        // longer value.
        passcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requiredPasscodeLength())});
        passcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The saved input is restored before the watcher is attached, so restoring a full value
        // does not schedule a commit by itself.
        passcodeInput.setText(currentPasscodeInput);
        passcodeInput.setSelection(passcodeInput.length());
        passcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                currentPasscodeInput = s.toString();
                updatePasscodeDigitViews();
                // A full input is committed after 120 ms, and the value is captured at that
                // moment; if the user deletes a digit before the delay ends, the else branch
                // cancels the commit.
                if (currentPasscodeInput.length() == requiredPasscodeLength() && !passcodeCommitScheduled) {
                    passcodeCommitScheduled = true;
                    String value = currentPasscodeInput;
                    pendingPasscodeCommit = () -> {
                        pendingPasscodeCommit = null;
                        passcodeCommitScheduled = false;
                        handlePasscodeFilled(context, value);
                    };
                    AndroidUtilities.runOnUIThread(pendingPasscodeCommit, 120);
                } else if (currentPasscodeInput.length() != requiredPasscodeLength()) {
                    cancelPendingPasscodeCommit();
                }
            }
        });
        // Pressing the keyboard's done key with a full input commits at once; submitPasscode
        // cancels the delayed commit first so the same value is not handled twice.
        passcodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && currentPasscodeInput.length() == requiredPasscodeLength()) {
                submitPasscode(context, currentPasscodeInput);
                return true;
            }
            return false;
        });
        addViewPx(content, passcodeInput, 210, 872, 705, 175);
        // Focus and the keyboard are requested after 220 ms; the parent check skips this when a
        // render in the meantime has removed this field.
        AndroidUtilities.runOnUIThread(() -> {
            if (passcodeInput != null && passcodeInput.getParent() != null) {
                passcodeInput.requestFocus();
                AndroidUtilities.showKeyboard(passcodeInput);
            }
        }, 220);
    }

    /**
     * The slice ids are paired with the x positions by index, so both arrays must stay the same
     * length and order.
     */
    private void addSetDigitBoxes(Context context) {
        int[] xs = new int[]{226, 343, 460, 578, 695, 812};
        int[] slices = new int[]{
                R.drawable.im_lock_s2_007,
                R.drawable.im_lock_s2_006,
                R.drawable.im_lock_s2_005,
                R.drawable.im_lock_s2_004,
                R.drawable.im_lock_s2_003,
                R.drawable.im_lock_s2_008
        };
        for (int i = 0; i < xs.length; i++) {
            addSlicePx(context, slices[i], xs[i], 899, 97, 127);
        }
    }

    /**
     * The array is cleared first so no view from an earlier render is left in a slot that this
     * pass does not fill.
     */
    private void addPasscodeDigitViews(Context context) {
        int[] xs = new int[]{226, 343, 460, 578, 695, 812};
        for (int i = 0; i < passcodeDigitViews.length; i++) {
            passcodeDigitViews[i] = null;
        }
        for (int i = 0; i < xs.length; i++) {
            TextView digit = textPx(context, "", 54, 0xff000000, true);
            digit.setGravity(Gravity.CENTER);
            digit.setIncludeFontPadding(false);
            passcodeDigitViews[i] = digit;
            addViewPx(content, digit, xs[i], 899, 97, 127);
        }
        updatePasscodeDigitViews();
    }

    /**
     * Each box whose index is below the typed length shows a fixed masking string, and the others
     * are empty, so the digits themselves never appear. Visibility follows the required length,
     * which is six, so all six boxes stay visible.
     */
    private void updatePasscodeDigitViews() {
        for (int i = 0; i < passcodeDigitViews.length; i++) {
            TextView digit = passcodeDigitViews[i];
            if (digit == null) {
                continue;
            }
            digit.setText(i < currentPasscodeInput.length() ? StringDecoder.decodeString("").intern() : "");
            digit.setVisibility(i < requiredPasscodeLength() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private int requiredPasscodeLength() {
        return 6;
    }

    /**
     * Used by the done-key path; it cancels any delayed commit before handling the value directly.
     */
    private void submitPasscode(Context context, String passcode) {
        cancelPendingPasscodeCommit();
        handlePasscodeFilled(context, passcode);
    }

    /**
     * Clears the scheduled flag even when nothing is pending, so the next full input can schedule
     * a new commit.
     */
    private void cancelPendingPasscodeCommit() {
        if (pendingPasscodeCommit != null) {
            AndroidUtilities.cancelRunOnUIThread(pendingPasscodeCommit);
            pendingPasscodeCommit = null;
        }
        passcodeCommitScheduled = false;
    }

    /**
     * Handles one full entry. The first entry is stored and the page is redrawn empty for the
     * confirmation entry. A second entry that differs, for example 123456 then 123465, resets the
     * flow to a fresh first entry and shows a dialog. A matching entry is saved with the lock
     * turned on. Entries that arrive while saving, or have the wrong length, are ignored.
     */
    private void handlePasscodeFilled(Context context, String passcode) {
        if (savingSettings || passcode == null || passcode.length() != requiredPasscodeLength()) {
            return;
        }
        if (!confirmingPasscode) {
            firstPasscode = passcode;
            confirmingPasscode = true;
            currentPasscodeInput = "";
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            render(context);
            return;
        }
        if (!TextUtils.equals(firstPasscode, passcode)) {
            if (passcodeInput != null) {
                AndroidUtilities.hideKeyboard(passcodeInput);
            }
            firstPasscode = "";
            currentPasscodeInput = "";
            confirmingPasscode = false;
            render(context);
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        if (passcodeInput != null) {
            AndroidUtilities.hideKeyboard(passcodeInput);
        }
        saveLockSettings(context, true, passwordType, autoLock, passcode);
    }

    /**
     * Right-aligned so the text ends at x 935, just left of the arrow slice drawn at x 939 or 943.
     */
    private void addAutoLockLabel(Context context) {
        TextView text = textPx(context, autoLockLabel(), 36, 0xff3f3f3f, false);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setSingleLine(true);
        addViewPx(content, text, 650, 1118, 285, 70);
    }

    /**
     * The label is moved down 10 pixels inside its 114-pixel-tall option button and is 88 pixels
     * tall, which leaves it slightly above centre.
     */
    private void addAutoLockOptionLabel(Context context, String label, int topPx) {
        TextView text = textPx(context, label, 54, 0xff3f3f3f, false);
        text.setLetterSpacing(0.04f);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        addViewPx(content, text, 368, topPx + 10, 430, 88);
    }

    /**
     * Spans the full 1125-pixel source width near the bottom of the page.
     */
    private void addLoadingStatus(Context context, String label) {
        TextView status = textPx(context, label, 36, 0xff666666, true);
        status.setGravity(Gravity.CENTER);
        addViewPx(content, status, 0, 2248, DESIGN_WIDTH_DP * SOURCE_SCALE, 70);
    }

    /**
     * FIT_XY stretches each slice to exactly the given source rectangle, so its aspect ratio comes
     * from these numbers and not from the image.
     */
    private ImageView addSlicePx(Context context, int resource, int xPx, int topPx, int widthPx, int heightPx) {
        ImageView image = cutImage(context, resource, ImageView.ScaleType.FIT_XY);
        addViewPx(content, image, xPx, topPx, widthPx, heightPx);
        return image;
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Click areas are added after the slices they cover, so in the FrameLayout they lie on top and
     * receive the touches.
     */
    private void addClickPx(Context context, int xPx, int topPx, int widthPx, int heightPx, Runnable action) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> action.run());
        addViewPx(content, hit, xPx, topPx, widthPx, heightPx);
    }

    /**
     * Text size is given in source pixels as well; 54 becomes 54 / 3 * scaleFactor, which is 18 dp
     * at a scale of 1.
     */
    private TextView textPx(Context context, String text, int sourceTextSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(sourceTextSize));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /**
     * Positions and sizes the child by top-left margins, all converted from source pixels to dp,
     * so every view scales with the display width.
     */
    private void addViewPx(FrameLayout parent, View child, float x, float y, float w, float h) {
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(sourceDp(w), sourceDp(h), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0);
        parent.addView(child, params);
    }

    /**
     * Converts source pixels to device pixels by way of dp.
     */
    private int sourcePx(float px) {
        return AndroidUtilities.dp(sourceDp(px));
    }

    /**
     * Divides by the source scale and multiplies by the width factor; for example 1125 at a scale
     * of 0.96 gives 375 * 0.96 = 360 dp.
     */
    private float sourceDp(float px) {
        return (px / SOURCE_SCALE) * scaleFactor;
    }

    /**
     * A successful reply with data updates the state; a failure with a message shows it in a
     * dialog, and a failure without one is silent. The content check keeps the callback from
     * rendering before views exist.
     */
    private void loadLockSettings(Context context) {
        loadingSettings = true;
        sendBizRaw(StringDecoder.decodeString("").intern(), null, (success, error, data) -> {
            loadingSettings = false;
            if (success && data != null) {
                applyLockSettings(data);
            } else if (!success && !TextUtils.isEmpty(error)) {
                String safeError = GatUserMessage.forDisplay(error, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), safeError);
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Sends the lock settings and, when a passcode is given, stores it locally only once the
     * server has accepted the settings. In QA mode only the auto-lock value and page change, and
     * nothing is stored.
     */
    private void saveLockSettings(Context context, boolean enabled, String pwdType, String lockTime, String passcodeToSave) {
        if (savingSettings) {
            return;
        }
        if (qaMatchPsd) {
            autoLock = lockTime;
            currentPage = PAGE_ENABLED;
            render(context);
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), enabled);
            payload.put(StringDecoder.decodeString("").intern(), pwdType);
            payload.put(StringDecoder.decodeString("").intern(), lockTime);
        } catch (Exception e) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        // The flag is set before sending, and the render at the end shows the saving status until
        // the callback clears it.
        savingSettings = true;
        sendBizRaw(StringDecoder.decodeString("").intern(), payload, (success, error, data) -> {
            savingSettings = false;
            String title = StringDecoder.decodeString("").intern();
            String body;
            if (success && data != null) {
                // If the local store fails after the server accepted the settings, the dialog is
                // shown and the method returns before applying the reply, so the page and entry
                // state stay as they were.
                if (enabled && !TextUtils.isEmpty(passcodeToSave)) {
                    boolean localSaved = GatLockPasswordController.saveLocalPasscode(passcodeToSave, pwdType, lockTime);
                    if (!localSaved) {
                        body = StringDecoder.decodeString("").intern();
                        showModal(title, body);
                        if (content != null) {
                            render(context);
                        }
                        return;
                    }
                } else if (enabled && GatLockPasswordController.isEnabled()) {
                    GatLockPasswordController.updateAutoLock(lockTime);
                }
                applyLockSettings(data);
                // The page comes from lockEnabled as applyLockSettings has just set it, which
                // needs both the server flag and a local passcode.
                currentPage = lockEnabled ? PAGE_ENABLED : PAGE_INTRO;
                firstPasscode = "";
                currentPasscodeInput = "";
                confirmingPasscode = false;
                changingPassword = false;
            } else if (!TextUtils.isEmpty(error)) {
                String safeError = GatUserMessage.forDisplay(error, StringDecoder.decodeString("").intern());
                showModal(title, safeError);
            }
            if (content != null) {
                render(context);
            }
        });
        // If sendBizRaw fails before sending, its callback has already run, cleared the flag and
        // rendered, so this render just redraws the same state.
        render(context);
    }

    /**
     * The local passcode is removed only after the server confirms, so a failed request leaves the
     * local lock in place; in QA mode it is removed at once.
     */
    private void disableLockSettings(Context context) {
        if (savingSettings) {
            return;
        }
        if (qaMatchPsd) {
            GatLockPasswordController.disableLocalPasscode();
            lockEnabled = false;
            currentPage = PAGE_INTRO;
            render(context);
            return;
        }
        savingSettings = true;
        sendBizRaw(StringDecoder.decodeString("").intern(), null, (success, error, data) -> {
            savingSettings = false;
            if (success && data != null) {
                GatLockPasswordController.disableLocalPasscode();
                applyLockSettings(data);
                currentPage = PAGE_INTRO;
            } else if (!TextUtils.isEmpty(error)) {
                String safeError = GatUserMessage.forDisplay(error, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), safeError);
            }
            if (content != null) {
                render(context);
            }
        });
        render(context);
    }

    /**
     * Merges a server reply into the screen state. Missing fields keep the current values, empty
     * results fall back to fixed defaults, and an enabled lock pushes the auto-lock value to the
     * local controller. The page moves only between the intro and the enabled pages, so a reply
     * that arrives while a passcode is being typed leaves the set page alone.
     */
    private void applyLockSettings(JSONObject data) {
        boolean backendEnabled = data.optBoolean(StringDecoder.decodeString("").intern(), false);
        String backendPasswordType = data.optString(StringDecoder.decodeString("").intern(), passwordType);
        passwordType = GatLockPasswordController.isEnabled() ? GatLockPasswordController.passwordTypeKey() : backendPasswordType;
        autoLock = data.optString(StringDecoder.decodeString("").intern(), autoLock);
        // The lock only counts as enabled when a local passcode exists as well.
        lockEnabled = backendEnabled && GatLockPasswordController.isEnabled();
        if (TextUtils.isEmpty(passwordType)) {
            passwordType = StringDecoder.decodeString("").intern();
        }
        if (TextUtils.isEmpty(autoLock)) {
            autoLock = StringDecoder.decodeString("").intern();
        }
        if (lockEnabled) {
            GatLockPasswordController.updateAutoLock(autoLock);
        }
        if (currentPage == PAGE_INTRO && lockEnabled) {
            currentPage = PAGE_ENABLED;
        } else if ((currentPage == PAGE_ENABLED || currentPage == PAGE_AUTO_OPTIONS) && !lockEnabled) {
            currentPage = PAGE_INTRO;
        }
    }

    /**
     * The enabled and intro pages close the screen, the options list goes back to the enabled
     * page, and the set page goes back to whichever of those two matches lockEnabled; the last
     * branch covers page values outside the four constants.
     */
    private void handleBack(Context context) {
        if (currentPage == PAGE_INTRO) {
            finishFragment();
        } else if (currentPage == PAGE_AUTO_OPTIONS) {
            currentPage = PAGE_ENABLED;
            render(context);
        } else if (currentPage == PAGE_ENABLED) {
            finishFragment();
        } else if (currentPage == PAGE_SET) {
            currentPage = lockEnabled ? PAGE_ENABLED : PAGE_INTRO;
            render(context);
        } else {
            currentPage = PAGE_INTRO;
            render(context);
        }
    }

    /**
     * Enables QA mode only in debug builds or when the package name equals a fixed name, reading a
     * boolean from private preferences. A stored page name then picks the starting page, with two
     * accepted names for each page. When that page is one with the lock on and the launching
     * intent carries a flag, a fixed passcode is stored locally.
     */
    private void readQaState(Context context) {
        qaMatchPsd = false;
        if (!BuildVars.DEBUG_VERSION && !StringDecoder.decodeString("").intern().equals(context.getPackageName())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE);
        qaMatchPsd = prefs.getBoolean(StringDecoder.decodeString("").intern(), false);
        if (!qaMatchPsd) {
            return;
        }
        passwordType = StringDecoder.decodeString("").intern();
        autoLock = StringDecoder.decodeString("").intern();
        String qaPage = prefs.getString(StringDecoder.decodeString("").intern(), "");
        if (StringDecoder.decodeString("").intern().equals(qaPage) || StringDecoder.decodeString("").intern().equals(qaPage)) {
            lockEnabled = false;
            currentPage = PAGE_SET;
        } else if (StringDecoder.decodeString("").intern().equals(qaPage) || StringDecoder.decodeString("").intern().equals(qaPage)) {
            lockEnabled = false;
            currentPage = PAGE_SET;
        } else if (StringDecoder.decodeString("").intern().equals(qaPage) || StringDecoder.decodeString("").intern().equals(qaPage)) {
            lockEnabled = true;
            currentPage = PAGE_ENABLED;
        } else if (StringDecoder.decodeString("").intern().equals(qaPage) || StringDecoder.decodeString("").intern().equals(qaPage)) {
            lockEnabled = true;
            currentPage = PAGE_AUTO_OPTIONS;
        } else {
            lockEnabled = false;
            currentPage = PAGE_INTRO;
        }
        if (!lockEnabled) {
            return;
        }
        // Needs the parent activity to be attached, since this runs from createView before the
        // view is returned.
        if (getParentActivity() != null && getParentActivity().getIntent().getBooleanExtra(StringDecoder.decodeString("").intern(), false)) {
            GatLockPasswordController.saveLocalPasscode(StringDecoder.decodeString("").intern(), passwordType, autoLock);
        }
    }

    /**
     * The local controller decides the starting state before any server reply. Only the intro page
     * is moved forward, so a page picked by readQaState is not overridden.
     */
    private void applyLocalLockSettings() {
        if (!GatLockPasswordController.isEnabled()) {
            lockEnabled = false;
            return;
        }
        lockEnabled = true;
        passwordType = GatLockPasswordController.passwordTypeKey();
        autoLock = GatLockPasswordController.autoLockKey();
        if (currentPage == PAGE_INTRO) {
            currentPage = PAGE_ENABLED;
        }
    }

    /**
     * Compares autoLock with each known key in turn and returns its label, so the order matters
     * only if two keys were equal.
     */
    private String autoLockLabel() {
        if (StringDecoder.decodeString("").intern().equals(autoLock)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(autoLock)) {
            return StringDecoder.decodeString("").intern();
        }
        // This label doubles as the fallback for unknown values.
        String defaultLabel = StringDecoder.decodeString("").intern();
        if (StringDecoder.decodeString("").intern().equals(autoLock)) {
            return defaultLabel;
        }
        if (StringDecoder.decodeString("").intern().equals(autoLock)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(autoLock)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(autoLock)) {
            return StringDecoder.decodeString("").intern();
        }
        return defaultLabel;
    }

    /**
     * Adds the action name to the parameters, mutating the given object, sends them as UTF-8 JSON,
     * and returns the parsed reply on the UI thread. Success and the error text come from fields
     * of the reply; a transport error, a reply of another type, or unreadable JSON all report
     * failure with null data.
     */
    private void sendBizRaw(String action, JSONObject params, BizRawCallback callback) {
        try {
            if (params == null) {
                params = new JSONObject();
            }
            params.put(StringDecoder.decodeString("").intern(), action);
            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = params.toString().getBytes(StandardCharsets.UTF_8);
            lockRequestToken = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    callback.onResult(false, TextUtils.isEmpty(error.text) ? StringDecoder.decodeString("").intern() : error.text, null);
                    return;
                }
                if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                    callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                    return;
                }
                try {
                    TLRPC.TL_bizDataRaw raw = (TLRPC.TL_bizDataRaw) response;
                    // A reply with null data is parsed as an empty string, which JSONObject
                    // rejects, so it ends in the failure branch below.
                    JSONObject json = new JSONObject(new String(raw.data != null ? raw.data : new byte[0], StandardCharsets.UTF_8));
                    callback.onResult(json.optBoolean(StringDecoder.decodeString("").intern()), json.optString(StringDecoder.decodeString("").intern(), ""), json);
                } catch (Exception e) {
                    callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                }
            }), ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            // Errors raised while building or sending call back at once on the calling thread,
            // before sendBizRaw returns.
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        }
    }

    /**
     * Does nothing when no activity is attached; the single button has no listener and only
     * dismisses the dialog.
     */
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

    /**
     * Data is null on every failure path inside sendBizRaw, but when the server itself reports
     * failure it holds the parsed reply, so callers check both success and data.
     */
    private interface BizRawCallback {
        void onResult(boolean success, String error, JSONObject data);
    }
}
