/*
 * Builds a phone-number and verification-code sign-in screen in code and runs it through two
 * asynchronous stages. Tapping the get-code button sends the number through the GatAuthSecurity
 * helper and starts a resend countdown. A six-digit code or the login button then asks that helper
 * to authorize, and its result feeds an auth.signIn request on the selected account's
 * ConnectionsManager. The flags requestingCode, isSubmitting and loginRequestToken keep the stages
 * from overlapping and let late callbacks be ignored. Errors go to an in-layout modal overlay, a
 * Google-login dialog or the helper's own display; success resets the account state and restarts
 * LaunchActivity.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public class GatCodeLoginActivity extends Activity {

    /**
     * Created with this activity and closed in onDestroy; it sends the code request, supplies the
     * flow id kept in phoneCodeHash and performs the authorize step whose result drives the
     * sign-in.
     */
    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);

    private EditTextBoldCursor phoneInput;
    private ImageView clearButton;
    private EditTextBoldCursor codeInput;
    private TextView getCodeButton;
    private TextView loginButton;
    private TextView registerButton;
    private TextView passwordLoginButton;
    private CheckBox agreementCheckBox;
    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;

    /**
     * Flow id from the last accepted code request. Only its emptiness is checked, to allow
     * auto-submit, and one sign-in error branch clears it; the hash actually sent comes from the
     * authorize callback.
     */
    private String phoneCodeHash = "";
    /**
     * True from a login tap until the sign-in response handler runs; it guards both onNextPressed
     * and submitCodeLogin against a second submission.
     */
    private boolean isSubmitting = false;
    /**
     * Set while a code request is in flight, so repeated taps on the get-code button are ignored
     * until the helper calls back.
     */
    private boolean requestingCode = false;
    /**
     * Seconds left before another code may be requested; any value above zero makes requestCode
     * return at once.
     */
    private int countdownSeconds = 0;
    /**
     * Token of the in-flight sign-in request, or 0 when there is none. A response whose token no
     * longer matches is dropped, and onDestroy cancels a token that is still set.
     */
    private int loginRequestToken;
    /**
     * Account whose connection onResume un-paused, or -1 once onPause has paused it again, so the
     * pause always targets the same account even if the selection changed in between.
     */
    private int resumedConnectionAccount = -1;
    private AlertDialog googleLoginDialog;
    /**
     * Kept so each countdown tick can repost the same instance and onDestroy can cancel the
     * pending one.
     */
    private Runnable countdownRunnable;
    /**
     * Pending delayed submit; each edit of the code field cancels it before a new one may be
     * scheduled.
     */
    private Runnable autoSubmitRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root is a FrameLayout so the modal overlay, added last by buildModalOverlay, draws
        // over the whole form; clipping is off so shadows and scaled children are not cut at the
        // edges.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);
        rootLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2B3DDF, 0xFF7BC8FF}));

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(mainLayout, new FrameLayout.LayoutParams(-1, -1));

        // Sections are added top to bottom in this order, and the modal overlay comes after the
        // main layout so it sits above it.
        buildTopBar(mainLayout);
        buildTitle(mainLayout);
        buildFormArea(mainLayout);
        buildModalOverlay(rootLayout);

        setContentView(rootLayout);
        // Must run after the builders, because it writes into phoneInput, which is only created in
        // buildPhoneInputArea.
        handleIntentParams();
    }

    private void buildTopBar(LinearLayout parent) {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // -1 is MATCH_PARENT for the width; the bar has a fixed height of 100 dp.
        parent.addView(topBar, LayoutHelper.createLinear(-1, 100, Gravity.TOP | Gravity.FILL_HORIZONTAL, 16, 8, 16, 0));

        TextView quickLoginBadge = new TextView(this);
        // Each visible label in this screen comes from StringDecoder.decodeString and is interned
        // before use.
        quickLoginBadge.setText(StringDecoder.decodeString("").intern());
        quickLoginBadge.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(quickLoginBadge, 15);
        quickLoginBadge.setTypeface(Typeface.DEFAULT_BOLD);
        quickLoginBadge.setGravity(Gravity.CENTER);
        quickLoginBadge.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), Color.WHITE));
        quickLoginBadge.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        topBar.addView(quickLoginBadge, LayoutHelper.createLinear(-2, -2));

        View topSpacer = new View(this);
        // A zero-width view with weight 1 takes all spare width, which pushes the proxy entry to
        // the right end of the bar.
        topBar.addView(topSpacer, LayoutHelper.createLinear(0, -2, 1.0f));

        LinearLayout proxyEntry = new LinearLayout(this);
        proxyEntry.setOrientation(LinearLayout.HORIZONTAL);
        proxyEntry.setGravity(Gravity.CENTER_VERTICAL);
        proxyEntry.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), 0x22FFFFFF));
        proxyEntry.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6));
        // Opens the proxy list so a connection can be set up before any code or sign-in request is
        // sent.
        proxyEntry.setOnClickListener(view -> startActivity(new Intent(this, ProxyListActivity.class)));

        ImageView proxyIcon = new ImageView(this);
        proxyIcon.setImageResource(R.drawable.ic_gat_network);
        proxyIcon.setColorFilter(Color.WHITE);
        proxyEntry.addView(proxyIcon, LayoutHelper.createLinear(18, 18));

        TextView proxyLabel = new TextView(this);
        proxyLabel.setText(StringDecoder.decodeString("").intern());
        proxyLabel.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(proxyLabel, 13);
        proxyEntry.addView(proxyLabel, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 4, 0, 0, 0));
        topBar.addView(proxyEntry, LayoutHelper.createLinear(-2, -2));
    }

    private void buildTitle(LinearLayout parent) {
        TextView title = new TextView(this);
        title.setText(StringDecoder.decodeString("").intern());
        title.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(title, 32);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setShadowLayer(AndroidUtilities.dp(3), 1, 1, 0x33000000);
        // The outline shadow colour setters only exist from API 28, so older devices keep just the
        // text shadow layer set above.
        if (Build.VERSION.SDK_INT >= 28) {
            title.setOutlineAmbientShadowColor(0x33000000);
            title.setOutlineSpotShadowColor(0x33000000);
        }
        parent.addView(title, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 8, 20, 8, 0));
    }

    private void buildFormArea(LinearLayout parent) {
        LinearLayout formLayout = new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the form take all vertical space left under the top bar and
        // the title.
        parent.addView(formLayout, LayoutHelper.createLinear(-1, 0, 1.0f, Gravity.TOP | Gravity.FILL_HORIZONTAL, 18, 12, 18, 0));

        buildPhoneInputArea(formLayout);
        buildCodeInputArea(formLayout);
        buildPasswordLoginButton(formLayout);
        buildAgreementRow(formLayout);
        buildLoginRegisterButtons(formLayout);
        buildBottomLinks(formLayout);
        buildFooter(formLayout);
    }

    private void buildPhoneInputArea(LinearLayout parent) {
        LinearLayout phoneLabelRow = new LinearLayout(this);
        phoneLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        phoneLabelRow.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(phoneLabelRow, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 0, 10, 0, 6));

        ImageView phoneIcon = new ImageView(this);
        phoneIcon.setImageResource(R.drawable.ic_gat_user);
        phoneIcon.setColorFilter(Color.WHITE);
        phoneLabelRow.addView(phoneIcon, LayoutHelper.createLinear(18, 18));

        TextView phoneLabel = new TextView(this);
        phoneLabel.setText(StringDecoder.decodeString("").intern());
        phoneLabel.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(phoneLabel, 15);
        phoneLabelRow.addView(phoneLabel, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));

        FrameLayout phoneInputContainer = new FrameLayout(this);
        phoneInputContainer.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(25), Color.WHITE));
        parent.addView(phoneInputContainer, LayoutHelper.createLinear(-1, 50));

        phoneInput = new EditTextBoldCursor(this);
        phoneInput.setHint(StringDecoder.decodeString("").intern());
        phoneInput.setHintTextColor(0x00B0BEC5);
        phoneInput.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(phoneInput, 15);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setSingleLine(true);
        phoneInput.setBackground(null);
        // The 40 dp right padding keeps typed text clear of the 28 dp clear button and its 6 dp
        // right margin that sit over the field.
        phoneInput.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(40), 0);
        phoneInputContainer.addView(phoneInput, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        clearButton = new ImageView(this);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setColorFilter(0xFF999999);
        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6));
        clearButton.setVisibility(View.GONE);
        // Clearing also hides the button at once and gives focus back to the field, without
        // waiting for the watcher.
        clearButton.setOnClickListener(view -> {
            phoneInput.setText("");
            clearButton.setVisibility(View.GONE);
            phoneInput.requestFocus();
        });
        phoneInputContainer.addView(clearButton, LayoutHelper.createFrame(28, 28, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 6, 0));

        phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start, int before, int after) { }
            public void onTextChanged(CharSequence sequence, int start, int before, int after) { }
            // Shows the clear button only while the field holds at least one character.
            public void afterTextChanged(Editable editable) {
                clearButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void buildCodeInputArea(LinearLayout parent) {
        LinearLayout codeLabelRow = new LinearLayout(this);
        codeLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        codeLabelRow.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(codeLabelRow, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 0, 12, 0, 6));

        ImageView codeIcon = new ImageView(this);
        codeIcon.setImageResource(R.drawable.ic_gat_password);
        codeIcon.setColorFilter(Color.WHITE);
        codeLabelRow.addView(codeIcon, LayoutHelper.createLinear(18, 18));

        TextView codeLabel = new TextView(this);
        codeLabel.setText(StringDecoder.decodeString("").intern());
        codeLabel.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(codeLabel, 15);
        codeLabelRow.addView(codeLabel, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));

        FrameLayout codeInputContainer = new FrameLayout(this);
        codeInputContainer.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(25), Color.WHITE));
        parent.addView(codeInputContainer, LayoutHelper.createLinear(-1, 50));

        codeInput = new EditTextBoldCursor(this);
        codeInput.setHint(StringDecoder.decodeString("").intern());
        codeInput.setHintTextColor(0x00B0BEC5);
        codeInput.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(codeInput, 15);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        codeInput.setBackground(null);
        // The 90 dp right padding reserves room for the get-code button overlaid at the right end
        // of the same container.
        codeInput.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(90), 0);
        codeInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start, int before, int after) { }
            public void onTextChanged(CharSequence sequence, int start, int before, int after) { }
            public void afterTextChanged(Editable editable) {
                // Every edit first cancels a pending auto-submit, so only the latest text can
                // trigger one. With a code already requested, typing the sixth digit schedules
                // onNextPressed 300 ms later; deleting a digit inside that window cancels it, and
                // a seventh character does not schedule again.
                AndroidUtilities.cancelRunOnUIThread(autoSubmitRunnable);
                if (editable.length() == 6 && !TextUtils.isEmpty(phoneCodeHash)) {
                    autoSubmitRunnable = () -> onNextPressed();
                    AndroidUtilities.runOnUIThread(autoSubmitRunnable, 300);
                }
            }
        });
        codeInputContainer.addView(codeInput, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        getCodeButton = new TextView(this);
        getCodeButton.setFontFeatureSettings(StringDecoder.decodeString("").intern());
        getCodeButton.setText(StringDecoder.decodeString("").intern());
        getCodeButton.setTextColor(0xFF2B3DDF);
        GatPsdText.setFixedTextSize(getCodeButton, 13);
        getCodeButton.setGravity(Gravity.CENTER);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.WHITE);
        buttonBackground.setStroke(AndroidUtilities.dp(1), 0xFF2B3DDF);
        buttonBackground.setCornerRadius(AndroidUtilities.dp(15));
        getCodeButton.setBackground(buttonBackground);
        getCodeButton.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(5), AndroidUtilities.dp(12), AndroidUtilities.dp(5));
        // All guards for repeated taps and the running countdown live in requestCode, so the
        // button can stay clickable.
        getCodeButton.setOnClickListener(view -> requestCode());
        codeInputContainer.addView(getCodeButton, LayoutHelper.createFrame(-2, 32, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 8, 0));
    }

    private void buildPasswordLoginButton(LinearLayout parent) {
        passwordLoginButton = new TextView(this);
        passwordLoginButton.setText(StringDecoder.decodeString("").intern());
        passwordLoginButton.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(passwordLoginButton, 14);
        passwordLoginButton.setGravity(Gravity.CENTER);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.TRANSPARENT);
        buttonBackground.setStroke(AndroidUtilities.dp(1), Color.WHITE);
        buttonBackground.setCornerRadius(AndroidUtilities.dp(20));
        passwordLoginButton.setBackground(buttonBackground);
        passwordLoginButton.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(7), AndroidUtilities.dp(24), AndroidUtilities.dp(7));
        // Opens the separate password login screen without finishing this one.
        passwordLoginButton.setOnClickListener(view -> startActivity(new Intent(this, GatLoginActivity.class)));
        parent.addView(passwordLoginButton, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0));
    }

    private void buildAgreementRow(LinearLayout parent) {
        LinearLayout agreementRow = new LinearLayout(this);
        agreementRow.setOrientation(LinearLayout.HORIZONTAL);
        agreementRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        parent.addView(agreementRow, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 0, 18, 0, 0));

        agreementCheckBox = new CheckBox(this);
        agreementCheckBox.setButtonDrawable(R.drawable.gat_checkbox_bg);
        agreementCheckBox.setPadding(0, 0, AndroidUtilities.dp(6), 0);
        agreementRow.addView(agreementCheckBox, LayoutHelper.createLinear(22, 22));

        TextView agreementText = new TextView(this);
        agreementText.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(agreementText, 12);
        // The agreement text and its links are built by GatAgreementActivity; the checkbox beside
        // it must be checked before onNextPressed submits anything.
        GatAgreementActivity.applyLinks(this, agreementText);
        agreementRow.addView(agreementText, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 4, 0, 0, 0));
    }

    private void buildLoginRegisterButtons(LinearLayout parent) {
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(buttonRow, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        loginButton = new TextView(this);
        loginButton.setText(StringDecoder.decodeString("").intern());
        loginButton.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(loginButton, 17);
        loginButton.setTypeface(Typeface.DEFAULT_BOLD);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFFFFF, 0xFFF0F4FF}));
        ((GradientDrawable) loginButton.getBackground()).setCornerRadius(AndroidUtilities.dp(22));
        // Login taps and the auto-submit share onNextPressed, so the same validation and
        // isSubmitting guard apply to both.
        loginButton.setOnClickListener(view -> onNextPressed());
        buttonRow.addView(loginButton, LayoutHelper.createLinear(0, 48, 1.0f, Gravity.CENTER_HORIZONTAL, 0, 0, 8, 0));

        registerButton = new TextView(this);
        registerButton.setText(StringDecoder.decodeString("").intern());
        registerButton.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(registerButton, 17);
        registerButton.setTypeface(Typeface.DEFAULT_BOLD);
        registerButton.setGravity(Gravity.CENTER);
        registerButton.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFFFFF, 0xFFF0F4FF}));
        ((GradientDrawable) registerButton.getBackground()).setCornerRadius(AndroidUtilities.dp(22));
        registerButton.setOnClickListener(view -> {
            // The typed number, with a decoded prefix put in front, is passed to the register
            // screen as an extra; an empty field opens registration without that extra.
            String phone = phoneInput.getText().toString().trim();
            Intent intent = new Intent(this, GatRegisterActivity.class);
            if (!TextUtils.isEmpty(phone)) {
                String fullPhone = StringDecoder.decodeString("").intern() + phone;
                intent.putExtra(StringDecoder.decodeString("").intern(), fullPhone);
            }
            startActivity(intent);
        });
        buttonRow.addView(registerButton, LayoutHelper.createLinear(0, 48, 1.0f, Gravity.CENTER_HORIZONTAL, 8, 0, 0, 0));
    }

    private void buildBottomLinks(LinearLayout parent) {
        LinearLayout linkRow = new LinearLayout(this);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        linkRow.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(linkRow, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0));

        LinearLayout forgotPasswordLink = new LinearLayout(this);
        forgotPasswordLink.setOrientation(LinearLayout.HORIZONTAL);
        forgotPasswordLink.setGravity(Gravity.CENTER_VERTICAL);
        forgotPasswordLink.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        forgotPasswordLink.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(5), AndroidUtilities.dp(10), AndroidUtilities.dp(5));
        forgotPasswordLink.setOnClickListener(view -> startActivity(new Intent(this, GatForgotPasswordActivity.class)));

        TextView forgotPasswordText = new TextView(this);
        forgotPasswordText.setText(StringDecoder.decodeString("").intern());
        forgotPasswordText.setTextColor(0xCCFFFFFF);
        GatPsdText.setFixedTextSize(forgotPasswordText, 12);
        forgotPasswordLink.addView(forgotPasswordText, LayoutHelper.createLinear(-2, -2));

        ImageView forgotPasswordIcon = new ImageView(this);
        forgotPasswordIcon.setImageResource(android.R.drawable.ic_dialog_info);
        forgotPasswordIcon.setColorFilter(0x99FFFFFF);
        forgotPasswordIcon.setScaleType(ImageView.ScaleType.CENTER);
        forgotPasswordLink.addView(forgotPasswordIcon, LayoutHelper.createLinear(14, 14, Gravity.CENTER_VERTICAL, 2, 0, 0, 0));
        linkRow.addView(forgotPasswordLink, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 30, 0));

        LinearLayout serviceLink = new LinearLayout(this);
        serviceLink.setOrientation(LinearLayout.HORIZONTAL);
        serviceLink.setGravity(Gravity.CENTER_VERTICAL);
        serviceLink.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        serviceLink.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(5), AndroidUtilities.dp(10), AndroidUtilities.dp(5));
        // Customer service is opened through the application instance, with this activity as
        // context.
        serviceLink.setOnClickListener(view -> ApplicationLoader.applicationLoaderInstance.openCustomerService(this));

        ImageView serviceIcon = new ImageView(this);
        serviceIcon.setImageResource(R.drawable.ic_gat_invite);
        serviceIcon.setColorFilter(0x99FFFFFF);
        serviceIcon.setScaleType(ImageView.ScaleType.CENTER);
        serviceLink.addView(serviceIcon, LayoutHelper.createLinear(14, 14, Gravity.CENTER_VERTICAL, 0, 0, 2, 0));

        TextView serviceText = new TextView(this);
        serviceText.setText(StringDecoder.decodeString("").intern());
        serviceText.setTextColor(0xCCFFFFFF);
        GatPsdText.setFixedTextSize(serviceText, 12);
        serviceLink.addView(serviceText, LayoutHelper.createLinear(-2, -2));
        linkRow.addView(serviceLink, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL));
    }

    private void buildFooter(LinearLayout parent) {
        LinearLayout footerLayout = new LinearLayout(this);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(footerLayout, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 28, 0, 12));

        TextView versionText = new TextView(this);
        versionText.setText(StringDecoder.decodeString("").intern());
        versionText.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(versionText, 14);
        versionText.setGravity(Gravity.CENTER);
        footerLayout.addView(versionText, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        TextView thanksText = new TextView(this);
        thanksText.setText(StringDecoder.decodeString("").intern());
        thanksText.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(thanksText, 17);
        thanksText.setTypeface(Typeface.DEFAULT_BOLD);
        thanksText.setGravity(Gravity.CENTER);
        footerLayout.addView(thanksText, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL));
    }

    private void buildModalOverlay(FrameLayout parent) {
        modalOverlay = new FrameLayout(this);
        // Starts hidden; showModal makes it visible and hideModal sets it back to GONE once its
        // fade ends. As the last child of the root it covers the whole form.
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        parent.addView(modalOverlay, new FrameLayout.LayoutParams(-1, -1));

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Color.WHITE));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        // The side margins are set after addView by casting the attached layout params, giving 40
        // dp on each side of the centred panel.
        modalOverlay.addView(modalPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(StringDecoder.decodeString("").intern());
        modalTitle.setTextColor(0xFF333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xFF666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1.0f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(StringDecoder.decodeString("").intern());
        modalConfirmButton.setTextColor(Color.WHITE);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFF2B3DDF));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        // The confirm button only dismisses; showModal takes no action to run on confirm.
        modalConfirmButton.setOnClickListener(view -> hideModal());
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(-1, 44, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Prefills the phone field from an extra under a decoded key, removing every occurrence of a
     * decoded prefix and trimming the rest. Missing extras, a missing key or an empty value leave
     * the field untouched.
     */
    private void handleIntentParams() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        String key = StringDecoder.decodeString("").intern();
        if (extras.containsKey(key)) {
            String phoneNumber = extras.getString(key, "");
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneInput.setText(phoneNumber.replace(StringDecoder.decodeString("").intern(), "").trim());
            }
        }
    }

    /**
     * Requests a verification code. Returns while a request is running or the countdown is above
     * zero; the trimmed number must match a decoded pattern, otherwise a modal is shown and
     * nothing is sent.
     */
    private void requestCode() {
        if (requestingCode || countdownSeconds > 0) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!phone.matches(StringDecoder.decodeString("").intern())) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        // The button is disabled and relabelled until the callback runs, whatever the outcome; on
        // success startCountdown disables it again.
        requestingCode = true;
        getCodeButton.setEnabled(false);
        getCodeButton.setText(StringDecoder.decodeString("").intern());
        // The helper gets the number with a decoded prefix and a second decoded argument; its
        // callback reports success and the countdown length in seconds.
        authSecurity.requestCode(StringDecoder.decodeString("").intern() + phone, StringDecoder.decodeString("").intern(), (ok, seconds) -> {
            requestingCode = false;
            getCodeButton.setEnabled(true);
            getCodeButton.setText(StringDecoder.decodeString("").intern());
            // The result is applied only if the request succeeded and the field still holds the
            // same number; if the number was edited meanwhile, the flow id and countdown are not
            // taken, so they cannot be paired with a different phone.
            if (ok && phone.equals(phoneInput.getText().toString().trim())) {
                // Storing the flow id is what lets the code watcher auto-submit.
                phoneCodeHash = authSecurity.flowId();
                codeInput.setText("");
                startCountdown(seconds);
                codeInput.requestFocus();
                AndroidUtilities.showKeyboard(codeInput);
            }
        });
    }

    /**
     * Starts the resend countdown. Math.max(1, seconds) keeps at least one tick, so 0 or a
     * negative value still blocks for a second. With 60, the label shows 60 at once, each tick
     * 1000 ms later decrements and reposts, and the sixtieth tick reaches 0 and restores the
     * enabled blue-bordered style.
     */
    private void startCountdown(int seconds) {
        countdownSeconds = Math.max(1, seconds);
        getCodeButton.setEnabled(false);
        getCodeButton.setTextColor(0xFF999999);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(AndroidUtilities.dp(1), 0xFFCCCCCC);
        background.setCornerRadius(AndroidUtilities.dp(15));
        getCodeButton.setBackground(background);
        updateCountdownText();
        // The runnable is stored before its first post so each tick can repost the same instance
        // and onDestroy can cancel whichever tick is pending.
        AndroidUtilities.runOnUIThread(countdownRunnable = () -> {
            countdownSeconds--;
            if (countdownSeconds <= 0) {
                getCodeButton.setEnabled(true);
                getCodeButton.setText(StringDecoder.decodeString("").intern());
                GradientDrawable activeBackground = new GradientDrawable();
                activeBackground.setColor(Color.WHITE);
                activeBackground.setStroke(AndroidUtilities.dp(1), 0xFF2B3DDF);
                activeBackground.setCornerRadius(AndroidUtilities.dp(15));
                getCodeButton.setBackground(activeBackground);
                getCodeButton.setTextColor(0xFF2B3DDF);
            } else {
                updateCountdownText();
                AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
            }
        }, 1000);
    }

    private void updateCountdownText() {
        // The label is the remaining second count followed by a decoded suffix.
        getCodeButton.setText(countdownSeconds + StringDecoder.decodeString("").intern());
    }

    /**
     * Validates input, then hands phone and code to the helper. Checks run in order: empty phone,
     * phone pattern, agreement checkbox; the first failure shows its modal and stops. The code is
     * not checked here and is passed as trimmed.
     */
    private void onNextPressed() {
        if (isSubmitting) {
            return;
        }
        String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
        String code = codeInput.getText() != null ? codeInput.getText().toString().trim() : "";
        if (phone.isEmpty()) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        if (!phone.matches(StringDecoder.decodeString("").intern())) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        if (!agreementCheckBox.isChecked()) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        // The flag is set before the asynchronous call so a second tap or a pending auto-submit
        // returns early.
        isSubmitting = true;
        loginButton.setEnabled(false);
        authSecurity.authorize(StringDecoder.decodeString("").intern() + phone, StringDecoder.decodeString("").intern(), code, (codeHashPart, verifiedCode, codeHashSuffix) -> {
            // The flag must be cleared before calling submitCodeLogin, which returns at once while
            // isSubmitting is true and then sets it again for the network request.
            isSubmitting = false;
            loginButton.setEnabled(true);
            // A null first hash part means authorization gave nothing to sign in with, and a
            // changed phone field means the result belongs to an old number; in both cases nothing
            // is sent.
            if (codeHashPart == null || !phone.equals(phoneInput.getText().toString().trim())) {
                return;
            }
            // The sign-in uses the code returned by the helper, not the field text, together with
            // both hash parts.
            submitCodeLogin(StringDecoder.decodeString("").intern() + phone, verifiedCode, codeHashPart, codeHashSuffix);
        });
    }

    /**
     * Sends auth.signIn for the selected account. The hash is built by GatGoogleLogin.hash from
     * two parts, so a retry after the Google step reuses the first part with a new second part.
     * Returns early while submitting or when the activity is finishing or destroyed.
     */
    private void submitCodeLogin(String fullPhone, String code, String phoneCodeHashPart1, String phoneCodeHashPart2) {
        if (isSubmitting || isFinishing() || isDestroyed()) {
            return;
        }
        isSubmitting = true;
        loginButton.setEnabled(false);
        // The button stays disabled with a decoded label until the response handler restores it.
        loginButton.setText(StringDecoder.decodeString("").intern());
        TLRPC.TL_auth_signIn request = new TLRPC.TL_auth_signIn();
        request.phone_number = fullPhone;
        request.phone_code_hash = GatGoogleLogin.hash(phoneCodeHashPart1, phoneCodeHashPart2);
        request.phone_code = code;
        // Bit 0 of flags marks phone_code as present in the serialized request.
        request.flags |= 1;
        int account = UserConfig.selectedAccount;
        // The one-element array lets the callback compare against the token returned by
        // sendRequest, which does not exist yet when the lambda is created.
        final int[] requestToken = new int[1];
        loginRequestToken = requestToken[0] = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Late responses are dropped after finish or destruction, or when loginRequestToken
            // has changed, for example after onDestroy reset it.
            if (isFinishing() || isDestroyed() || loginRequestToken != requestToken[0]) {
                return;
            }
            // Clearing the token first means onDestroy will not try to cancel a request that has
            // already answered.
            loginRequestToken = 0;
            isSubmitting = false;
            loginButton.setEnabled(true);
            loginButton.setText(StringDecoder.decodeString("").intern());
            // This title and message are shared by one error branch and the SignUpRequired
            // response below.
            String signupMessage = StringDecoder.decodeString("").intern();
            String signupTitle = StringDecoder.decodeString("").intern();
            if (error != null) {
                String text = error.text != null ? error.text : "";
                // When GatGoogleLogin reports the error needs its extra step, its dialog is kept
                // for onDestroy to dismiss. The secret it returns becomes the second hash part of
                // a repeat submit, sent only if the selected account is still the one this request
                // used.
                if (GatGoogleLogin.required(text)) {
                    googleLoginDialog = GatGoogleLogin.show(this, text, secret -> {
                        if (UserConfig.selectedAccount == account) {
                            submitCodeLogin(fullPhone, code, phoneCodeHashPart1, secret);
                        }
                    });
                } else if (authSecurity.showError(text)) {
                    // the security helper has already shown the error
                } else {
                    // Branches are tested in order and the first match wins, so a text matching
                    // several decoded markers gets the earliest message: one exact match, then
                    // substring tests, then a prefix test.
                    String errorTitle = StringDecoder.decodeString("").intern();
                    if (text.equals(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                    } else if (text.contains(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                        // This branch empties the code field and refocuses it for another attempt,
                        // keeping the current flow id and countdown.
                        codeInput.setText("");
                        codeInput.requestFocus();
                    } else if (text.contains(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                        // This branch forces a new code: clearing the flow id turns off
                        // auto-submit, and zeroing countdownSeconds lets requestCode accept the
                        // next tap; the button is then relabelled and enabled.
                        phoneCodeHash = "";
                        codeInput.setText("");
                        countdownSeconds = 0;
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(StringDecoder.decodeString("").intern());
                    } else if (text.contains(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                    } else if (text.contains(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                    } else if (text.contains(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                    } else if (text.contains(StringDecoder.decodeString("").intern())) {
                        showModal(signupTitle, signupMessage);
                    } else if (text.startsWith(StringDecoder.decodeString("").intern())) {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                    } else if (!text.contains(StringDecoder.decodeString("").intern())
                            && !text.contains(StringDecoder.decodeString("").intern())) {
                        // Only texts containing neither of the two decoded markers are shown,
                        // through GatUserMessage.forDisplay with a decoded fallback; texts
                        // containing either get the fixed message below.
                        showModal(errorTitle, GatUserMessage.forDisplay(text, StringDecoder.decodeString("").intern()));
                    } else {
                        showModal(errorTitle, StringDecoder.decodeString("").intern());
                    }
                }
            } else if (response instanceof TLRPC.TL_auth_authorization) {
                // Success hands the authorization on; a response of any other type than these two
                // leaves the screen as it is, with the button already re-enabled.
                onAuthSuccess((TLRPC.TL_auth_authorization) response);
            } else if (response instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
                showModal(signupTitle, signupMessage);
            }
        }), ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Switches the selected account to the signed-in user. MessagesController is cleaned before
     * the user id is set and again after the config is cleared; the user is then saved to the
     * config and, after storage cleanup, written to storage and the controller cache before
     * contacts, promo info, DC settings, app config and a sticker set are loaded.
     */
    private void onAuthSuccess(TLRPC.TL_auth_authorization authorization) {
        int account = UserConfig.selectedAccount;
        MessagesController.getInstance(account).cleanup();
        ConnectionsManager.getInstance(account).setUserId(authorization.user.id);
        UserConfig.getInstance(account).clearConfig();
        MessagesController.getInstance(account).cleanup();
        UserConfig.getInstance(account).setCurrentUser(authorization.user);
        UserConfig.getInstance(account).saveConfig(true);
        MessagesStorage.getInstance(account).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(authorization.user);
        MessagesStorage.getInstance(account).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(account).putUser(authorization.user, false);
        ContactsController.getInstance(account).checkAppAccount();
        MessagesController.getInstance(account).checkPromoInfo(true);
        ConnectionsManager.getInstance(account).updateDcSettings();
        MessagesController.getInstance(account).loadAppConfig();
        MediaDataController.getInstance(account).loadStickersByEmojiOrName(StringDecoder.decodeString("").intern(), false, true);
        // When a future auth token came back, a method found by reflection receives the whole
        // authorization; any exception, including a missing class or method, is swallowed so login
        // still completes.
        if (authorization.future_auth_token != null) {
            try {
                Class.forName(StringDecoder.decodeString("").intern()).getMethod(StringDecoder.decodeString("").intern(), TLRPC.TL_auth_authorization.class).invoke(null, authorization);
            } catch (Exception ignored) {
            }
        }
        // LaunchActivity is started with a decoded action and combined intent flags, then this
        // screen reports RESULT_OK and finishes.
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.setAction(StringDecoder.decodeString("").intern());
        intent.addFlags(335577088);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Both views are animated back to full alpha and scale because hideModal leaves them
     * transparent and at 95% scale; calling it while already shown only replaces the text.
     */
    private void showModal(String title, String content) {
        modalTitle.setText(title);
        modalContent.setText(content);
        modalOverlay.setVisibility(View.VISIBLE);
        modalOverlay.animate().alpha(1.0f).setDuration(200).start();
        modalPanel.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200).start();
    }

    private void hideModal() {
        // Visibility becomes GONE only in the end action, after the 200 ms fade, so the fade stays
        // visible.
        modalOverlay.animate().alpha(0.0f).setDuration(200).withEndAction(() -> modalOverlay.setVisibility(View.GONE)).start();
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0.0f).setDuration(200).start();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open modal first; only with no modal showing does it leave the screen.
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account is remembered so onPause pauses this same connection.
        resumedConnectionAccount = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
    }

    @Override
    protected void onPause() {
        // Only pauses when onResume recorded an account, then resets the marker to -1.
        if (resumedConnectionAccount >= 0) {
            ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed first; then the pending sign-in is cancelled and its token zeroed,
        // the Google dialog dismissed and both delayed runnables removed, so none of them reach
        // this screen after destruction.
        authSecurity.close();
        super.onDestroy();
        if (loginRequestToken != 0) {
            // Cancellation uses the account selected at this moment.
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(loginRequestToken, false);
            loginRequestToken = 0;
        }
        if (googleLoginDialog != null) {
            googleLoginDialog.dismiss();
            googleLoginDialog = null;
        }
        if (countdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(countdownRunnable);
            countdownRunnable = null;
        }
        if (autoSubmitRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(autoSubmitRunnable);
            autoSubmitRunnable = null;
        }
    }
}
