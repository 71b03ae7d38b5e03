/*
 * A fixed-layout points-mall page with a receiver-address form. It loads the user's saved address
 * from the backend and lets the user edit and save it, or set it as default. When a goods id is
 * supplied, it places a mall order to that address instead. createView builds the view tree once
 * through buildPage and starts loadAddresses. After that, every state change (mode switch, request
 * start or finish, province choice) throws the whole content away and rebuilds it from the shared
 * fields address, receiverName, receiverPhone, province, mode and the busy flags. Each backend
 * callback clears its busy flag, copies returned fields in through applyAddress, and rebuilds.
 * Because a rebuild recreates the EditTexts, typed text survives only if cacheInputFields or
 * createMallOrder has copied it into the fields first.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecryptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPointsAddressActivity extends BaseFragment {
    /**
     * Called once an order request succeeds, with the response object and a non-empty message. The
     * page then finishes itself, so the receiver should not expect it to stay open.
     */
    public interface CheckoutCallback {
        void onMallOrderCreated(JSONObject order, String message);
    }

    /**
     * All sizes and offsets below are design dp that go through scaled(). DESIGN_WIDTH_DP is also
     * the divisor for scaleFactor, and CONTENT_HEIGHT_DP fixes the height of the scrollable
     * content.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int CONTENT_HEIGHT_DP = 812;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int STATUS_OFFSET_DP = 29;
    /**
     * mode selects the badge and submit labels, whether the back chip and edit icons appear, the
     * button positions, and what submit does: MODE_NEXT saves the form, MODE_CONFIRM orders or
     * sets the default.
     */
    public static final int MODE_CONFIRM = 0;
    public static final int MODE_NEXT = 1;

    /**
     * Every backend request on this page goes through this instance and reports back with
     * (success, message, data).
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout content;
    private EditText addressInput;
    private EditText nameInput;
    private EditText phoneInput;
    /**
     * Set only by setInitialModeForQa. It skips the initial address load and stops loadAddresses
     * from forcing MODE_NEXT during checkout.
     */
    private boolean qaMode;
    /**
     * Re-entry guards for the three kinds of request. savingAddress covers both save and
     * set-default, so neither can start while the other runs. savingAddress and creatingOrder also
     * switch the submit label to its busy text.
     */
    private boolean loadingAddress;
    private boolean savingAddress;
    private boolean creatingOrder;
    /**
     * Stays 1 until createView computes it, so anything scaled before then uses raw design dp.
     */
    private float scaleFactor = 1f;
    private int mode = MODE_CONFIRM;
    /**
     * A non-empty value turns the confirm-mode submit from "set default" into "create order". The
     * setter maps null to "", so this field is never null.
     */
    private String checkoutGoodsId = "";
    private CheckoutCallback checkoutCallback;
    /**
     * Sent with save, set-default and order requests. hasCompleteAddress rejects it when empty or
     * equal to one fixed constant, so an order cannot go out until the backend has supplied a
     * usable id.
     */
    private String addressId = StringDecryptor._se_v1("").intern();
    private String province = StringDecryptor._se_v1("").intern();
    /**
     * Stored copies of the form. buildPage fills the inputs from these, and createMallOrder and
     * hasCompleteAddress read them rather than the inputs.
     */
    private String address = "";
    private String receiverName = "";
    private String receiverPhone = "";

    /**
     * Forces the starting mode and disables the network load. Must be called before the page is
     * shown, because createView reads qaMode. Returns this for chaining.
     */
    public GatPointsAddressActivity setInitialModeForQa(int value) {
        qaMode = true;
        mode = value;
        return this;
    }

    /**
     * Opens the page in MODE_NEXT for checkout. loadAddresses later switches it to MODE_CONFIRM if
     * a complete saved address arrives. Returns this for chaining.
     */
    public GatPointsAddressActivity setCheckoutGoods(String goodsId,
                                                     CheckoutCallback callback) {
        checkoutGoodsId = goodsId == null ? "" : goodsId;
        checkoutCallback = callback;
        mode = MODE_NEXT;
        return this;
    }

    @Override
    public String toString() {
        return StringDecryptor._se_v1("").intern();
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is kept out of the container because buildTopBar draws its own
        // bar, title and back arrow.
        actionBar.setAddToContainer(false);
        // Must run before any scaled() call below, including the content height passed to the
        // scroll view.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffedeced);

        ScrollView scrollView = new ScrollView(context);
        // The content has a fixed scaled height of 812 design dp rather than filling the viewport,
        // so it scrolls on screens shorter than that.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT,
                scaled(CONTENT_HEIGHT_DP), Gravity.TOP));

        // The first build shows empty fields. loadAddresses rebuilds the page once the response
        // has filled them.
        buildPage(context);
        if (!qaMode) {
            loadAddresses(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    // Layout is designed for a 375dp wide screen and scaled to the actual width.
    private void updateScaleFactor() {
        // Screen width in dp over 375. Example: 1080 px at density 2.75 is about 392.7 dp, so
        // scaleFactor is about 1.047 and a 315 dp row becomes round(329.9) = 330.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // Falls back to a factor of 1 when the display size is not yet known and reads as zero.
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private int scaled(int value) {
        // Negative values come back unchanged. With scaleFactor 1.047, scaled(42) is 44 but
        // scaled(-42) stays -42.
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    /**
     * Unrounded, for text sizes, where fractional dp are allowed.
     */
    private float scaledFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * LayoutHelper frames take the scaled dp values directly, but padding, corner radii, strokes
     * and shadows need pixels, so they go through this conversion as well.
     */
    private int px(int value) {
        return AndroidUtilities.dp(scaled(value));
    }

    private void buildPage(Context context) {
        // Discards every child, including the EditTexts, so any typed text not yet cached is lost.
        // The call order is also the drawing order: later sections paint over earlier ones.
        content.removeAllViews();
        buildTopBar(context);
        buildHero(context);
        buildAddressPanel(context);
        buildProducts(context);
    }

    private void buildTopBar(Context context) {
        // The bar image sits 29 design dp down, leaving room for the status area. The title below
        // occupies exactly the same box.
        addImage(content, context, R.drawable.im_mall_top_bar, DESIGN_WIDTH_DP,
                TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);

        ImageView back = addImage(content, context, R.drawable.im_mall_back_arrow, 14, 18, 20,
                48, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        // The drawn arrow is the only back control in the top bar and closes the fragment.
        back.setOnClickListener(view -> finishFragment());

        TextView title = text(context, StringDecryptor._se_v1("").intern(), 15, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2), 0, px(1), 0x99000000);
        addView(content, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    private void buildHero(Context context) {
        // Decorations at absolute design coordinates. The wave is 458 wide, wider than the 375
        // design width, so the parent clips it.
        addImage(content, context, R.drawable.im_mall_hero_wave, 458, 208, -42, 83,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_confetti_left, 131, 107, 0, 84,
                ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_gifts_right, 132, 179, 243, 86,
                ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_points_title_text, 56, 13, 161, 127,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_points_value_card, 55, 24, 161, 160,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_points_value_1200_text, 27, 9, 175, 168,
                ImageView.ScaleType.FIT_XY);
    }

    private void buildAddressPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        // Panel at (8,186), 350x279. Every child below is positioned relative to the panel, not to
        // content.
        addView(content, panel, 350, 279, 8, 186);
        addImage(panel, context, R.drawable.im_points_address_panel_bg, 350, 279, 0, 0,
                ImageView.ScaleType.FIT_XY);
        addImage(panel, context, R.drawable.im_points_address_inner_bg, 331, 198, 11, 32,
                ImageView.ScaleType.FIT_XY);

        // The back chip is shown only in confirm mode. Its image and the text on top of it share
        // the same box and the same listener, so a tap switches to edit whichever view receives
        // it.
        if (mode == MODE_CONFIRM) {
            ImageView backChip = addImage(panel, context,
                    R.drawable.im_points_address_back_chip, 42, 19, 29, 6,
                    ImageView.ScaleType.FIT_XY);
            backChip.setClickable(true);
            backChip.setOnClickListener(view -> switchToEdit(context));
            TextView back = text(context, StringDecryptor._se_v1("").intern(), 10, 0xff000000,
                    true);
            back.setGravity(Gravity.CENTER);
            back.setClickable(true);
            back.setOnClickListener(view -> switchToEdit(context));
            panel.addView(back, LayoutHelper.createFrame(scaled(42), scaled(19),
                    Gravity.TOP | Gravity.LEFT, scaled(29), scaled(6), 0, 0));
        }

        TextView badge = text(context, mode == MODE_CONFIRM
                ? StringDecryptor._se_v1("").intern()
                : StringDecryptor._se_v1("").intern(),
                10, 0xff0036b8, true);
        badge.setGravity(Gravity.CENTER);
        panel.addView(badge, LayoutHelper.createFrame(scaled(58), scaled(14),
                Gravity.TOP | Gravity.LEFT, scaled(155), scaled(10), 0, 0));

        // Rows sit at y 36, 88, 137 and 187. addInputRow draws each input's label 16 design dp
        // above its field.
        addSelectRow(context, panel, 18, 36);
        // Each input is prefilled from its stored field. The last argument is true only in
        // MODE_NEXT and adds the edit icon and extra right padding.
        addressInput = addInputRow(context, panel, StringDecryptor._se_v1("").intern(),
                StringDecryptor._se_v1("").intern(), address, 21, 88, mode == MODE_NEXT);
        nameInput = addInputRow(context, panel, StringDecryptor._se_v1("").intern(),
                StringDecryptor._se_v1("").intern(), receiverName, 21, 137, mode == MODE_NEXT);
        phoneInput = addInputRow(context, panel, StringDecryptor._se_v1("").intern(),
                StringDecryptor._se_v1("").intern(), receiverPhone, 21, 187, mode == MODE_NEXT);

        TextView cancel = buttonText(context, StringDecryptor._se_v1("").intern(), 0xffffffff,
                0xff333333);
        // In edit mode, cancel returns to confirm only when the stored fields already form a
        // complete address. The rebuild then refills the inputs from those stored values, which
        // drops the edits. Otherwise the page closes.
        cancel.setOnClickListener(view -> {
            if (mode == MODE_NEXT) {
                if (hasCompleteAddress()) {
                    mode = MODE_CONFIRM;
                    buildPage(context);
                } else {
                    finishFragment();
                }
            } else {
                finishFragment();
            }
        });
        // The x offsets differ by mode: 73 in confirm, 64 in edit. The submit button likewise uses
        // 187 and 182.
        panel.addView(cancel, LayoutHelper.createFrame(scaled(54), scaled(30),
                Gravity.TOP | Gravity.LEFT, scaled(mode == MODE_CONFIRM ? 73 : 64),
                scaled(238), 0, 0));

        // The busy label appears because each request rebuilds the page when it starts and again
        // when its callback finishes.
        TextView submit = buttonText(context, savingAddress || creatingOrder
                ? StringDecryptor._se_v1("").intern()
                : mode == MODE_NEXT
                ? StringDecryptor._se_v1("").intern()
                : StringDecryptor._se_v1("").intern(), 0xff61b9ff, 0xffffffff);
        // Only the mode and checkoutGoodsId decide the action. Each target method has its own busy
        // guard, so repeated taps during a request do nothing.
        submit.setOnClickListener(view -> {
            if (mode == MODE_NEXT) {
                saveAddress(context);
            } else if (!TextUtils.isEmpty(checkoutGoodsId)) {
                createMallOrder(context);
            } else {
                setDefaultAddress(context);
            }
        });
        panel.addView(submit, LayoutHelper.createFrame(scaled(104), scaled(30),
                Gravity.TOP | Gravity.LEFT, scaled(mode == MODE_NEXT ? 182 : 187),
                scaled(238), 0, 0));
    }

    /**
     * The whole row is one tap target that opens the province picker. It shows the current
     * province followed by a fixed suffix.
     */
    private void addSelectRow(Context context, FrameLayout panel, int x, int y) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(view -> showProvincePicker(context));
        row.setBackground(labelBackground(0xffffffff, px(3), 0xff666666));
        panel.addView(row, LayoutHelper.createFrame(scaled(315), scaled(27),
                Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));

        TextView label = text(context, StringDecryptor._se_v1("").intern(),
                10, 0xff333333, true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, LayoutHelper.createFrame(scaled(80), LayoutHelper.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT, scaled(17), 0, 0, 0));

        TextView value = text(context, province + StringDecryptor._se_v1("").intern(),
                10, 0xff333333, true);
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(value, LayoutHelper.createFrame(scaled(120), LayoutHelper.MATCH_PARENT,
                Gravity.TOP | Gravity.RIGHT, 0, 0, scaled(10), 0));
    }

    /**
     * Returns the EditText so buildAddressPanel can store it for fieldValue to read later. The
     * label sits 16 design dp above the field.
     */
    private EditText addInputRow(Context context, FrameLayout panel, String label, String hint,
                                 String value, int x, int y, boolean editMode) {
        TextView text = text(context, label, 10, 0xff333333, true);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        panel.addView(text, LayoutHelper.createFrame(scaled(96), scaled(17),
                Gravity.TOP | Gravity.LEFT, scaled(35), scaled(y - 16), 0, 0));

        FrameLayout field = new FrameLayout(context);
        field.setBackground(labelBackground(0xffffffff, px(3), 0xff666666));
        panel.addView(field, LayoutHelper.createFrame(scaled(315), scaled(27),
                Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));

        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(10));
        edit.setTextColor(0xff000000);
        edit.setHint(hint);
        edit.setHintTextColor(0xff777777);
        // An empty value leaves the text unset, so the hint shows.
        if (!TextUtils.isEmpty(value)) {
            edit.setText(value);
        }
        edit.setSingleLine(true);
        edit.setIncludeFontPadding(false);
        edit.setGravity(Gravity.CENTER_VERTICAL);
        // In edit mode the right padding grows to 28 so text clears the 22-wide icon placed at
        // x=281 inside the 315-wide field.
        edit.setPadding(px(8), 0, px(editMode ? 28 : 8), 0);
        edit.setBackgroundColor(Color.TRANSPARENT);
        // Only the row whose label equals this fixed string gets the phone keypad, so changing
        // that label's text changes which row gets it.
        edit.setInputType(StringDecryptor._se_v1("").intern().equals(label)
                ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        field.addView(edit, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        if (editMode) {
            addImage(field, context, R.drawable.im_points_address_edit_icon, 22, 22, 281, 1,
                    ImageView.ScaleType.FIT_CENTER);
        }
        return edit;
    }

    private void buildProducts(Context context) {
        // Three product cards at y 469, 552 and 637. Each passes its own image size and offsets so
        // images of different shapes sit inside the 64x64 frame.
        addProduct(context, R.drawable.im_mall_product_card_orange, 469,
                R.drawable.im_points_address_product_longjing, 20, 6, 62, 63,
                StringDecryptor._se_v1("").intern(), StringDecryptor._se_v1("").intern(),
                StringDecryptor._se_v1("").intern());
        addProduct(context, R.drawable.im_mall_product_card_pink1, 552,
                R.drawable.im_points_address_product_puer, 24, 9, 55, 56,
                StringDecryptor._se_v1("").intern(), StringDecryptor._se_v1("").intern(),
                StringDecryptor._se_v1("").intern());
        addProduct(context, R.drawable.im_mall_product_card_pink2, 637,
                R.drawable.im_points_address_product_iphone, 30, 10, 42, 56,
                StringDecryptor._se_v1("").intern(), StringDecryptor._se_v1("").intern(),
                StringDecryptor._se_v1("").intern());
    }

    /**
     * Every y below is relative to the card's top edge y. Example: for y=469 the frame is at 475
     * and the price label at 509.
     */
    private void addProduct(Context context, int cardRes, int y, int imageRes,
                            int imageX, int imageYOffset, int imageWidth, int imageHeight,
                            String name, String price, String badge) {
        addImage(content, context, cardRes, 353, 75, 9, y, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_product_frame, 64, 64, 19, y + 6,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, imageRes, imageWidth, imageHeight, imageX,
                y + imageYOffset, ImageView.ScaleType.FIT_XY);

        TextView nameView = text(context, name, 8, 0xff444444, false);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine(true);
        nameView.setBackgroundResource(R.drawable.im_mall_text_label_wide);
        addView(content, nameView, 85, 20, 88, y + 9);

        TextView badgeView = text(context, badge, 6, 0xffff0000, true);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setBackgroundResource(R.drawable.im_mall_tag_bg);
        addView(content, badgeView, 37, 10, 177, y + 5);

        TextView priceView = text(context, price, 10, 0xffb00000, true);
        priceView.setGravity(Gravity.CENTER);
        priceView.setSingleLine(true);
        priceView.setBackgroundResource(R.drawable.im_mall_text_label_small);
        addView(content, priceView, 66, 22, 88, y + 40);

        TextView action = text(context, StringDecryptor._se_v1("").intern(), 10, 0xffffffff, true);
        action.setGravity(Gravity.CENTER);
        action.setShadowLayer(px(1), 0, px(1), 0x66000000);
        action.setBackgroundResource(R.drawable.im_mall_exchange_button);
        action.setClickable(true);
        addView(content, action, 38, 23, 291, y + 21);
    }

    private void loadAddresses(Context context) {
        // Ignores overlapping calls until the current response arrives.
        if (loadingAddress) {
            return;
        }
        loadingAddress = true;
        protocolRepository.invokeBizRaw(StringDecryptor._se_v1("").intern(), null,
                (success, message, data) -> {
                    loadingAddress = false;
                    if (success && data != null) {
                        // Takes the first entry of the list under one key. If that list is missing
                        // or empty, it falls back to a single object under another key, and to
                        // null if neither exists.
                        JSONArray addresses = data.optJSONArray(StringDecryptor._se_v1("").intern());
                        JSONObject first = addresses != null && addresses.length() > 0
                                ? addresses.optJSONObject(0)
                                : data.optJSONObject(StringDecryptor._se_v1("").intern());
                        // A null entry changes nothing, because applyAddress returns early.
                        applyAddress(first);
                        // When checking out with no address at all, the page goes to edit mode.
                        // Otherwise it goes to confirm only if the stored fields are now complete.
                        // A partial address leaves the mode as it was.
                        if (!qaMode && !TextUtils.isEmpty(checkoutGoodsId)
                                && first == null) {
                            mode = MODE_NEXT;
                        } else if (hasCompleteAddress()) {
                            mode = MODE_CONFIRM;
                        }
                    } else if (!TextUtils.isEmpty(message)) {
                        showModal(StringDecryptor._se_v1("").intern(),
                                GatUserMessage.forDisplay(message,
                                        StringDecryptor._se_v1("").intern()));
                    }
                    // Rebuilds only when the view tree exists, since content is assigned in
                    // createView.
                    if (content != null) {
                        buildPage(context);
                    }
                });
    }

    /**
     * Each optString falls back to the current value, so keys missing from the response leave the
     * stored field unchanged, and a partial object updates only the keys it carries.
     */
    private void applyAddress(JSONObject address) {
        if (address == null) {
            return;
        }
        addressId = address.optString(StringDecryptor._se_v1("").intern(), addressId);
        province = address.optString(StringDecryptor._se_v1("").intern(), province);
        this.address = address.optString(StringDecryptor._se_v1("").intern(), this.address);
        // The receiver name may come under either of two keys; the second one wins.
        String name = address.optString(StringDecryptor._se_v1("").intern(), receiverName);
        receiverName = address.optString(StringDecryptor._se_v1("").intern(), name);
        receiverPhone = address.optString(StringDecryptor._se_v1("").intern(),
                receiverPhone);
    }

    /**
     * Validates the trimmed inputs and sends them with the current addressId, province and a fixed
     * true flag. On success it stores the returned address object and switches to confirm mode.
     */
    private void saveAddress(Context context) {
        if (savingAddress) {
            return;
        }
        String newAddress = fieldValue(addressInput);
        String newName = fieldValue(nameInput);
        String newPhone = fieldValue(phoneInput);
        // Because fieldValue trims, a whitespace-only input counts as empty and blocks the save.
        if (TextUtils.isEmpty(newAddress) || TextUtils.isEmpty(newName)
                || TextUtils.isEmpty(newPhone)) {
            showModal(StringDecryptor._se_v1("").intern(),
                    StringDecryptor._se_v1("").intern());
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecryptor._se_v1("").intern(), addressId);
            params.put(StringDecryptor._se_v1("").intern(), province);
            params.put(StringDecryptor._se_v1("").intern(), newAddress);
            params.put(StringDecryptor._se_v1("").intern(), newName);
            params.put(StringDecryptor._se_v1("").intern(), newPhone);
            params.put(StringDecryptor._se_v1("").intern(), true);
        } catch (Exception e) {
            showModal(StringDecryptor._se_v1("").intern(),
                    StringDecryptor._se_v1("").intern());
            return;
        }
        savingAddress = true;
        // The typed values are cached before the rebuild so the busy-state page still shows them.
        cacheInputFields();
        buildPage(context);
        protocolRepository.invokeBizRaw(StringDecryptor._se_v1("").intern(), params,
                (success, message, data) -> {
                    savingAddress = false;
                    if (success && data != null) {
                        // If the response lacks the address object, the stored fields stay as they
                        // were, but the mode still becomes confirm.
                        applyAddress(data.optJSONObject(StringDecryptor._se_v1("").intern()));
                        mode = MODE_CONFIRM;
                    } else if (!TextUtils.isEmpty(message)) {
                        showModal(StringDecryptor._se_v1("").intern(),
                                GatUserMessage.forDisplay(message,
                                        StringDecryptor._se_v1("").intern()));
                    }
                    if (content != null) {
                        buildPage(context);
                    }
                });
    }

    /**
     * Sends only addressId. Inputs are not cached here, so both rebuilds refill the inputs from
     * the stored fields.
     */
    private void setDefaultAddress(Context context) {
        if (savingAddress) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecryptor._se_v1("").intern(), addressId);
        } catch (Exception e) {
            showModal(StringDecryptor._se_v1("").intern(),
                    StringDecryptor._se_v1("").intern());
            return;
        }
        savingAddress = true;
        buildPage(context);
        protocolRepository.invokeBizRaw(StringDecryptor._se_v1("").intern(), params,
                (success, message, data) -> {
                    savingAddress = false;
                    if (success && data != null) {
                        applyAddress(data.optJSONObject(StringDecryptor._se_v1("").intern()));
                    } else if (!TextUtils.isEmpty(message)) {
                        showModal(StringDecryptor._se_v1("").intern(),
                                GatUserMessage.forDisplay(message,
                                        StringDecryptor._se_v1("").intern()));
                    }
                    if (content != null) {
                        buildPage(context);
                    }
                });
    }

    private void createMallOrder(Context context) {
        // An empty goods id also returns here, so this method does nothing outside checkout.
        if (creatingOrder || TextUtils.isEmpty(checkoutGoodsId)) {
            return;
        }
        String inputAddress = fieldValue(addressInput);
        String inputName = fieldValue(nameInput);
        String inputPhone = fieldValue(phoneInput);
        // Only a non-empty input replaces the stored value. Example: a stored phone with a blanked
        // phone input keeps the stored phone.
        if (!TextUtils.isEmpty(inputAddress)) {
            address = inputAddress;
        }
        if (!TextUtils.isEmpty(inputName)) {
            receiverName = inputName;
        }
        if (!TextUtils.isEmpty(inputPhone)) {
            receiverPhone = inputPhone;
        }
        // Any missing piece, including an unusable addressId, switches to edit mode so the user
        // must save the address through saveAddress before ordering.
        if (!hasCompleteAddress()) {
            mode = MODE_NEXT;
            buildPage(context);
            showModal(StringDecryptor._se_v1("").intern(), "");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecryptor._se_v1("").intern(), checkoutGoodsId);
            params.put(StringDecryptor._se_v1("").intern(), addressId);
            params.put(StringDecryptor._se_v1("").intern(), receiverName);
            params.put(StringDecryptor._se_v1("").intern(), receiverPhone);
            // The address sent is prefixed with the province unless it already starts with it.
            params.put(StringDecryptor._se_v1("").intern(), fullAddress());
            // Built from a constant, the goods id, another constant and the current time in
            // milliseconds, so attempts made in different milliseconds send different values.
            params.put(StringDecryptor._se_v1("").intern(),
                    StringDecryptor._se_v1("").intern()
                            + checkoutGoodsId + StringDecryptor._se_v1("").intern() + System.currentTimeMillis());
        } catch (Exception e) {
            showModal(StringDecryptor._se_v1("").intern(), "");
            return;
        }
        creatingOrder = true;
        buildPage(context);
        protocolRepository.invokeBizRaw("", params,
                (success, message, data) -> {
                    creatingOrder = false;
                    // On success the callback runs and the page closes. The return skips the
                    // rebuild because the fragment is finishing.
                    if (success && data != null) {
                        if (checkoutCallback != null) {
                            checkoutCallback.onMallOrderCreated(data,
                                    TextUtils.isEmpty(message)
                                            ? StringDecryptor._se_v1("").intern()
                                            : message);
                        }
                        finishFragment();
                        return;
                    }
                    // Uses a fixed default text when the message is empty, and otherwise the
                    // message formatted by GatUserMessage.forDisplay.
                    String error = TextUtils.isEmpty(message)
                            ? StringDecryptor._se_v1("").intern()
                            : GatUserMessage.forDisplay(message,
                            StringDecryptor._se_v1("").intern());
                    showModal(StringDecryptor._se_v1("").intern(), error);
                    if (content != null) {
                        buildPage(context);
                    }
                });
    }

    /**
     * Refused while a save, set-default or order request is running, so the mode cannot change
     * under an in-flight request. loadingAddress is not checked.
     */
    private void switchToEdit(Context context) {
        if (!savingAddress && !creatingOrder) {
            mode = MODE_NEXT;
            buildPage(context);
        }
    }

    private String fieldValue(EditText field) {
        // Returns "" before the inputs exist (null), and trims surrounding whitespace otherwise.
        return field == null ? "" : field.getText().toString().trim();
    }

    /**
     * Example: with province "P", the address "Pxyz" is returned unchanged and "xyz" becomes
     * "Pxyz". An empty province returns the address alone.
     */
    private String fullAddress() {
        if (TextUtils.isEmpty(province) || address.startsWith(province)) {
            return address;
        }
        return province + address;
    }

    /**
     * All four values must be non-empty, and an addressId equal to the fixed constant also counts
     * as incomplete.
     */
    private boolean hasCompleteAddress() {
        return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(receiverName)
                && !TextUtils.isEmpty(receiverPhone) && !TextUtils.isEmpty(addressId)
                && !StringDecryptor._se_v1("").intern()
                .equals(addressId);
    }

    /**
     * Inputs are cached first so the rebuild after a choice keeps typed text. The negative button
     * just closes the dialog without rebuilding.
     */
    private void showProvincePicker(Context context) {
        cacheInputFields();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecryptor._se_v1("").intern());
        builder.setItems(CHINA_PROVINCES, (dialog, which) -> {
            // Guards the index before it is used to read the array.
            if (which >= 0 && which < CHINA_PROVINCES.length) {
                province = CHINA_PROVINCES[which];
                buildPage(context);
            }
        });
        builder.setNegativeButton(StringDecryptor._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private void cacheInputFields() {
        address = fieldValue(addressInput);
        receiverName = fieldValue(nameInput);
        receiverPhone = fieldValue(phoneInput);
    }

    /**
     * Does nothing once the fragment is detached from its activity, for example when a callback
     * arrives after the page has closed.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecryptor._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * The size is applied in dip multiplied by scaleFactor, so text follows screen width rather
     * than the user's font scale, whatever the parameter name suggests.
     */
    private TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(sp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), android.graphics.Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Every button uses 14 dip bold centred text on a rounded box with a 1 dp grey border.
     */
    private TextView buttonText(Context context, String value, int backgroundColor, int textColor) {
        TextView button = text(context, value, 14, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(labelBackground(backgroundColor, px(3), 0xff777777));
        button.setClickable(true);
        return button;
    }

    /**
     * The radius is taken as pixels, so callers pass px() values. The stroke width is one scaled
     * design dp.
     */
    private GradientDrawable labelBackground(int fillColor, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    private ImageView addImage(FrameLayout parent, Context context, int drawable, int width,
                               int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, drawable, scaleType);
        addView(parent, imageView, width, height, x, y);
        return imageView;
    }

    /**
     * Places child at design coordinates (x, y) from the parent's top-left corner, scaling size
     * and offsets by the same factor.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaled(width), scaled(height),
                Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));
    }

    private ImageView cutImage(Context context, int drawable, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawable);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * The order of this array is the order of the picker rows, and the tapped index selects the
     * province directly.
     */
    static final String[] CHINA_PROVINCES = new String[]{
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(),
            StringDecryptor._se_v1("").intern(), StringDecryptor._se_v1("").intern()
    };
}
