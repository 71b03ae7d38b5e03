package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.List;
import java.util.Locale;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private FrameLayout content;
    private ScrollView productScrollView;
    private EditText checkoutAddressInput;
    private EditText checkoutNameInput;
    private EditText checkoutPhoneInput;
    private long currentFlowCents = 0L;
    private boolean loadingHome;
    private boolean flowLoaded;
    private boolean qaPreview;
    private boolean creatingOrder;
    private boolean savingCheckoutAddress;
    private boolean showFlowPanel;
    private boolean showSignDialog;
    private boolean showCheckoutPanel;
    private boolean mallGoodsLoaded;
    private int recordMode = 0;
    private int currentPoints = 0;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private int checkoutMode = 1;
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";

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

        MallGoods(String goodsId, String title, int points, String category, String tag, String imageKey,
            String imageUrl, int stock, boolean available) {
            this.goodsId = goodsId;
            this.title = title;
            this.points = points;
            this.category = category;
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder.decodeString("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return new StringBuilder(StringDecoder.decodeString("").intern())
                .append(points)
                .toString();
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

    private void buildCheckoutPanel(Context context) {
        View dim = new View(context);
        dim.setBackgroundColor(0);
        dim.setClickable(true);
        addView(content, dim, 375, 820, 0, 0);

        FrameLayout panel = new FrameLayout(context);
        addView(content, panel, 350, 279, 8, 186);
        addImage(panel, context, R.drawable.im_points_address_panel_bg, 350, 279, 0, 0, ImageView.ScaleType.FIT_XY);
        addImage(panel, context, R.drawable.im_points_address_inner_bg, 331, 198, 11, 32, ImageView.ScaleType.FIT_XY);
        if (checkoutMode == 0) {
            ImageView backChip = addImage(panel, context, R.drawable.im_points_address_back_chip, 42, 19, 29, 6, ImageView.ScaleType.FIT_XY);
            backChip.setClickable(true);
            backChip.setOnClickListener(v -> {
                cacheCheckoutInputFields();
                checkoutMode = 1;
                render(context);
            });
            TextView backText = text(context, StringDecoder.decodeString("").intern(), 10, 0xFF000000, true);
            backText.setGravity(Gravity.CENTER);
            backText.setClickable(true);
            backText.setOnClickListener(v -> {
                cacheCheckoutInputFields();
                checkoutMode = 1;
                render(context);
            });
            panel.addView(backText, LayoutHelper.createFrame(s(42), s(19), Gravity.LEFT | Gravity.TOP, s(29), s(6), 0, 0));
        }
        TextView titleText = text(context, checkoutMode == 0 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 10, 0xFF0036B8, true);
        titleText.setGravity(Gravity.CENTER);
        panel.addView(titleText, LayoutHelper.createFrame(s(58), s(14), Gravity.LEFT | Gravity.TOP, s(155), s(10), 0, 0));

        addCheckoutSelectRow(context, panel, 18, 36);
        checkoutAddressInput = addCheckoutInputRow(context, panel, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), checkoutAddress, 21, 88, checkoutMode == 1);
        checkoutNameInput = addCheckoutInputRow(context, panel, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), checkoutReceiverName, 21, 137, checkoutMode == 1);
        checkoutPhoneInput = addCheckoutInputRow(context, panel, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), checkoutReceiverPhone, 21, 187, checkoutMode == 1);

        TextView cancelButton = checkoutButtonText(context, StringDecoder.decodeString("").intern(), 0xFFFFFFFF, 0xFF333333);
        cancelButton.setOnClickListener(v -> {
            showCheckoutPanel = false;
            cacheCheckoutInputFields();
            render(context);
        });
        panel.addView(cancelButton, LayoutHelper.createFrame(s(54), s(30), Gravity.LEFT | Gravity.TOP, s(checkoutMode == 1 ? 64 : 73), s(238), 0, 0));

        TextView saveButton = checkoutButtonText(context, savingCheckoutAddress || creatingOrder ? StringDecoder.decodeString("").intern() : (checkoutMode == 1 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()), 0xFF61B9FF, 0xFFFFFFFF);
        saveButton.setOnClickListener(v -> {
            if (checkoutMode == 1) {
                saveCheckoutAddress(context);
            } else {
                createCheckoutMallOrder(context);
            }
        });
        panel.addView(saveButton, LayoutHelper.createFrame(s(104), s(30), Gravity.LEFT | Gravity.TOP, s(checkoutMode == 1 ? 182 : 187), s(238), 0, 0));
    }

    private void buildDismissLayer(Context context, int x, int y, int width, int height) {
        View.OnClickListener listener = v -> {
            recordMode = 0;
            showFlowPanel = false;
            showSignDialog = false;
            render(context);
        };
        addDismissArea(context, 0, 0, 375, y, listener);
        addDismissArea(context, 0, y + height, 375, 820 - y - height, listener);
        addDismissArea(context, 0, y, x, height, listener);
        addDismissArea(context, x + width, y, 375 - x - width, height, listener);
    }

    private void buildFlowPanel(Context context) {
        addImage(content, context, R.drawable.im_mall_record_pointer, 18, 13, 316, 341, ImageView.ScaleType.FIT_CENTER);
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(content, panel, 270, 145, 95, 353);
        panel.addView(cutImage(context, R.drawable.im_mall_flow_panel_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        String flowText = loadingHome ? StringDecoder.decodeString("").intern() : flowLoaded ? String.format(Locale.US, StringDecoder.decodeString("").intern(),
            currentFlowCents / 100L,
            currentFlowCents % 100L) : StringDecoder.decodeString("").intern();
        TextView currentLabel = text(context, new StringBuilder(StringDecoder.decodeString("").intern()).append(flowText).toString(), 14, 0xFF444444, true);
        currentLabel.setGravity(Gravity.CENTER);
        currentLabel.setBackground(labelBackground(0xFFD9F3FF, px(4), 0xFF86AFC0));
        panel.addView(currentLabel, LayoutHelper.createFrame(s(170), s(31), Gravity.LEFT | Gravity.TOP, s(48), s(14), 0, 0));

        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(12.0F));
        input.setHint(StringDecoder.decodeString("").intern());
        input.setHintTextColor(0xFF777777);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setCursorVisible(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setPadding(px(12), 0, px(12), 0);
        input.setBackground(labelBackground(0xFFFFFFFF, px(3), 0xFF555555));
        panel.addView(input, LayoutHelper.createFrame(s(150), s(28), Gravity.LEFT | Gravity.TOP, s(63), s(53), 0, 0));

        TextView confirm = text(context, StringDecoder.decodeString("").intern(), 14, 0xFFFFFFFF, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackgroundResource(R.drawable.im_mall_flow_confirm_bg);
        confirm.setClickable(true);
        confirm.setOnClickListener(v -> {
            String raw = input.getText() == null ? "" : input.getText().toString().trim();
            String errorTitle = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(raw)) {
                int amount;
                try {
                    amount = Integer.parseInt(raw);
                } catch (Exception e) {
                    showModal(errorTitle, StringDecoder.decodeString("").intern());
                    return;
                }
                if (!qaPreview) {
                    exchangeFlowPoints(context, amount);
                    return;
                }
                // Local preview: apply the exchange without contacting the server
                currentPoints += amount;
                currentFlowCents = Math.max(0L, currentFlowCents - amount * 1000L);
                showFlowPanel = false;
                recordMode = 2;
                render(context);
                return;
            }
            showModal(errorTitle, StringDecoder.decodeString("").intern());
        });
        panel.addView(confirm, LayoutHelper.createFrame(s(62), s(31), Gravity.LEFT | Gravity.TOP, s(107), s(92), 0, 0));

        TextView rule = text(context, rewardRules.flowRule, 9, 0xFFB00000, true);
        rule.setGravity(Gravity.CENTER);
        panel.addView(rule, LayoutHelper.createFrame(s(260), s(18), Gravity.LEFT | Gravity.TOP, s(5), s(123), 0, 0));
    }

    private void buildHero(Context context) {
        addImage(content, context, R.drawable.im_mall_hero_wave, 375, 188, 0, 93, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_confetti_left, 131, 107, 0, 99, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_gifts_right, 133, 180, 239, 99, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_lucky_bag, 70, 73, 34, 179, ImageView.ScaleType.FIT_CENTER);

        TextView title = text(context, StringDecoder.decodeString("").intern(), 14, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2), px(1), px(1), 0x99000000);
        addView(content, title, 90, 24, 143, 152);

        addImage(content, context, R.drawable.im_mall_points_value_card, 90, 32, 143, 185, ImageView.ScaleType.FIT_XY);
        TextView points = pointsNumber(context, String.valueOf(currentPoints), 22, 0xFF770000);
        addView(content, points, 90, 32, 143, 185);
    }

    private void buildMallList(Context context) {
        addImage(content, context, R.drawable.im_mall_section_title_bg, 78, 23, 10, 403, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_section_title_text, 68, 17, 13, 405, ImageView.ScaleType.FIT_XY);

        List<MallGoods> visibleGoods = goodsForDisplay();
        int visibleCount = visibleGoods.size();
        int filterGroupLeft = 9;
        int filterGroupWidth = 358;
        int categoryButtonWidth = 63;
        int newbieButtonLeft = centeredSectionLeft(filterGroupLeft, filterGroupWidth, 1, 2, categoryButtonWidth);
        int memberButtonLeft = centeredSectionLeft(filterGroupLeft, filterGroupWidth, 0, 2, categoryButtonWidth);
        ViewGroup.LayoutParams listPanelParams = addImage(content, context, R.drawable.im_mall_list_panel, 357, LayoutHelper.MATCH_PARENT, 9, 430, ImageView.ScaleType.FIT_XY).getLayoutParams();
        ((FrameLayout.LayoutParams) listPanelParams).bottomMargin = px(8);
        addImage(content, context, R.drawable.im_mall_category_bg, 358, 47, 9, 430, ImageView.ScaleType.FIT_XY);
        addCategoryFilterButton(context, R.drawable.im_mall_category_newbie_bg, R.drawable.im_mall_category_newbie_text, newbieButtonLeft, 437, 0);
        addCategoryFilterButton(context, R.drawable.im_mall_category_member_bg, R.drawable.im_mall_category_member_text, memberButtonLeft, 437, 1);
        addCategoryFilterHotspot(context, filterGroupLeft, 430, filterGroupWidth / 2, 47, 1);
        addCategoryFilterHotspot(context, filterGroupLeft + filterGroupWidth / 2, 430, filterGroupWidth / 2, 47, 0);

        productScrollView = new ScrollView(context);
        productScrollView.setVerticalScrollBarEnabled(false);
        productScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(content, productScrollView, 375, LayoutHelper.MATCH_PARENT, 0, 485);
        ((FrameLayout.LayoutParams) productScrollView.getLayoutParams()).bottomMargin = px(8);
        // Temporarily redirect content to the scroll container; children are laid out in page
        // coordinates and shifted up by the scroll view's top afterwards.
        FrameLayout parent = content;
        FrameLayout scrollContent = content = new FrameLayout(context);
        productScrollView.addView(scrollContent, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(80, visibleCount * 85)), Gravity.TOP));
        if (visibleCount == 0) {
            TextView empty = text(context, loadingHome && !mallGoodsLoaded ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 13, 0xFF666666, false);
            empty.setGravity(Gravity.CENTER);
            addView(content, empty, 240, 40, 67, 510);
        } else {
            for (int index = 0; index < visibleCount; index++) {
                ProductSkin skin = skinForGoods(visibleGoods.get(index), index);
                addProduct(context, skin.cardRes, 485 + index * 85, skin.productRes, skin.imageLeft, skin.imageTop,
                        skin.imageWidth, skin.imageHeight, visibleGoods.get(index));
            }
        }
        for (int index = 0; index < content.getChildCount(); index++) {
            ((FrameLayout.LayoutParams) content.getChildAt(index).getLayoutParams()).topMargin -= px(485);
        }
        content = parent;
    }

}
