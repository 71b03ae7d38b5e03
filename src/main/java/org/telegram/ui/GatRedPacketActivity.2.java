package org.telegram.ui;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.He4c3443d;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {
    private int mode;
    private int receivedRecordCount;
    private int sentRecordCount;
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsLoaded;
    private boolean receivedRecordsFailed;
    private boolean sentRecordsFailed;
    private String amount = "";
    private int count = 1;
    private String greeting = He4c3443d._se_v1("").intern();
    private String peerName = He4c3443d._se_v1("").intern();
    private FrameLayout root;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private String receivedRecordTotal;
    private String sentRecordTotal = receivedRecordTotal = He4c3443d._se_v1("").intern();
    private String memberGroupCountText = "";
    private boolean memberGroupGreetingPresetCleared;
    private final java.util.List<RedPacketRecord> receivedRecords = new java.util.ArrayList<>();
    private final java.util.List<RedPacketRecord> sentRecords = new java.util.ArrayList<>();

    private void addPsdInputRow(FrameLayout layout, Context context, int left, int top, String label, String value,
            boolean alignRight, boolean showValue) {
        addPsdPill(layout, left, top, 890, 120, 42, -1, -1842205);
        int textTop = top + 38;
        addPsdText(layout, context, label, 48.0F, -16777216, true, 19, left + 53, textTop, 330, 47);
        if (showValue) {
            addPsdText(layout, context, value, 48.0F, -10066330, true, alignRight ? 21 : 19,
                    alignRight ? left + 600 : left + 428, textTop, alignRight ? 230 : 430, 47);
        }
    }

    private void addPsdLine(FrameLayout layout, int top, int color) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(color);
        addPsdView(layout, view, 1125, 3, 0, top);
    }

    private void addPsdMoreGrid(Context context) {
        View background = new View(context);
        background.setBackgroundColor(-1);
        addPsdView(root, background, 1175, 667, -25, 1783);
        int[] icons = {R.drawable.im_chat_more_camera, R.drawable.im_chat_more_album, R.drawable.im_chat_more_redpacket,
                R.drawable.im_chat_more_transfer, R.drawable.im_chat_more_call, R.drawable.im_chat_more_exchange,
                R.drawable.im_chat_more_card, R.drawable.im_chat_more_group_card};
        String[] labels = new String[8];
        String cardLabel = He4c3443d._se_v1("").intern();
        String groupCardLabel = He4c3443d._se_v1("").intern();
        labels[0] = He4c3443d._se_v1("").intern();
        labels[1] = He4c3443d._se_v1("").intern();
        labels[2] = He4c3443d._se_v1("").intern();
        labels[3] = He4c3443d._se_v1("").intern();
        labels[4] = He4c3443d._se_v1("").intern();
        labels[5] = He4c3443d._se_v1("").intern();
        labels[6] = cardLabel;
        labels[7] = groupCardLabel;
        int[] iconLefts = {};
        int[] iconTops = {};
        int[] iconWidths = {};
        int[] iconHeights = {};
        int[] labelLefts = {};
        int[] labelTops = {2003, 2003, 2003, 2003, 2318, 2318, 2318, 2318};
        int[] labelWidths = {};
        for (int i = 0; i < 8; i++) {
            addPsdImage(root, context, icons[i], iconWidths[i], iconHeights[i], iconLefts[i], iconTops[i],
                    ImageView.ScaleType.FIT_CENTER);
            addPsdText(root, context, labels[i], 48.0F, -16770963, true, 17, labelLefts[i], labelTops[i],
                    labelWidths[i], 47);
        }
    }

    private void addPsdPeerTargetPill(Context context) {
        String label = new StringBuilder(He4c3443d._se_v1("").intern())
                .append(TextUtils.isEmpty(peerName) ? "" : peerName).toString();
        int width = boundedSourceWidth(label, 36.0F, 263, 760, 96);
        int halfWidth = width / 2;
        addPsdPill(root, 533 - halfWidth, 380, width, 72, 36, -1, -2697514);
        TextView view = psdFixedText(context, label, 36.0F, -16777216, true, 17);
        addPsdView(root, view, Math.max(1, width - 84), 48, 575 - halfWidth, 392);
    }

    private void addPsdPill(FrameLayout layout, int left, int top, int width, int height, int radius, int color,
            int borderColor) {
        View view = new View(layout.getContext());
        view.setBackground(roundRect(color, Math.max(1, Math.round(radius / 3.0F)), borderColor));
        addPsdView(layout, view, width, height, left, top);
    }

    private void addPsdRecordRow(FrameLayout layout, Context context, RedPacketRecord record, boolean showAvatar,
            int top) {
        if (showAvatar) {
            addPsdView(layout,
                    recordAvatar(context,
                    MessagesController.getInstance(currentAccount).getUser(Long.valueOf(record.senderUserId)),
                    record.senderUserId, record.name, 96), 96, 96, 8, top + 28);
        } else {
            addPsdImage(layout, context, R.drawable.im_red_mode_icon, 96, 96, 8, top + 28,
                    ImageView.ScaleType.FIT_CENTER);
        }
        TextView nameView = psdFixedText(context, record.name, 39.0F, -16777216, true, 19);
        int textTop = top + 24;
        addPsdView(layout, nameView, 345, 54, 112, textTop);
        TextView amountView = psdFixedText(context, record.amountDisplay, 42.0F, -16777216, true, 21);
        // Shrink the amount text so it fits into its column.
        float textWidth = amountView.getPaint().measureText(record.amountDisplay);
        float maxWidth = AndroidUtilities.dp(s(80));
        if (textWidth > maxWidth) {
            amountView.setTextSize(0, amountView.getTextSize() * maxWidth / textWidth);
        }
        addPsdView(layout, amountView, 240, 54, 488, textTop);
        addPsdView(layout, psdFixedText(context, record.time, 30.0F, -13421773, false, 19), 600, 42, 112, top + 92);
    }

    private void addPsdRecordTab(Context context, String label, boolean selected, int left, int top) {
        FrameLayout layout = new FrameLayout(context);
        if (selected) {
            layout.addView(cutImage(context, R.drawable.im_red_record_button, ImageView.ScaleType.FIT_XY),
                    LayoutHelper.createFrame(-1, -1.0F));
        } else {
            layout.setBackground(roundRect(-1102799, 8, -1));
            layout.setElevation(px(1));
        }
        layout.setClickable(true);
        layout.setOnClickListener(view -> {
            mode = label.contains(He4c3443d._se_v1("").intern()) ? 30 : 31;
            rebuild(context);
        });
        addPsdView(root, layout, 240, 84, left, top);
        TextView textView = text(context, label, 13, -1, true);
        textView.setGravity(17);
        textView.setSingleLine(true);
        textView.setIncludeFontPadding(false);
        layout.addView(textView, LayoutHelper.createFrame(s(58), -1.0F, 51, s(4), 0.0F, 0.0F, 0.0F));
        layout.addView(new RecordChevronView(context, selected),
                LayoutHelper.createFrame(s(selected ? 14 : 12), s(selected ? 13 : 16), 21, 0.0F, 0.0F, s(3), 0.0F));
    }

    private void addPsdRedCard(Context context, int left, int top, String cardGreeting, String status,
            int greetingLeft, int greetingTop, int statusLeft, int statusTop, int labelLeft, int labelTop,
            int tagLeft, int tagTop) {
        addPsdImage(root, context, R.drawable.im_group_redpacket_bg, 484, 191, left, top, ImageView.ScaleType.FIT_XY);
        addPsdImage(root, context, R.drawable.im_group_redpacket_icon, 98, 126, left + 32, top - 25,
                ImageView.ScaleType.FIT_CENTER);
        addPsdText(root, context, redPacketCardGreeting(cardGreeting), 24.0F, status == null ? -256 : -1, true, 19,
                greetingLeft, greetingTop, 302, 35);
        if (status != null) {
            addPsdText(root, context, status, 24.0F, -1, false, 19, statusLeft, statusTop, 168, 32);
        }
        int labelColor = status == null ? -49088 : -3507604;
        addPsdText(root, context, He4c3443d._se_v1("").intern(), 24.0F, labelColor, false, 19,
                labelLeft, labelTop, 167, 32);
        addPsdText(root, context, He4c3443d._se_v1("").intern(), 18.0F, -1, false,
                21, tagLeft, tagTop, 66, 22);
    }

    private TextView addPsdSendButton(FrameLayout layout, Context context, String label, int left, int top) {
        addPsdImage(layout, context, R.drawable.im_red_send_button, 398, 124, left - 4, top - 8,
                ImageView.ScaleType.FIT_XY);
        TextView button = addPsdText(layout, context, label, 54.0F, -1, true, 17, left, top, 391, 109);
        button.setBackgroundColor(0);
        button.setClickable(true);
        return button;
    }

    private TextView addPsdText(FrameLayout layout, Context context, String text, float size, int color, boolean bold,
            int gravity, int left, int top, int width, int height) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(1, sf(size / 3.0F));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), 1);
        }
        // Widen (around the same center) or grow the box when the text does not fit.
        int neededWidth = estimateTextWidthPx(text, size) + 28;
        int neededHeight = Math.round(size * 1.25F);
        if (neededWidth > width) {
            int centerX = left + width / 2;
            width = Math.min(1125, neededWidth);
            left = centerX - width / 2;
        }
        if (neededHeight > height) {
            top = top + height / 2 - neededHeight / 2;
        } else {
            neededHeight = height;
        }
        addPsdView(layout, view, width, neededHeight, left, top);
        return view;
    }

    // Sizes and positions are given in design pixels, a third of a layout unit.
    private void addPsdView(FrameLayout layout, View view, int width, int height, int left, int top) {
        layout.addView(view,
                LayoutHelper.createFrame(s(width / 3.0F), s(height / 3.0F), 51, s(left / 3.0F), s(top / 3.0F),
                        0.0F, 0.0F));
    }

    private void addReceiveRow(Context context, FrameLayout layout, String name, String time, String amountText,
            int top) {
        FrameLayout row = new FrameLayout(context);
        layout.addView(row, LayoutHelper.createFrame(s(257), s(57), 51, s(25), s(top), 0.0F, 0.0F));
        row.addView(cutImage(context, R.drawable.im_red_detail_row, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));
        addTo(row, text(context, name, 12, -16777216, true), 120, 20, 12, 6);
        addTo(row, text(context, time, 9, -13421773, true), 150, 16, 12, 29);
        TextView amountView = text(context, amountText, 12, -16777216, true);
        amountView.setGravity(21);
        addTo(row, amountView, 90, 24, 156, 15);
    }

    private void addRedBack(Context context) {
        ImageView view = addImage(root, context, R.drawable.im_red_back_arrow, 18, 23, 21, 43,
                ImageView.ScaleType.FIT_CENTER);
        view.setClickable(true);
        view.setOnClickListener(v -> finishFragment());
    }

    private EditText addSendEditText(Context context, FrameLayout layout, String hint, int left, int top, int width,
            int height, int inputType, int gravity) {
        EditText input = sendEditText(context, hint, 12, inputType, gravity);
        addTo(layout, input, width, height, left, top);
        return input;
    }

    private void addSeparator(FrameLayout layout, int top, int color) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(color);
        addView(layout, view, 375, 1, 0, top);
    }

    private void addTo(FrameLayout layout, View view, int width, int height, int left, int top) {
        layout.addView(view, LayoutHelper.createFrame(s(width), s(height), 51, s(left), s(top), 0.0F, 0.0F));
    }

    private void addView(FrameLayout layout, View view, int width, int height, int left, int top) {
        layout.addView(view, LayoutHelper.createFrame(s(width), s(height), 51, s(left), s(top), 0.0F, 0.0F));
    }

    private void applyRedPacketRecords(JSONObject data, boolean received) {
        java.util.List<RedPacketRecord> records = received ? receivedRecords : sentRecords;
        records.clear();
        String countKey = He4c3443d._se_v1("").intern();
        String totalAmountKey = He4c3443d._se_v1("").intern();
        String totalKey = He4c3443d._se_v1("").intern();
        String totalFallback = He4c3443d._se_v1("").intern();
        if (received) {
            receivedRecordsLoaded = true;
            receivedRecordsFailed = false;
            receivedRecordTotal = opt(data, totalKey, displayAmount(opt(data, totalAmountKey, totalFallback)));
            receivedRecordCount = data != null ? data.optInt(countKey, 0) : 0;
        } else {
            sentRecordsLoaded = true;
            sentRecordsFailed = false;
            sentRecordTotal = opt(data, totalKey, displayAmount(opt(data, totalAmountKey, totalFallback)));
            sentRecordCount = data != null ? data.optInt(countKey, 0) : 0;
        }
        JSONArray items = data != null ? data.optJSONArray(He4c3443d._se_v1("").intern()) : null;
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            RedPacketRecord record = new RedPacketRecord();
            record.senderUserId = item.optLong(He4c3443d._se_v1("").intern(), 0L);
            String fallbackName = received ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
            record.name = opt(item, He4c3443d._se_v1("").intern(), fallbackName);
            record.time = opt(item, He4c3443d._se_v1("").intern(), "");
            String fallbackAmount = displayAmount(opt(item, He4c3443d._se_v1("").intern(), totalFallback));
            record.amountDisplay = opt(item, He4c3443d._se_v1("").intern(), fallbackAmount);
            records.add(record);
        }
    }

    private void bindMemberGroupPresetClearing() {
        final EditText input = greetingInput;
        if (input == null) {
            return;
        }
        input.setHint(He4c3443d._se_v1("").intern());
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus || memberGroupGreetingPresetCleared) {
                return;
            }
            memberGroupGreetingPresetCleared = true;
            input.setText("");
        });
    }

    private void adjustMemberGroupRedPacketSpacing(java.util.List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            int left = slice.leftPx;
            int top = slice.topPx;
            int w = slice.widthPx;
            int h = slice.heightPx;
            if (slice.text) {
                if (slice.index == 2) {
                    left = 423;
                    top = 1235;
                    w = 280;
                    h = 54;
                } else if (slice.index == 3) {
                    top = 1800;
                } else if (slice.index == 12) {
                    left = 491;
                } else {
                    continue;
                }
            } else {
                switch (slice.index) {
                    case 1:
                        left = 375;
                        top = 1212;
                        w = 375;
                        h = 108;
                        break;
                    case 2:
                        top = 818;
                        h = 116;
                        break;
                    case 3:
                        top = 699;
                        break;
                    case 4:
                        left = 154;
                        top = 690;
                        w = 52;
                        h = 64;
                        break;
                    case 5:
                        top = 664;
                        h = 116;
                        break;
                    case 7:
                        top = 470;
                        h = 116;
                        break;
                    case 11:
                        h = 1694;
                        break;
                    default:
                        continue;
                }
            }
            slice.view.setLayoutParams(LayoutHelper.createFrame(
                    s(w / 3f),
                    s(h / 3f),
                    Gravity.TOP | Gravity.LEFT,
                    s(left / 3f),
                    s(top / 3f),
                    0,
                    0));
        }
    }

    private void advance(Context context) {
        mode = (mode + 1) % 7;
        rebuild(context);
    }

    private void bindSendInputs() {
        if (amountInput != null) {
            amountInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    amount = editable == null ? "" : editable.toString().trim();
                    updateSendAmountText();
                }
            });
        }
        if (countInput != null) {
            countInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    if (isMemberGroupRedPacketSendMode()) {
                        memberGroupCountText = editable == null ? "" : editable.toString();
                    }
                    try {
                        count = Integer.parseInt(editable == null ? "" : editable.toString().trim());
                    } catch (Exception ignored) {
                        count = 0;
                    }
                }
            });
        }
        if (greetingInput != null) {
            greetingInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    greeting = editable == null ? "" : editable.toString().trim();
                }
            });
        }
        updateSendInputsFromState();
    }

    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private static class RedPacketRecord {
        String name;
        String time;
        String amountDisplay;
        long senderUserId;
    }
}
