package org.telegram.ui;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private static final float SELL_COIN_OPTION_HEIGHT = 52.2f;
    private static final String[] SELL_COIN_INSTRUCTIONS;

    private FrameLayout content;
    private boolean userSelectedSellPayMethod;
    private String selectedSellPayMethod;
    private boolean userSelectedSellSplit;
    private boolean sellSplit;
    private boolean qaPreview;
    private CoinOrder order;

    private void addSellOptionControls(Context context) {
        addSellPayMethodOption(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_sell_coin_s1_027, 249f, 1762f, 229f, 90f, 282f, 1778f, 62f, 62f, 163f + 6f, 1774f, R.drawable.im_sell_coin_s1_016, 345f, 1789f, 90f, 35f);
        addSellPayMethodOption(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_sell_coin_s1_025, 695f, 1763f, 217f, 90f, 702f + 6f, 1773f, 63f, 63f, 614f, 1774f, R.drawable.im_sell_coin_s1_020, 781f, 1790f, 115f, 35f);
    }

    private ImageView addSourceImage(FrameLayout parent, Context context, int resId, float x, float y, float w, float h, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        imageView.setClickable(false);
        addSourceRect(parent, imageView, x, y, w, h);
        return imageView;
    }

    private void addSourceRect(FrameLayout parent, View view, float x, float y, float w, float h) {
        parent.addView(view, LayoutHelper.createFrame(sourceSize(w), sourceSize(h), Gravity.LEFT | Gravity.TOP, sourceSize(x), sourceSize(y), 0, 0));
    }

    private void addSellOptionTextRect(TextView textView, float x, float y, float w, float h) {
        addSourceRect(content, textView, x - 9f, y - ((SELL_COIN_OPTION_HEIGHT - h) / 2f), w + 18f, SELL_COIN_OPTION_HEIGHT);
    }

    private void addSellSplitOption(Context context, boolean split, String text, int iconRes, float x, float y, float w, float h, float checkX, float checkY, int checkRes, float textX, float textY, float textW, float textH) {
        boolean selected = userSelectedSellSplit && sellSplit == split;
        addSourceImage(content, context, selected ? R.drawable.im_sell_coin_s1_024 : iconRes, x, y, w, h, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, checkRes, checkX, checkY, 67f, 67f, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(content, context, selected ? R.drawable.im_sell_coin_s1_019 : R.drawable.im_sell_coin_s1_023, checkX + 14f, checkY + 13f, 37f, 37f, ImageView.ScaleType.FIT_CENTER);
        TextView optionText = text(context, text, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        optionText.setGravity(Gravity.CENTER);
        optionText.setSingleLine(true);
        optionText.setIncludeFontPadding(false);
        addSellOptionTextRect(optionText, textX, textY, textW, textH);
    }

    private void addSellPayMethodOption(Context context, String method, String text, int iconRes, float x, float y, float w, float h, float iconX, float iconY, float iconW, float iconH, float checkX, float checkY, int checkRes, float textX, float textY, float textW, float textH) {
        boolean selected = userSelectedSellPayMethod && method.equals(selectedSellPayMethod);
        int bgRes = selected ? R.drawable.im_sell_coin_s1_024 : R.drawable.im_sell_coin_s1_026;
        addSourceImage(content, context, bgRes, x, y, w, h, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, iconRes, iconX, iconY, iconW, iconH, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(content, context, checkRes, checkX, checkY, 67f, 67f, ImageView.ScaleType.FIT_CENTER);
        int checkMarkRes = selected ? R.drawable.im_sell_coin_s1_017 : R.drawable.im_sell_coin_s1_021;
        addSourceImage(content, context, checkMarkRes, checkX + 14f, checkY + 13f, 37f, 37f, ImageView.ScaleType.FIT_CENTER);
        TextView label = text(context, text, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        label.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        label.setLetterSpacing(StringDecoder.decodeString("").intern().equals(method) ? 0.1f : 0.075f);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        addSellOptionTextRect(label, textX, textY, textW, textH);
    }

    private void addSellNoticePanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xFFF2F2F2, 8f, 0x00FFFFFF, 0f));
        addView(content, panel, 321f, 128.7f, 25.7f, 301.3f);
        TextView notice = text(context, StringDecoder.decodeString("").intern(), 10f, 0xFF7E1010, false);
        notice.setGravity(Gravity.CENTER);
        addView(content, notice, 70f, 16f, 149.7f, 310f);
        FrameLayout bullet = new FrameLayout(context);
        bullet.setBackground(roundRect(0xFFFFFFFF, 5f, 0xFF999999, 1f));
        addView(content, bullet, 304.3f, 93.3f, 35f, 325.3f);
        addNoticeLines(context, bullet);
    }

    private int addSellReceiptNotice(Context context) {
        ImageView panel = addSourceImage(content, context, R.drawable.im_sell_detail_notice_panel, 20f, 1528f, 1086f, 234f, ImageView.ScaleType.FIT_XY);
        TextView title = text(context, StringDecoder.decodeString("").intern(), 12f, 0xFF900000, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        title.setLetterSpacing(0.1f);
        title.setGravity(Gravity.CENTER);
        addSourceRect(content, title, 486f, 1530f, 100f, 52f);

        TextView body = text(context, StringDecoder.decodeString("").intern(), 12f, 0xFF7C0000, false);
        body.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        body.setLetterSpacing(0.1f);
        body.setLineSpacing(px(6f), 1f);
        addSourceRect(content, body, 57f, 1612f, 1013f, 102f);

        // Grow the body and its panel when the text needs more room than the fixed rect.
        body.measure(View.MeasureSpec.makeMeasureSpec(body.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int heightDiff = Math.max(0, body.getMeasuredHeight() - body.getLayoutParams().height);
        body.getLayoutParams().height += heightDiff;
        panel.getLayoutParams().height += heightDiff;
        return heightDiff;
    }

    private void addSellStrictTextRect(FrameLayout parent, TextView textView, GatSellCoinHandoffData.TextSpec spec) {
        if (StringDecoder.decodeString("").intern().equals(spec.textId)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(10f));
            textView.setSingleLine(false);
            textView.setMaxLines(2);
            textView.setGravity(Gravity.LEFT | Gravity.TOP);
            addSourceRect(parent, textView, spec.xPx, spec.yPx - 10f, 530f, 94f);
            return;
        }
        // Enlarge the rect so the scaled text is not clipped, keeping it centered on the spec.
        float height = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float padding = Math.max(18f, spec.sizeSp * 3f * 0.45f);
        float x = spec.gravity == Gravity.CENTER ? spec.xPx - padding / 2f : spec.xPx;
        float y = spec.yPx - (height - spec.hPx) / 2f;
        float w = spec.wPx + padding;
        if (StringDecoder.decodeString("").intern().equals(spec.textId)) {
            w = Math.max(w, 520f);
        }
        if (StringDecoder.decodeString("").intern().equals(spec.textId)) {
            w = Math.max(w, 150f);
            x = spec.xPx + spec.wPx / 2f - w / 2f;
        }
        boolean shifted = !qaPreview
                && (StringDecoder.decodeString("").intern().equals(spec.textId)
                || StringDecoder.decodeString("").intern().equals(spec.textId));
        addSourceRect(parent, textView, x, shifted ? y + 21f : y, w, height);
    }

    private int addSellNoticeText(Context context) {
        ImageView notice = addSourceImage(content, context, R.drawable.im_sell_form_notice_panel, 65f, 850f, 987f, 713f, ImageView.ScaleType.FIT_XY);
        TextView title = text(context, StringDecoder.decodeString("").intern(), 12f, 0xFF7E1010, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        addSourceRect(content, title, 478f, 866f, 160f, 52f);

        int lineHeight = px(24f);
        int[] noteTops = {873, 948, 1029, 1105, 1253};
        int[] baseLines = {1, 1, 1, 2, 3};
        float[][] bulletTops = {
            {923.5f},
            {1007.5f},
            {1083.5f},
            {1158.5f, 1235.5f},
            {1304.5f, 1384.5f},
        };
        float[] letterSpacings = {0.025f, 0.025f, 0.0f, -0.005f, -0.005f};
        int heightDiff = 0;
        for (int i = 0; i < SELL_COIN_INSTRUCTIONS.length; i++) {
            String text = SELL_COIN_INSTRUCTIONS[i];
            String number = text.substring(3);
            TextView noteText = text(context, number, 12f, 0xFF780000, false);
            noteText.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
            noteText.setIncludeFontPadding(false);
            noteText.setLetterSpacing(letterSpacings[i]);
            noteText.setLineSpacing(lineHeight - noteText.getPaint().getFontMetricsInt(null), 1f);
            float noteX = i < 3 ? 147f : 140f;
            FrameLayout.LayoutParams noteParams = LayoutHelper.createFrame(sourceSize(1019f - noteX), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            noteParams.leftMargin = AndroidUtilities.dp(sourceSize(noteX));
            int noteTopWithExtra = heightDiff;
            content.addView(noteText, noteParams);
            noteText.measure(View.MeasureSpec.makeMeasureSpec(noteParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Rect bounds = new Rect();
            noteText.getPaint().getTextBounds(number, 0, number.length(), bounds);
            // Place the top of the first line's glyphs at the editor's Y.
            int firstTextCenter = AndroidUtilities.dp(sourceSize(noteTops[i] + 81f)) + noteTopWithExtra;
            noteParams.topMargin = firstTextCenter - noteText.getLayout().getLineBaseline(0) - bounds.top;
            noteParams.height = noteText.getMeasuredHeight();

            TextView numberText = text(context, (i + 1) + StringDecoder.decodeString("").intern(), 10.666667f, 0xFF780000, false);
            numberText.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
            numberText.setIncludeFontPadding(false);
            numberText.setLetterSpacing(0.004f);
            FrameLayout.LayoutParams numberParams = LayoutHelper.createFrame(sourceSize(30f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            numberParams.leftMargin = AndroidUtilities.dp(sourceSize(110f));
            content.addView(numberText, numberParams);
            numberText.measure(View.MeasureSpec.makeMeasureSpec(numberParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            numberParams.topMargin = noteParams.topMargin + noteText.getLayout().getLineBaseline(0) - numberText.getBaseline();
            numberParams.height = numberText.getMeasuredHeight();

            int lineCount = noteText.getLineCount();
            for (int line = 0; line < lineCount; line++) {
                if (i == SELL_COIN_INSTRUCTIONS.length - 1 && line == lineCount - 1) {
                    continue;
                }
                View rule = new View(context);
                GradientDrawable ruleBackground = new GradientDrawable();
                ruleBackground.setShape(GradientDrawable.LINE);
                ruleBackground.setStroke(Math.max(1, AndroidUtilities.dp(0.5f)), 0xFF999999, sf(2f * 2f / 3f) * AndroidUtilities.density, sf(1.5f * 2f / 3f) * AndroidUtilities.density);
                rule.setBackground(ruleBackground);
                FrameLayout.LayoutParams ruleParams = LayoutHelper.createFrame(sourceSize(923f), 1, Gravity.LEFT | Gravity.TOP);
                ruleParams.leftMargin = AndroidUtilities.dp(sourceSize(98f));
                int baseline = noteParams.topMargin + noteText.getLayout().getLineBaseline(line) + noteText.getLayout().getLineDescent(line);
                // The notice panel grows downward here, so absolute editor Y must include
                // previously inserted lines instead of being reused directly.
                ruleParams.topMargin = line < bulletTops[i].length
                    ? Math.max(AndroidUtilities.dp(sourceSize(bulletTops[i][line] + 81f)) + noteTopWithExtra, baseline + px(2f))
                    : baseline + px(4f);
                content.addView(rule, ruleParams);
            }
            int visibleBaseLines = baseLines[i];
            heightDiff += Math.max(0, lineCount - visibleBaseLines) * lineHeight;
            if (i == SELL_COIN_INSTRUCTIONS.length - 1) {
                int reservedHeight = noteParams.height;
                GatChatAppearanceSettings.applyFontScale(noteText, currentAccount);
                noteText.measure(View.MeasureSpec.makeMeasureSpec(noteParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                noteParams.height = Math.max(reservedHeight, noteText.getMeasuredHeight());
                heightDiff += noteParams.height - reservedHeight;
            }
        }
        notice.getLayoutParams().height += heightDiff;
        return heightDiff;
    }

    private void addSimpleOption(Context context, String text, float x, float y, boolean selected) {
        FrameLayout option = new FrameLayout(context);
        option.setBackground(roundRect(0xFFFFFFFF, 5f, 0x00FFFFFF, 0f));
        option.setElevation(px(2f));
        addView(content, option, 50.7f, 22.7f, x, y);
        TextView label = text(context, text, 12f, 0xFF001DBA, true);
        label.setGravity(Gravity.CENTER);
        option.addView(label, LayoutHelper.createFrame(-1, -1.0f));
    }

    private void addStatusSpace(Context context, float y) {
        View space = new View(context);
        space.setBackgroundColor(0xFFFFFFFF);
        addView(content, space, 375f, y, 0f, 0f);
    }

    private void addSellHandoffHotZones(Context context, GatSellCoinHandoffData.StateSpec state) {
        addHotZone(context, 0f, 148f, 170f, 166f, v -> finishFragment());
        if (StringDecoder.decodeString("").intern().equals(state.stateId)) {
            addHotZone(context, 165f, 1760f, 312f, 112f, v -> selectSellPayMethod(context, StringDecoder.decodeString("").intern()));
            addHotZone(context, 601f, 1760f, 324f, 112f, v -> selectSellPayMethod(context, StringDecoder.decodeString("").intern()));
            addHotZone(context, 446f, 1968f, 203f, 111f, v -> openSellConfirmation(context));
        } else if (StringDecoder.decodeString("").intern().equals(state.stateId)) {
            addHotZone(context, 943f, 246f, 158f, 70f, v -> openTradeSupport());
            CoinOrder current = currentOrder(true);
            if (canCancelSellOrder(current)) {
                addHotZone(context, 265f, 1720f, 183f, 92f, v -> openSellDetailConfirmation(context, false));
            }
            if (current.canConfirmReceipt) {
                addHotZone(context, 700f, 1720f, 183f, 92f, v -> openSellDetailConfirmation(context, true));
            }
        }
    }
}
