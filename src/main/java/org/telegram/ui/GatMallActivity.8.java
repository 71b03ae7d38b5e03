package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private EditText checkoutAddressInput;
    private int checkoutGeneration;
    private EditText checkoutNameInput;
    private EditText checkoutPhoneInput;
    private Runnable checkoutTimeout;
    private boolean commerceDestroyed;
    private FrameLayout content;
    private boolean creatingOrder;
    private boolean savingCheckoutAddress;
    private boolean showCheckoutPanel;
    private boolean showFlowPanel;
    private boolean showSignDialog;
    private boolean signingDaily;
    private float scaleFactor = 1.0F;
    private int recordMode = 0;
    private int signAddedPoints = 1;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private int signCurrentDay = 1;
    private int checkoutMode = 1;
    private int selectedMallCategory = 1;
    private String checkoutGoodsId = "";
    private String checkoutIdempotencyKey = "";
    private String checkoutAddressId = StringDecoder.decodeString("").intern();
    private String checkoutProvince = StringDecoder.decodeString("").intern();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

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
            return new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString();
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
            return points > 0 ? new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString() : "";
        }
    }

    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(scaleFactor * value);
    }

    private void saveCheckoutAddress(Context context) {
        if (savingCheckoutAddress) {
            return;
        }
        final String detailAddress = fieldValue(checkoutAddressInput);
        final String recipientName = fieldValue(checkoutNameInput);
        final String phone = fieldValue(checkoutPhoneInput);
        if (TextUtils.isEmpty(detailAddress) || TextUtils.isEmpty(recipientName) || TextUtils.isEmpty(phone)) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), checkoutAddressId);
            request.put(StringDecoder.decodeString("").intern(), checkoutProvince);
            request.put(StringDecoder.decodeString("").intern(), detailAddress);
            request.put(StringDecoder.decodeString("").intern(), recipientName);
            request.put(StringDecoder.decodeString("").intern(), phone);
            request.put(StringDecoder.decodeString("").intern(), true);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        savingCheckoutAddress = true;
        cacheCheckoutInputFields();
        render(context);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (ok, message, response) -> {
            savingCheckoutAddress = false;
            if (ok && response != null) {
                applyCheckoutAddress(response.optJSONObject(StringDecoder.decodeString("").intern()));
                checkoutMode = 0;
            } else if (!TextUtils.isEmpty(message)) {
                String displayMessage = GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), displayMessage);
            }
            if (content != null && showCheckoutPanel) {
                render(context);
            }
        });
    }

    private void selectMallCategory(Context context, int category) {
        if (selectedMallCategory == category) {
            return;
        }
        selectedMallCategory = category;
        render(context);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private void showCheckoutProvincePicker(Context context) {
        cacheCheckoutInputFields();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setItems(GatPointsAddressActivity.CHINA_PROVINCES, (dialog, which) -> {
            if (which >= 0 && which < GatPointsAddressActivity.CHINA_PROVINCES.length) {
                checkoutProvince = GatPointsAddressActivity.CHINA_PROVINCES[which];
                render(context);
            }
        });
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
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

    private void signDaily(Context context) {
        if (signingDaily) {
            return;
        }
        if (!rewardRules.loaded || !rewardRules.signEnabled) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        signingDaily = true;
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), new JSONObject(), (ok, message, response) -> {
            signingDaily = false;
            String title = StringDecoder.decodeString("").intern();
            String body;
            if (ok && response != null) {
                applyMallHome(response);
                boolean alreadySigned = response.optBoolean(StringDecoder.decodeString("").intern(), false);
                signAddedPoints = normalizeSignPoints(response.optInt(StringDecoder.decodeString("").intern(), signAddedPoints), signCurrentDay);
                showSignDialog = !alreadySigned && signAddedPoints > 0;
                showFlowPanel = false;
                recordMode = 0;
                body = alreadySigned && !TextUtils.isEmpty(message)
                        ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                        : null;
            } else {
                body = TextUtils.isEmpty(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
            }
            if (body != null) {
                showModal(title, body);
            }
            if (content != null) {
                render(context);
            }
        });
    }

    private int signDayDrawable(int day, int currentDay) {
        if (day < currentDay) {
            if (day == 1) {
                return R.drawable.im_mall_day_orange;
            }
            if (day == 2) {
                return R.drawable.im_mall_day_orange2;
            }
            return R.drawable.im_mall_day_orange3;
        }
        if (day == currentDay) {
            return R.drawable.im_mall_day_blue1;
        }
        if (day == 5) {
            return R.drawable.im_mall_day_red;
        }
        if (day == 6) {
            return R.drawable.im_mall_day_blue2;
        }
        return R.drawable.im_mall_day_blue3;
    }

    private ProductSkin skinForGoods(MallGoods goods, int index) {
        int cardRes;
        if (index == 0) {
            cardRes = R.drawable.im_mall_product_card_orange;
        } else if (index == 1) {
            cardRes = R.drawable.im_mall_product_card_pink1;
        } else {
            cardRes = R.drawable.im_mall_product_card_pink2;
        }
        String key = (goods.imageKey + StringDecoder.decodeString("").intern() + goods.title).toLowerCase();
        if (key.contains(StringDecoder.decodeString("").intern()) || key.contains(StringDecoder.decodeString("").intern())) {
            return new ProductSkin(cardRes, R.drawable.im_points_address_product_iphone, 30, 10, 42, 56);
        }
        if (key.contains(StringDecoder.decodeString("").intern()) || key.contains(StringDecoder.decodeString("").intern())) {
            return new ProductSkin(cardRes, R.drawable.im_points_address_product_puer, 24, 9, 55, 56);
        }
        return new ProductSkin(cardRes, R.drawable.im_points_address_product_longjing, 20, 6, 62, 63);
    }

    private void submitCheckoutIntent(Context context, JSONObject processOutput) {
        final long requestClientUserId = getUserConfig().getClientUserId();
        JSONObject command;
        try {
            command = GatCommerceIntent.save(currentAccount, requestClientUserId,
                    StringDecoder.decodeString("").intern(), processOutput);
        } catch (Exception error) {
            showModal("", "");
            return;
        }
        creatingOrder = true;
        // Each attempt gets its own generation so the timeout and late replies can tell they are stale.
        final int generation = ++checkoutGeneration;
        checkoutTimeout = () -> {
            if (generation != checkoutGeneration || commerceDestroyed) return;
            checkoutGeneration++;
            creatingOrder = false;
            render(context);
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        };
        AndroidUtilities.runOnUIThread(checkoutTimeout, 25_000L);
        render(context);
        GatNativeChat.request(this, "", command, (ok, message, response) -> {
            if (requestClientUserId != getUserConfig().getClientUserId()) return;
            final boolean accepted = ok || response != null && response.optBoolean(StringDecoder.decodeString("").intern());
            boolean started;
            try {
                started = accepted && GatCommerceIntent.complete(currentAccount, requestClientUserId,
                        StringDecoder.decodeString("").intern(), command, response);
            } catch (Exception error) {
                started = false;
            }
            if (generation != checkoutGeneration || commerceDestroyed) return;
            checkoutGeneration++;
            AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
            creatingOrder = false;
            if (!ok || !started) {
                String title = StringDecoder.decodeString("").intern();
                String displayMessage;
                if (started) {
                    checkoutIdempotencyKey = "";
                    showCheckoutPanel = false;
                    displayMessage = GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                            + StringDecoder.decodeString("").intern();
                    showModal(title, displayMessage);
                } else {
                    displayMessage = !TextUtils.isEmpty(message) && !ok
                            ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                            : StringDecoder.decodeString("").intern();
                    showModal(title, displayMessage + StringDecoder.decodeString("").intern());
                }
                if (content != null) {
                    render(context);
                }
                return;
            }
            if (response != null) {
                applyMallHome(response);
            }
            MallOrder createdOrder = response == null
                    ? null
                    : orderFromJson(response.optJSONObject(StringDecoder.decodeString("").intern()), null);
            boolean hasOrder = createdOrder != null && !TextUtils.isEmpty(createdOrder.orderId.trim());
            final MallOrder finalCreatedOrder = createdOrder;
            if (hasOrder) {
                upsertMallOrder(createdOrder);
            }
            showCheckoutPanel = false;
            checkoutIdempotencyKey = "";
            checkoutGoodsId = "";
            showSignDialog = false;
            showFlowPanel = false;
            recordMode = 3;
            if (content != null) {
                render(context);
            }
            if (!hasOrder) {
                loadMallOrders(context);
            }
            openMallOrderDetail(finalCreatedOrder);
        });
    }

}
