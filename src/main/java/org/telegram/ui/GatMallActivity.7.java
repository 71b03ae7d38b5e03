package org.telegram.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private static class MallRecord {
        final String recordId;
        final String title;
        final String time;
        final String value;

        MallRecord(String title, String time, String value) {
            this("", title, time, value);
        }

        MallRecord(String recordId, String title, String time, String value) {
            this.recordId=recordId;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }




    private FrameLayout content;

    private ScrollView recordViewport;

    private boolean embeddedMode;
    private boolean qaPreview;
    private boolean showFlowPanel;
    private boolean showSignDialog;
    private boolean showCheckoutPanel;
    private int recordMode = 0;





    private final GatPointsActivity.HistoryCursor orderPages = new GatPointsActivity.HistoryCursor(StringDecoder._se_v1("").intern());

    private final GatPointsActivity.HistoryCursor pointPages = new GatPointsActivity.HistoryCursor(StringDecoder._se_v1("").intern());





    private boolean ordersFailed;

    private boolean pointRecordsFailed;


    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();

    private final ArrayList<MallRecord> pointRecords = new ArrayList<>();





    private boolean creatingOrder;

    private boolean commerceDestroyed;
    private static class MallOrder {
        final String orderId;
        final String title;
        final String time;
        final int points;
        final String pointsText;

        MallOrder(String orderId,String title,String time,int points,String pointsText) {
            this.orderId=orderId;
            this.title=title;
            this.time=time;
            this.points=points;
            this.pointsText=pointsText;
        }

        String pointsDisplay() {
            return !TextUtils.isEmpty(pointsText) ? pointsText : (points>0 ? StringDecoder._se_v1("").intern()+points : "");
        }
    }

    private void openMallOrderDetail(MallOrder order) {
        String title = StringDecoder._se_v1("").intern();
        if (order == null || TextUtils.isEmpty(order.orderId) || TextUtils.isEmpty(order.orderId.trim())) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        if (qaPreview && order.orderId.startsWith(StringDecoder._se_v1("").intern())) {
            showModal(title,
                    StringDecoder._se_v1("").intern());
            return;
        }
        presentFragment(new GatOrderDetailActivity(0, order.orderId.trim()));
    }

    private MallOrder orderFromJson(JSONObject item, MallOrder fallback) {
        if (item == null) {
            return fallback;
        }
        String orderId=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.orderId:"");
        orderId=item.optString(StringDecoder._se_v1("").intern(),orderId);
        orderId=item.optString(StringDecoder._se_v1("").intern(),orderId);
        String title=item.optString(StringDecoder._se_v1("").intern(),"");
        if (TextUtils.isEmpty(title)) {
            title = labelForOrderStatus(item.optString(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern()));
        }
        int points=item.optInt(StringDecoder._se_v1("").intern(),fallback!=null?fallback.points:0);
        String pointsText=item.optString(StringDecoder._se_v1("").intern(),
                item.optString(StringDecoder._se_v1("").intern(),""));
        if (TextUtils.isEmpty(pointsText)) {
            pointsText = points>0 ? StringDecoder._se_v1("").intern()+points : "";
        }
        String time=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.time:"");
        time=item.optString(StringDecoder._se_v1("").intern(),time);
        return new MallOrder(orderId, title, time, points, pointsText);
    }

    private List<MallOrder> ordersForDisplay() {
        if (!mallOrders.isEmpty() || !qaPreview) {
            return mallOrders;
        }
        ArrayList<MallOrder> result = new ArrayList<>();
        result.add(new MallOrder(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), 1000,
                StringDecoder._se_v1("").intern()));
        result.add(new MallOrder(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), 1000,
                StringDecoder._se_v1("").intern()));
        return result;
    }
    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private TextView pillText(Context context, String value, int size, int color, int fill) {
        TextView result = text(context, value, size, color, true);
        result.setGravity(Gravity.CENTER);
        result.setSingleLine();
        result.setBackground(labelBackground(fill, px(4), 0xFF777777));
        return result;
    }
    private List<MallRecord> pointsForDisplay() {
        if (!pointRecords.isEmpty() || !qaPreview) {
            return pointRecords;
        }
        ArrayList<MallRecord> result = new ArrayList<>();
        result.add(new MallRecord(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        // The second and third sample records share the same time
        String sharedTime = StringDecoder._se_v1("").intern();
        result.add(new MallRecord(StringDecoder._se_v1("").intern(),
                sharedTime, StringDecoder._se_v1("").intern()));
        result.add(new MallRecord(StringDecoder._se_v1("").intern(),
                sharedTime, StringDecoder._se_v1("").intern()));
        return result;
    }
    private TextView pointsNumber(Context context, String value, int size, int color) {
        TextView result = new TextView(context) {
            private final Paint measurePaint = new Paint();

            // Squeezes the text horizontally so the whole number fits the available width
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                float available = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
                float natural = Math.max(1f, measurePaint.measureText(getText().toString()));
                float fit = Math.min(1f, available / natural);
                if (Math.abs(getTextScaleX() - fit) > 0.0001f) {
                    setTextScaleX(fit);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        result.setText(value);
        result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        result.setTextColor(color);
        result.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        result.setGravity(Gravity.CENTER);
        result.setIncludeFontPadding(false);
        result.setSingleLine(true);
        result.setPadding(px(2), 0, px(2), 0);
        return result;
    }

    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }







    private MallRecord recordFromJson(JSONObject item, MallRecord fallback) {
        if (item == null) {
            return fallback;
        }
        String title=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.title:"");
        if (TextUtils.isEmpty(title)) {
            title = StringDecoder._se_v1("").intern();
        }
        String value=item.optString(StringDecoder._se_v1("").intern(),
                item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.value:""));
        String recordId=item.optString(StringDecoder._se_v1("").intern(),
                item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.recordId:""));
        String time=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.time:"");
        return new MallRecord(recordId, title, time,value);
    }
    private void recoverCheckoutIntent(Context context) {
        if (creatingOrder || commerceDestroyed) {
            return;
        }
        try {
            JSONObject intent = GatCommerceIntent.load(currentAccount, getUserConfig().getClientUserId(),
                    StringDecoder._se_v1("").intern());
            if (intent != null) {
                submitCheckoutIntent(context, intent);
            }
        } catch (Exception ignored) {
            showModal("", StringDecoder._se_v1("").intern());
        }
    }

    private void render(Context context) {
        recordViewport = null;
        content.removeAllViews();
        if (!embeddedMode) {
            buildTopBar(context);
        }

        int backgroundCount = content.getChildCount();
        buildHero(context);
        buildSignPanel(context);
        buildMallList(context);

        if (recordMode != 0) {
            buildDismissLayer(context, 7, 394, 361, recordMode==1?190:127);
            buildRecordPanel(context);
        }
        if (showFlowPanel) {
            buildDismissLayer(context, 95, 353, 270, 145);
            buildFlowPanel(context);
        }
        if (showSignDialog) {
            buildSignDialog(context);
        }
        if (showCheckoutPanel) {
            buildCheckoutPanel(context);
        }

        // In embedded mode everything added after the top bar is shifted up
        int embeddedOffset = 0;
        if (embeddedMode) {
            embeddedOffset = -px(93);
        }
        for (int index = backgroundCount; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (childParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.topMargin += embeddedOffset;
            } else {
                child.setTranslationY(embeddedOffset);
            }
        }
        int minimumHeight = px(embeddedMode ? 727 : 820);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            int contentHeight=childParams.topMargin + childParams.height + Math.round(child.getTranslationY()) + px(16);
            minimumHeight=Math.max(minimumHeight,contentHeight);
        }
        if (content.getLayoutParams().height!=minimumHeight) {
            content.getLayoutParams().height=minimumHeight;
            content.requestLayout();
        }
    }


    private void requestOrderPage(Context context) {
        if (qaPreview) {
            return;
        }
        final GatPointsActivity.HistoryCursor.Page page = orderPages.begin();
        if (page == null) {
            return;
        }
        JSONObject addressBody = new JSONObject();
        try {
            addressBody.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            addressBody.put(StringDecoder._se_v1("").intern(), page.offset);
            addressBody.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception error) {
            orderPages.finish(page, false, null);
            ordersFailed = true;
            render(context);
            return;
        }
        ordersFailed = false;
        render(context);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), addressBody, (allowed, message, mine) -> {
            if (!orderPages.current(page)) {
                return;
            }
            JSONArray items = mine == null ? null : mine.optJSONArray(StringDecoder._se_v1("").intern());
            String nextOffset = StringDecoder._se_v1("").intern();
            boolean acceptedPage = allowed && items != null && mine.opt(nextOffset) instanceof String;
            if (orderPages.finish(page, acceptedPage, acceptedPage ? mine.optString(nextOffset) : null)) {
                applyMallOrders(items, page.offset.isEmpty());
            } else {
                ordersFailed=true;
                String error=GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(),error);
            }
            if (content!=null) {
                render(context);
            }
        });
    }

    private void requestPointsPage(Context context) {
        if (qaPreview) {
            return;
        }
        final GatPointsActivity.HistoryCursor.Page page = pointPages.begin();
        if (page == null) {
            return;
        }
        JSONObject pointBody = new JSONObject();
        try {
            pointBody.put(StringDecoder._se_v1("").intern(), page.type);
            pointBody.put(StringDecoder._se_v1("").intern(), page.offset);
            pointBody.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception error) {
            pointPages.finish(page,false, null);
            pointRecordsFailed = true;
            render(context);
            return;
        }
        pointRecordsFailed = false;
        render(context);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), pointBody, (allowed, message, state) -> {
            if (!pointPages.current(page)) {
                return;
            }
            JSONArray items = state == null ? null : state.optJSONArray(StringDecoder._se_v1("").intern());
            String nextOffset = StringDecoder._se_v1("").intern();
            boolean acceptedPage = allowed && items != null
                    && page.type.equals(state.optString(StringDecoder._se_v1("").intern()))
                    && state.opt(nextOffset) instanceof String;
            if (pointPages.finish(page, acceptedPage, acceptedPage ? state.optString(nextOffset) : null)) {
                applyPointsState(state);
                applyPointRecords(items, page.offset.isEmpty());
            } else {
                pointRecordsFailed = true;
                String error=GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(),error);
            }
            if (content!=null) {
                render(context);
            }
        });
    }

}
