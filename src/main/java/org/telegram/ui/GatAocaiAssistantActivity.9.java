package org.telegram.ui;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.UUID;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private FrameLayout root;
    private String clearOperationId = "";
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1f;
    private float heightScaleFactor = 1f;
    private final long selectionUserId;

    private long appliedAppearanceRevision;
    private int initialModeForQa = 0;
    private boolean qaPreview;

    private int currentMode = 0;

    private ImageView gatLockButton;

    private String configuredAssistantKey;
    private String searchQuery, downloadUrl, currentPanelFilter;
    private boolean historySelected;
    private boolean destroyed;
    private GatAssistantConversation conversation;

    private int resultRequestGeneration;
    private boolean resultsLoading;
    private String resultsError;
    private JSONArray currentResultItems;
    private String latestSessionMessage;

    private long retentionSeconds;
    private boolean retentionLoading;
    private boolean retentionSaving;
    private boolean retentionMenuOpen;
    private int retentionRequestGeneration;
    private boolean formulaSelectorExpanded;

    private void saveAssistantRetention(long seconds) {
        if (!assistantRequestCurrent() || retentionSaving || retentionLoading) {
            return;
        }
        int requestGeneration = ++retentionRequestGeneration;
        retentionSaving = true;
        protocolRepository.saveAssistantRetention(configuredAssistantKey, seconds, (success, errorMessage, responseJson) -> {
            // Ignore responses that belong to a superseded request.
            if (!assistantRequestCurrent() || requestGeneration != retentionRequestGeneration) {
                return;
            }
            retentionSaving = false;
            if (!success
                    || responseJson == null
                    || !configuredAssistantKey.equals(responseJson.optString(StringDecoder._se_v1("").intern()))
                    || responseJson.optLong("", -1L) != seconds) {
                showModal("", TextUtils.isEmpty(errorMessage)
                        ? "" : GatUserMessage.forDisplay(errorMessage, ""));
                return;
            }
            retentionSeconds = seconds;
            retentionMenuOpen = false;
            if (conversation != null) {
                conversation.reload();
            }
            if (root != null) {
                rebuild(root.getContext());
            }
        });
    }

    private void showCustomRetentionInput(int unitMultiplierSeconds, String unitLabel) {
        if (getParentActivity() == null || !assistantRequestCurrent()) {
            return;
        }
        EditText input = new EditText(getParentActivity());
        input.setTag(StringDecoder._se_v1("").intern());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint(StringDecoder._se_v1("").intern() + unitLabel + StringDecoder._se_v1("").intern());
        input.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), AndroidUtilities.dp(8));
        long currentValue = retentionSeconds;
        if (currentValue > 0 && currentValue % unitMultiplierSeconds == 0) {
            input.setText(String.valueOf(currentValue / unitMultiplierSeconds));
        }
        AlertDialog inputDialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder._se_v1("").intern() + unitLabel + StringDecoder._se_v1("").intern())
                .setView(input)
                .setPositiveButton(StringDecoder._se_v1("").intern(), null)
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .create();
        showDialog(inputDialog);
        inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            long value = 0L;
            try {
                value = Long.parseLong(input.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            // Keep the stored retention within the int range.
            long maxValue = Integer.MAX_VALUE / unitMultiplierSeconds;
            if (value <= 0 || value > maxValue) {
                input.setError(StringDecoder._se_v1("").intern() + maxValue + StringDecoder._se_v1("").intern());
                return;
            }
            inputDialog.dismiss();
            saveAssistantRetention(value * unitMultiplierSeconds);
        });
    }

    private void showCustomRetentionUnit() {
        if (getParentActivity() == null || !assistantRequestCurrent()) {
            return;
        }
        AlertDialog unitDialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        (dialog, which) -> showCustomRetentionInput(which == 0 ? 86400 : 3600,
                                which == 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()))
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .create();
        showDialog(unitDialog);
    }

    private void showModal(String title, String msg) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getParentActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(StringDecoder._se_v1("").intern(), null);
        b.show();
    }

    private void submitAocaiFilter(String filter) {
        boolean managedVariant = isManagedVariant();
        String clearFilter = StringDecoder._se_v1("").intern();
        if ((!managedVariant && !(isYataiVariant() && clearFilter.equals(filter))) || !assistantRequestCurrent()) {
            return;
        }
        if (conversation != null && StringDecoder._se_v1("").intern().equals(filter)) {
            currentMode = 6;
            conversation.toggleAuto(configuredAssistantKey);
            rebuild(root.getContext());
            return;
        }
        if (conversation != null && (StringDecoder._se_v1("").intern().equals(filter)
                || StringDecoder._se_v1("").intern().equals(filter)
                || StringDecoder._se_v1("").intern().equals(filter))) {
            currentMode = 2;
            conversation.send(filter, configuredAssistantKey, "");
            rebuild(root.getContext());
            return;
        }
        String requestedFilter = TextUtils.isEmpty(filter) ? currentPanelFilter : filter;
        currentPanelFilter = requestedFilter;
        int requestGeneration = ++resultRequestGeneration;
        // A clear request reuses its operation id until the server confirms it.
        if (clearFilter.equals(requestedFilter) && TextUtils.isEmpty(clearOperationId)) {
            clearOperationId = UUID.randomUUID().toString();
        }
        String operationId = clearFilter.equals(requestedFilter) ? clearOperationId : "";
        resultsLoading = true;
        resultsError = "";
        protocolRepository.submitManagedAssistantFilter(configuredAssistantKey, requestedFilter, currentMode, searchQuery, operationId, (success, errorMessage, responseJson) -> {
            if (destroyed || qaPreview || selectionUserId <= 0 || !UserConfig.getInstance(currentAccount).isClientActivated()
                    || selectionUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            boolean accepted = !operationId.isEmpty() && success && responseJson != null
                    && Boolean.TRUE.equals(responseJson.opt(StringDecoder._se_v1("").intern()))
                    && configuredAssistantKey.equals(responseJson.optString(StringDecoder._se_v1("").intern()))
                    && operationId.equals(responseJson.optString(StringDecoder._se_v1("").intern()));
            if (accepted && operationId.equals(clearOperationId)) {
                clearOperationId = "";
            }
            if (!assistantRequestCurrent() || requestGeneration != resultRequestGeneration) {
                return;
            }
            boolean clearRequested = StringDecoder._se_v1("").intern().equals(requestedFilter);
            String errorTitle = StringDecoder._se_v1("").intern();
            if (clearRequested && !accepted) {
                resultsLoading = false;
                showModal(errorTitle, TextUtils.isEmpty(errorMessage) || success
                        ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern()));
                return;
            }
            if (clearRequested && isYataiVariant()) {
                currentResultItems = new JSONArray();
                latestSessionMessage = "";
            }
            resultsLoading = false;
            if (success && responseJson != null) {
                applyAocaiResults(responseJson);
                if (StringDecoder._se_v1("").intern().equals(requestedFilter)) {
                    openDownloadUrl(optText(responseJson, StringDecoder._se_v1("").intern(), downloadUrl));
                }
                if (root != null) {
                    rebuild(root.getContext());
                }
            } else if (!TextUtils.isEmpty(errorMessage)) {
                showModal(errorTitle, GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern()));
            }
        });
    }

    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float height = (AndroidUtilities.displaySize.y + AndroidUtilities.navigationBarHeight) / AndroidUtilities.density;
        if (height <= 0f) height = 812f;

        if (width <= 0f) width = 375f;

        scaleFactor = width / 375f;

        heightScaleFactor = height / 812f;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    public GatAocaiAssistantActivity setAssistantVariant(String assistantKey) {
        String variantKey = StringDecoder._se_v1("").intern();
        if (!variantKey.equals(assistantKey)) {
            variantKey = StringDecoder._se_v1("").intern();
            if (!variantKey.equals(assistantKey)) {
                variantKey = StringDecoder._se_v1("").intern();
            }
        }
        configuredAssistantKey = variantKey;
        applyConfiguredBranding();
        return this;
    }

    public GatAocaiAssistantActivity setInitialStateForQa(int mode) {
        qaPreview = true;
        initialModeForQa = mode;
        currentMode = normalizeMode(mode);
        if (root != null) {
            rebuild(root.getContext());
        }
        return this;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        currentMode = qaPreview ? normalizeMode(initialModeForQa) : 6;

        root = new FrameLayout(context);
        root.setBackgroundColor(0xfff0f0f0);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        if (!qaPreview) {
            conversation = new GatAssistantConversation(context, protocolRepository, configuredAssistantKey, configuredAssistantName());
            conversation.setHostFragment(this);
            conversation.setSelectionStarted(() -> {
                if (historySelected && root != null) {
                    historySelected = false;
                    rebuild(root.getContext());
                }
            });
            if (isYataiVariant()) {
                conversation.setGameFilter(StringDecoder._se_v1("").intern());
            }
            conversation.setGalleryStateListener(() -> {
                if (!destroyed && root != null) {
                    rebuild(root.getContext());
                }
            });
            if (isYataiVariant()) {
                conversation.setAutoStateChanged(() -> {
                    if (!destroyed && root != null) {
                        rebuild(root.getContext());
                    }
                });
            }
        }

        rebuild(context);
        loadAssistantProtocol(context);
        if (isManagedVariant() || isYataiVariant()) {
            loadAocaiProtocol(context);
            loadAocaiFormulaProtocol(context);
        }
        if (!qaPreview) {
            loadAssistantRetention(false);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onBackPressed(boolean fromGesture) {
        if (conversation != null && conversation.hasMediaOverlay()) {
            if (fromGesture) {
                conversation.dismissMediaOverlay();
            }
            return false;
        }
        if (conversation != null && conversation.isSelectingMessages()) {
            if (fromGesture) {
                conversation.cancelMessageSelection();
            }
            return false;
        }
        if (historySelected) {
            if (fromGesture && root != null) {
                historySelected = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (retentionMenuOpen) {
            if (fromGesture && root != null) {
                retentionMenuOpen = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (formulaSelectorExpanded) {
            if (fromGesture && root != null) {
                formulaSelectorExpanded = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (isMenuOverlayMode()) {
            if (fromGesture && root != null) dismissMenuOverlay(root.getContext());
            return false;
        }
        if (conversation != null && conversation.isGalleryVisible()) {
            if (fromGesture) {
                conversation.closeGallery();
            }
            return false;
        }
        return super.onBackPressed(fromGesture);
    }

    float getAssistantConversationTopSourcePx() {
        return isYataiVariant() ? 446f : 459f;
    }

    float getAssistantConversationBottomSourcePx() {
        return isYataiVariant() ? 2207f : 2214f;
    }

    @Override
    public void onBecomeFullyHidden() {
        if (isMenuOverlayMode() && root != null) dismissMenuOverlay(root.getContext());
        super.onBecomeFullyHidden();
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        retentionRequestGeneration++;
        if (conversation != null) {
            conversation.destroy();
        }
        resultRequestGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        if (conversation != null) {
            conversation.setResumed(false);
        }
        if (retentionMenuOpen && root != null) {
            retentionMenuOpen = false;
            rebuild(root.getContext());
        }
        if (isMenuOverlayMode() && root != null) dismissMenuOverlay(root.getContext());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (conversation != null) {
            conversation.setResumed(true);
        }
        if (!qaPreview && root != null && appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount)) {
            rebuild(root.getContext());
        }
        if (!qaPreview && root != null) {
            loadAssistantRetention(false);
        }
        GatLockPasswordController.updateFloatingLockButton(gatLockButton);
    }

}
