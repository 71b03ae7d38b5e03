package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    private float scaleFactor = 1f;
    private FrameLayout root;
    private ScrollView scrollView;
    private ScrollView productScrollView;
    private FrameLayout content;
    private boolean embeddedMode;
    private boolean qaPreview;
    private int qaMode = 0;
    private boolean showSignDialog;
    private boolean showFlowPanel;
    private boolean showCheckoutPanel;
    private boolean creatingOrder;
    private boolean exchangingFlow;
    private boolean commerceDestroyed;
    private int flowExchangeGeneration;
    private int checkoutGeneration;
    private Runnable checkoutTimeout;
    private Runnable flowExchangeTimeout;
    private int recordMode = 0;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private int selectedMallCategory = 1;
    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();
    private boolean mallOrdersLoaded;
    private boolean pointRecordsLoaded;

    private void submitFlowIntent(Context context, JSONObject intent, boolean pointsIntent) {
        long clientUserId = getUserConfig().getClientUserId();
        // Each exchange gets its own generation; stale callbacks and timeouts are ignored.
        int generation = ++flowExchangeGeneration;
        exchangingFlow = true;
        flowExchangeTimeout = () -> {
            if (generation == flowExchangeGeneration && !commerceDestroyed) {
                flowExchangeGeneration++;
                exchangingFlow = false;
                render(context);
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(flowExchangeTimeout, 25000L);
        GatNativeChat.request(this,
                pointsIntent ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                intent, (success, message, response) -> {
            if (clientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            boolean complete;
            try {
                if (success || response != null && response.optBoolean(StringDecoder._se_v1("").intern())) {
                    complete = GatCommerceIntent.complete(currentAccount, clientUserId,
                            StringDecoder._se_v1("").intern(), intent, response);
                } else {
                    complete = false;
                }
            } catch (Exception e) {
                complete = false;
            }
            if (generation != flowExchangeGeneration || commerceDestroyed) {
                return;
            }
            flowExchangeGeneration++;
            AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
            exchangingFlow = false;
            rewardRules.apply(response);
            if (complete && success) {
                if (!response.optBoolean(StringDecoder._se_v1("").intern())) {
                    applyPointsState(response);
                } else {
                    loadMallHome(context);
                }
                showFlowPanel = false;
                showSignDialog = false;
                recordMode = 2;
                if (content != null) {
                    render(context);
                }
                loadPointsRecords(context);
                presentFragment(new GatOrderDetailActivity(2, response.optString(StringDecoder._se_v1("").intern())));
                return;
            }
            String intentFlagKey = StringDecoder._se_v1("").intern();
            String title = StringDecoder._se_v1("").intern();
            if (pointsIntent && response != null
                    && response.optBoolean(StringDecoder._se_v1("").intern()) && !intent.optBoolean(intentFlagKey)) {
                try {
                    submitFlowIntent(context,
                            GatCommerceIntent.save(currentAccount, clientUserId, StringDecoder._se_v1("").intern(), intent),
                            false);
                } catch (Exception e) {
                    showModal(title, StringDecoder._se_v1("").intern());
                }
                return;
            }
            showModal(title, complete
                    ? GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern())
                    : intent.optBoolean(intentFlagKey)
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern());
            if (content != null) {
                render(context);
            }
        });
    }

    private TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private void updateBottomInset(int bottomInset) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.bottomMargin = GatBottomTabBar.getContentBottomReservePx(bottomInset);
        scrollView.setLayoutParams(params);
    }

    private void updateScaleFactor() {
        float screenDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenDp <= 0) {
            screenDp = 375f;
        }
        scaleFactor = screenDp / 375f;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyQaMode();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xFFEDEDED);
        if (!embeddedMode) {
            addImage(root, context, R.drawable.im_main_top_bg, 375, 93, 0, 0, ImageView.ScaleType.FIT_XY);
        }

        scrollView = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (!showCheckoutPanel && content != null) {
                    content.measure(
                            MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
                    );
                }
            }
        };
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        int height = embeddedMode ? 727 : 820;
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(height), Gravity.TOP));
        render(context);
        if (!embeddedMode) {
            updateBottomInset(AndroidUtilities.navigationBarHeight);
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                updateBottomInset(insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).bottom);
                return insets;
            });
        }
        if (!qaPreview) {
            loadMallHome(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    void showDefaultMallPage() {
        if (qaPreview) {
            return;
        }
        boolean changed = recordMode != 0 || showSignDialog || showFlowPanel;
        boolean categoryChanged = !showCheckoutPanel && selectedMallCategory != 1;
        recordMode = 0;
        showSignDialog = false;
        showFlowPanel = false;
        if (categoryChanged) {
            selectedMallCategory = 1;
        }
        if ((changed || categoryChanged) && content != null) {
            render(content.getContext());
        }
        if (scrollView != null && !showCheckoutPanel) {
            scrollView.scrollTo(0, 0);
        }
        if (productScrollView != null && !showCheckoutPanel) {
            productScrollView.scrollTo(0, 0);
        }
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return true;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    @Override
    public void onParentScrollToTop() {
        if (productScrollView != null) {
            productScrollView.smoothScrollTo(0, 0);
        }
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public void onPause() {
        checkoutGeneration++;
        flowExchangeGeneration++;
        exchangingFlow = false;
        AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
        creatingOrder = false;
        AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        showDefaultMallPage();
        refreshClearedRecords();
        if (!qaPreview && content != null) {
            recoverCheckoutIntent(content.getContext());
            if (!exchangingFlow) {
                try {
                    long clientUserId = getUserConfig().getClientUserId();
                    JSONObject pending = GatCommerceIntent.loadPoints(currentAccount, clientUserId);
                    if (pending != null) {
                        submitFlowIntent(content.getContext(), pending, true);
                    }
                } catch (Exception e) {
                    showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                }
            }
        }
    }

    @Override
    public void onFragmentDestroy() {
        commerceDestroyed = true;
        checkoutGeneration++;
        flowExchangeGeneration++;
        AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
        AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
        super.onFragmentDestroy();
    }

    public GatMallActivity setEmbeddedMode() {
        embeddedMode = true;
        return this;
    }

    public GatMallActivity setInitialModeForQa(int mode) {
        qaPreview = true;
        qaMode = mode;
        return this;
    }


    void refreshPage() {
        if (qaPreview || content == null) {
            return;
        }
        Context context = content.getContext();
        loadMallHome(context);
        mallOrdersLoaded = false;
        pointRecordsLoaded = false;
        if (recordMode == 3) {
            loadMallOrders(context);
        } else if (recordMode == 2) {
            loadPointsRecords(context);
        } else if (recordMode == 1) {
            loadSignCalendar(context);
        }
    }

    void refreshClearedRecords() {
        if (qaPreview || content == null || !recordClearController.consumeRefresh()) {
            return;
        }
        mallOrdersLoaded = false;
        pointRecordsLoaded = false;
        Context context = content.getContext();
        loadMallOrders(context);
        loadPointsRecords(context);
    }

    private void upsertMallOrder(MallOrder order) {
        for (int i = 0; i < mallOrders.size(); i++) {
            if (TextUtils.equals(mallOrders.get(i).orderId, order.orderId)) {
                mallOrders.set(i, order);
                return;
            }
        }
        mallOrders.add(0, order);
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private static class MallOrder {
        final String orderId;
        final String title;
        final String time;
        final int points;
        final String pointsText;

        MallOrder(String orderId, String title, String time, int points, String pointsText) {
            this.orderId = orderId;
            this.title = title;
            this.time = time;
            this.points = points;
            this.pointsText = pointsText;
        }

        String pointsDisplay() {
            if (!TextUtils.isEmpty(pointsText)) {
                return pointsText;
            }
            return points > 0 ? StringDecoder._se_v1("").intern() + points : "";
        }
    }

    private static class MallRecord {
        final String recordId;
        final String title;
        final String time;
        final String value;

        MallRecord(String title, String time, String value) {
            this("", title, time, value);
        }

        MallRecord(String recordId, String title, String time, String value) {
            this.recordId = recordId;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }

    private static class MallGoods {
        final String goodsId;
        final String title;
        final int points;
        final String category;
        final String tag;
        final String imageKey;
        final String imageUrl;
        final int stock;
        final boolean available;

        MallGoods(String goodsId, String title, int points, String category, String tag,
                  String imageKey, String imageUrl, int stock, boolean available) {
            this.goodsId = goodsId;
            this.title = title;
            this.points = points;
            this.category = category;
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder._se_v1("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return StringDecoder._se_v1("").intern() + points;
        }
    }

    private static class ProductSkin {
        final int cardRes;
        final int productRes;
        final int imageLeft;
        final int imageTop;
        final int imageWidth;
        final int imageHeight;

        ProductSkin(int cardRes, int productRes, int imageLeft, int imageTop, int imageWidth, int imageHeight) {
            this.cardRes = cardRes;
            this.productRes = productRes;
            this.imageLeft = imageLeft;
            this.imageTop = imageTop;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

}
