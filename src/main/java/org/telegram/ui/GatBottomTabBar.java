/*
 * Builds the bar in code: a 56dp row of six equal items, each a coloured mark above a one-line
 * label, plus a red dot on the exchange item. Clicks go through onTabClick, which asks the
 * delegate first, then either reports a reselect or restyles through selectTab and reports the new
 * tab; selectTab alone only restyles and never calls the delegate. While attached, the dot follows
 * the account's GatExchangeUnread state. Static helpers give the bar's height with a navigation
 * inset so pages can leave room for it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.LayoutHelper;

// The main screen's bottom bar: six tabs (0 chats .. 5 mine), each told apart by its own colour mark.
public class GatBottomTabBar extends FrameLayout {
    /**
     * Loops, both view arrays and TAB_COLORS use this count; TAB_COLORS holds exactly six entries,
     * indexed by tab.
     */
    public static final int TAB_COUNT = 6;
    private static final float BAR_HEIGHT_DP = 56f;
    private static final int TAB_EXCHANGE = 3;
    private static final int[] TAB_COLORS = {
            0xff1677ff, 0xff13a8a8, 0xff8e44ad, 0xfffa8c16, 0xff52c41a, 0xffeb2f96
    };

    public interface Delegate {
        void onTabSelected(int tab);

        void onTabReselected(int tab);

        /**
         * Asked before every click; true makes the click do nothing.
         */
        boolean shouldIgnoreTabClick();
    }

    private final int account;
    private final View[] marks = new View[TAB_COUNT];
    private final TextView[] labels = new TextView[TAB_COUNT];
    private final View exchangeBadge;
    private Delegate delegate;
    private int selectedTab = -1;

    public GatBottomTabBar(Context context) {
        this(context, UserConfig.selectedAccount);
    }

    public GatBottomTabBar(Context context, int account) {
        super(context);
        this.account = account;
        LinearLayout row = new LinearLayout(context);
        addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, BAR_HEIGHT_DP, Gravity.TOP));
        for (int i = 0; i < TAB_COUNT; i++) {
            final int tab = i;
            FrameLayout item = new FrameLayout(context);
            item.setClickable(true);
            item.setOnClickListener(v -> onTabClick(tab));
            View mark = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(TAB_COLORS[i]);
            shape.setCornerRadius(AndroidUtilities.dp(7));
            mark.setBackground(shape);
            item.addView(mark, LayoutHelper.createFrame(26, 26, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 7, 0, 0));
            TextView label = new TextView(context);
            label.setText(tabLabel(i));
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            // The label starts at 37dp, 4dp below the 26dp mark placed at 7dp, and ends at 51dp,
            // inside the 56dp row.
            item.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 14, Gravity.TOP, 0, 37, 0, 0));
            marks[i] = mark;
            labels[i] = label;
            row.addView(item, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
        }
        exchangeBadge = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xffff0000);
        exchangeBadge.setBackground(dot);
        // Hidden at first; the 20dp left margin on the horizontally centred dot moves it 20dp
        // right of the item's centre, beyond the mark's edge at 13dp.
        exchangeBadge.setVisibility(GONE);
        ((FrameLayout) row.getChildAt(TAB_EXCHANGE)).addView(exchangeBadge,
                LayoutHelper.createFrame(8, 8, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 20, 5, 0, 0));
        // Tab 0 starts selected without animation, and the delegate is not told.
        selectTab(0, false);
    }

    public static float getHeightWithNavigationInsetDp(int insetPx) {
        // The pixel inset is turned into dp and added to 56, with a negative inset counted as 0:
        // at density 2.625, an inset of 63px gives 56 + 24 = 80dp.
        return BAR_HEIGHT_DP + Math.max(0, insetPx) / AndroidUtilities.density;
    }

    public static int getHeightWithNavigationInsetPx(int insetPx) {
        // The same height in pixels: at density 3, 168px for the bar plus a 48px inset gives
        // 216px.
        return AndroidUtilities.dp(BAR_HEIGHT_DP) + Math.max(0, insetPx);
    }

    // Space a tab page keeps free at its bottom so that its content ends above the bar.
    public static int getContentBottomReservePx(int insetPx) {
        return getHeightWithNavigationInsetPx(insetPx);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setNavigationBottomInset(int insetPx) {
        // Bottom padding grows the bar below its top-pinned row; a negative inset counts as 0.
        setPadding(0, 0, 0, Math.max(0, insetPx));
    }

    public void selectTab(int tab, boolean animated) {
        if (tab < 0 || tab >= TAB_COUNT) {
            return;
        }
        selectedTab = tab;
        for (int i = 0; i < TAB_COUNT; i++) {
            boolean selected = i == tab;
            // The selected mark gets full alpha and 1.15 scale, the others 0.35 alpha at normal
            // size; animated changes take 150ms.
            float alpha = selected ? 1f : 0.35f;
            float scale = selected ? 1.15f : 1f;
            if (animated) {
                marks[i].animate().alpha(alpha).scaleX(scale).scaleY(scale).setDuration(150).start();
            } else {
                marks[i].setAlpha(alpha);
                marks[i].setScaleX(scale);
                marks[i].setScaleY(scale);
            }
            // The selected label takes its tab's colour and bold type; the rest turn grey with the
            // default typeface.
            labels[i].setTextColor(selected ? TAB_COLORS[i] : 0xff8c8c8c);
            labels[i].setTypeface(selected ? AndroidUtilities.bold() : null);
        }
    }

    private void onTabClick(int tab) {
        // Without a delegate, or when it vetoes, a click neither restyles the bar nor reports
        // anything.
        if (delegate == null || delegate.shouldIgnoreTabClick()) {
            return;
        }
        // A click on the current tab reports a reselect and leaves the styling as it is.
        if (tab == selectedTab) {
            delegate.onTabReselected(tab);
        } else {
            selectTab(tab, true);
            delegate.onTabSelected(tab);
        }
    }

    private void updateExchangeBadge() {
        GatExchangeUnread unread = GatExchangeUnread.forAccount(account);
        // Visible when unread.count is above 0 or hasPaidSellOrder is set.
        exchangeBadge.setVisibility(unread.count > 0 || unread.hasPaidSellOrder ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This bar is passed as the observer here and again to stop observing on detach; the
        // direct update shows the state at attach time without waiting for a change.
        GatExchangeUnread.forAccount(account).observePaidOrders(this, this::updateExchangeBadge);
        updateExchangeBadge();
    }

    @Override
    protected void onDetachedFromWindow() {
        GatExchangeUnread.forAccount(account).stopObservingPaidOrders(this);
        super.onDetachedFromWindow();
    }

    private static String tabLabel(int tab) {
        switch (tab) {
            case 0:
                return StringDecoder.decodeString("").intern();
            case 1:
                return StringDecoder.decodeString("").intern();
            case 2:
                return StringDecoder.decodeString("").intern();
            case 3:
                return StringDecoder.decodeString("").intern();
            case 4:
                return StringDecoder.decodeString("").intern();
            // Tab 5 and any unexpected index share this label.
            default:
                return StringDecoder.decodeString("").intern();
        }
    }
}
