/*
 * Renders a chat message's structured payload as a card that is drawn in place of its text. The
 * constructor runs the payload parsers on the raw message. It then builds a vertical LinearLayout
 * through one builder, picked in a fixed priority order: public sell card, group bot, collect
 * share, red packet, transfer, contact, group, and finance order as the fallback. The card is then
 * measured and laid out once at a width derived from the message. getSize reports that width and
 * the measured height to the text layout, and draw paints the prebuilt view clipped to a rounded
 * path. fromMessage and matches let callers reuse a span only while every input that shaped it is
 * unchanged.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;

/**
 * Draws a business card in place of a chat message's payload text.
 */
public final class GatBusinessCardSpan extends ReplacementSpan {

    /**
     * Root vertical layout, built and laid out by hand in the constructor; it is never attached to
     * a window, so draw paints it directly and it never re-measures itself.
     */
    private final LinearLayout card;
    /**
     * Rounded rectangle matching the measured card, with 10dp corners, or square corners when a
     * public sell card is shown.
     */
    private final Path cardClip;
    private final int width;
    private final int height;
    private final String source;
    private final boolean outgoing;
    /**
     * True only when overlays are allowed and the message is a live, unforwarded post in its own
     * group or channel; it turns on the mention line and the compact footer.
     */
    private final boolean groupBotMentionContext;
    private final int currentAccount;
    private final String orderRole;
    private final String packetStatus;
    private final String orderStatus;
    /**
     * Empty when there is no public sell card; it serves both as a key in matches and as a flag in
     * getArtworkInset.
     */
    private final String publicSellKey;
    /**
     * Captured along with messageFontSize so matches can tell when a text-size change makes the
     * prebuilt layout stale.
     */
    private final float fontScale;
    private final int messageFontSize;
    /**
     * Set only by buildGroupBot and null for every other card type; hit testing and
     * usesNativeBubble depend on it.
     */
    private View groupBotDraw;
    /**
     * Assigned by footer(), which every build branch calls, so it is non-null once the constructor
     * returns.
     */
    private TextView footer;

    GatBusinessCardSpan(MessageObject messageObject, String orderRole,
                        String packetStatus, String orderStatus,
                        GatPublicSellCard publicSellCard,
                        boolean allowGroupBotOverlay) {
        Context context = ApplicationLoader.applicationContext;
        source = messageObject.messageOwner.message;
        outgoing = messageObject.isOutOwner();
        groupBotMentionContext = isGroupBotMentionContext(messageObject, allowGroupBotOverlay);
        currentAccount = messageObject.currentAccount;
        this.orderRole = orderRole;
        this.packetStatus = packetStatus;
        this.orderStatus = orderStatus;
        // An absent card maps to the empty key, the same mapping matches applies, so the two
        // values compare consistently.
        publicSellKey = publicSellCard == null ? "" : publicSellCard.key();
        width = widthFor(messageObject);
        fontScale = context.getResources().getConfiguration().fontScale;
        messageFontSize = SharedConfig.fontSize;
        card = column(context);
        // All parsers run up front; when several would accept the same text, the order of the
        // branches below decides which card wins.
        GatChatActivity.RedPacketPayload redPacket =
                GatChatActivity.RedPacketPayload.parse(source);
        GatChatActivity.TransferPayload transfer =
                GatChatActivity.TransferPayload.parse(source);
        GatChatActivity.ContactCardPayload contact =
                GatChatActivity.ContactCardPayload.parse(source);
        GatChatActivity.GroupCardPayload group =
                GatChatActivity.GroupCardPayload.parse(source);
        GatCollectShare collect = GatCollectShare.parse(source);
        GatGroupBotCard groupBot = GatGroupBotCard.parse(source);
        // A public sell card supplies its own view; the empty, unpadded footer only reserves an
        // 18dp strip below it.
        if (publicSellCard != null) {
            card.addView(publicSellCard.createView(context, width));
            footer("", 0);
            footer.setPadding(0, 0, 0, 0);
            footer.setMinimumHeight(AndroidUtilities.dp(18));
        } else if (groupBot != null) {
            buildGroupBot(groupBot);
        } else if (collect != null) {
            buildCollect(collect);
        } else if (redPacket != null) {
            buildPacket(redPacket);
        } else if (transfer != null) {
            buildTransfer(transfer);
        } else if (contact != null) {
            buildIdentity(false, contact.displayName(), "");
        } else if (group != null) {
            buildIdentity(true, group.displayTitle(), group.memberLine());
        } else {
            // Fallback branch. When a caller has checked supports and every other parser returned
            // null, the finance order parse is the one that succeeded, so buildOrder gets a
            // non-null payload.
            buildOrder(GatChatActivity.FinanceOrderPayload.parse(source));
        }
        // Exact width with an unspecified height lets the card grow to its content; the explicit
        // layout is needed because no parent view ever positions it.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = card.getMeasuredHeight();
        card.layout(0, 0, width, height);
        cardClip = new Path();
        cardClip.addRoundRect(0, 0, width, height,
                publicSellCard == null ? AndroidUtilities.dp(10) : 0,
                publicSellCard == null ? AndroidUtilities.dp(10) : 0,
                Path.Direction.CW);
    }

    private void buildPacket(GatChatActivity.RedPacketPayload payload) {
        // The packet counts as opened, and is drawn muted, when its status equals any of six fixed
        // status strings.
        boolean opened = StringDecoder._se_v1("").intern().equals(packetStatus)
                || StringDecoder._se_v1("").intern().equals(packetStatus)
                || StringDecoder._se_v1("").intern().equals(packetStatus)
                || StringDecoder._se_v1("").intern().equals(packetStatus)
                || StringDecoder._se_v1("").intern().equals(packetStatus)
                || StringDecoder._se_v1("").intern().equals(packetStatus);
        // Without a cached payment state this status is always shown muted
        if (StringDecoder._se_v1("").intern().equals(packetStatus)
                && GatPaymentCardStateCache.get(currentAccount,
                StringDecoder._se_v1("").intern(),
                payload.redPacketId) == null) {
            opened = true;
        }
        // Muted background for opened packets, saturated background otherwise; the text and footer
        // colors below follow the same choice.
        card.setBackgroundColor(opened ? 0xffe4b1a9 : 0xffc74430);
        LinearLayout body = body(R.drawable.im_group_redpacket_icon, 32, 41);
        if (opened) {
            // body() returns the text column; its parent is the row, whose first child is the
            // icon.
            LinearLayout wrapper = (LinearLayout) body.getParent();
            ImageView imageView = (ImageView) wrapper.getChildAt(0);
            ColorMatrix matrix = new ColorMatrix();
            // Cuts saturation to 20% and sets alpha to 140 of 255, about 55%, so an opened
            // packet's icon looks faded.
            matrix.setSaturation(0.20f);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
            imageView.setImageAlpha(140);
        }
        // addText drops empty values, so a missing greeting or status leaves no blank line.
        addText(body, payload.greeting, 14, opened ? 0xff98665c : 0xffffff00, true, 0);
        addText(body, packetStatus, 11, opened ? 0xff876b65 : 0xffffffff, false, 6);
        footer(StringDecoder._se_v1("").intern(), opened ? 0xfff7eeec : 0xfffff2ee);
    }

    private void buildCollect(GatCollectShare collect) {
        card.setBackgroundColor(Color.WHITE);
        LinearLayout body = body(R.drawable.im_collect_empty_icon, 32, 36);
        TextView title = text(collect.title, 15, 0xff222222, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(title, new LinearLayout.LayoutParams(-1, -2));
        // With a positive count the number is prefixed to a fixed suffix, e.g. 3 images gives "3"
        // followed by that suffix; zero or a negative count uses a fixed text instead.
        String summary = collect.imageCount > 0
                ? collect.imageCount + StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        addText(body, summary, 12, 0xff777777, false, 8);
        footer(StringDecoder._se_v1("").intern(), 0xfff3f6fa);
    }

    private void buildGroupBot(GatGroupBotCard group) {
        card.setBackgroundColor(Color.WHITE);
        String fullText = group.text;
        // Finds the end of the first line; with no newline the whole text counts as the first
        // line.
        int firstLine = fullText.indexOf('\n');
        if (firstLine < 0) firstLine = fullText.length();
        // A mention row is added only in mention context and only when the first line equals one
        // fixed string.
        if (groupBotMentionContext &&
                StringDecoder._se_v1("").intern().equals(fullText.substring(0, firstLine))) {
            TextView mention = text(fullText.substring(0, firstLine), messageFontSize,
                    Theme.getColor(outgoing ? Theme.key_chat_messageLinkOut :
                            Theme.key_chat_messageLinkIn), false);
            // Re-sets the size in pixels from dp, so the mention follows the chat font-size
            // setting without the system font scale that sp sizing would add.
            mention.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(messageFontSize));
            mention.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(2),
                    AndroidUtilities.dp(10), AndroidUtilities.dp(2));
            card.addView(mention, new LinearLayout.LayoutParams(-1, -2));
            // Drops the first line and its newline; if the text was only that line, nothing is
            // left for the body.
            fullText = (firstLine == fullText.length()) ? "" : fullText.substring(firstLine + 1);
        }
        // The drawing is scaled from its native dp width to the card width, and its height keeps
        // the aspect ratio. For example, a 480px card with a 240dp by 120dp drawing gets a height
        // of 480 × 120 / 240 = 240px.
        float dpWidth = GatAssistantDrawCard.widthDp(group.draw);
        groupBotDraw = GatAssistantDrawCard.create(card.getContext(),
                width / (float) AndroidUtilities.dp(dpWidth),
                group.draw, "");
        card.addView(groupBotDraw, new LinearLayout.LayoutParams(
                width, Math.round(width * GatAssistantDrawCard.heightDp(group.draw) / dpWidth)));
        if (!fullText.isEmpty()) {
            TextView body = text(fullText, 13, 0xff000000, false);
            body.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6),
                    AndroidUtilities.dp(10), AndroidUtilities.dp(6));
            card.addView(body, new LinearLayout.LayoutParams(-1, -2));
        }
        footer("", 0xffffffff);
        // In mention context the footer is compact: no vertical padding, 10dp text set in pixels,
        // and a minimum height of 22dp instead of 30dp.
        if (groupBotMentionContext) {
            footer.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(90), 0);
            footer.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(10));
            footer.setMinimumHeight(AndroidUtilities.dp(22));
        }
    }

    private void buildTransfer(GatChatActivity.TransferPayload payload) {
        card.setBackgroundColor(0xffff9f18);
        LinearLayout body = body(R.drawable.im_transfer_card_icon, 39, 32);
        // Reduces the row's vertical padding from 16dp to 8dp so the three single-line transfer
        // texts fit in a tighter card.
        LinearLayout wrapper = (LinearLayout) body.getParent();
        wrapper.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(8),
                AndroidUtilities.dp(14), AndroidUtilities.dp(8));
        addTransferText(body, payload.amountDisplay, 18, true, 0);
        addTransferText(body, StringDecoder._se_v1("").intern() +
                payload.targetName, 11, false, 2);
        // The memo line appears only when the payload reports a user-entered memo.
        if (payload.hasUserMemo()) addTransferText(body, payload.memo, 11, false, 2);
        footer(StringDecoder._se_v1("").intern(), 0xfffff6e9);
    }

    private void buildIdentity(boolean group, String title, String status) {
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(Color.WHITE);
        shell.setCornerRadius(AndroidUtilities.dp(10));
        shell.setStroke(AndroidUtilities.dp(1), 0xffd3d8e8);
        card.setBackground(shell);
        card.setClipToOutline(true);
        View accent = new View(card.getContext());
        // A 4dp colored strip across the top tells group cards apart from contact cards.
        accent.setBackgroundColor(group ? 0xff13b7a7 : 0xff2d8cff);
        card.addView(accent, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(4)));
        LinearLayout body = body(group ? R.drawable.im_chat_more_group_card :
                R.drawable.im_chat_more_card, 36, 36);
        addText(body, group ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                11, group ? 0xff118a80 : 0xff2d75d6, false, 0);
        addText(body, title, 16, 0xff000000, true, 5);
        // Contacts pass an empty status, which addText skips, so only group cards get a member
        // line.
        addText(body, status, 11, 0xff666666, false, 5);
        footer(group ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                0xfff3f6fa);
    }

    private void buildOrder(GatChatActivity.FinanceOrderPayload order) {
        GradientDrawable shell = new GradientDrawable();
        String grayStatus = StringDecoder._se_v1("").intern();
        String greenStatus = StringDecoder._se_v1("").intern();
        String otherGrayStatus = StringDecoder._se_v1("").intern();
        // Two fixed statuses give a gray card and one fixed status gives a green card; any other
        // status, including null, gives the orange card.
        boolean gray = grayStatus.equals(orderStatus) || otherGrayStatus.equals(orderStatus);
        shell.setColor(gray ? 0xffdadde3 :
                greenStatus.equals(orderStatus) ? 0xffa9d6bc : 0xfff3bf87);
        shell.setCornerRadius(AndroidUtilities.dp(10));
        card.setBackground(shell);
        card.setClipToOutline(true);
        // Normalizes the method by lower-casing it with Locale.US and removing one fixed substring
        // before matching it against three known method keys.
        String method = order.method.toLowerCase(Locale.US)
                .replace(StringDecoder._se_v1("").intern(), "");
        // Default icon, kept when the method matches none of the three keys.
        int icon = R.drawable.im_bind_wechat_icon;
        String methodName;
        if (method.equals(StringDecoder._se_v1("").intern())) {
            icon = R.drawable.im_bind_alipay_icon;
            methodName = StringDecoder._se_v1("").intern();
        } else if (method.equals(StringDecoder._se_v1("").intern())) {
            icon = R.drawable.im_bind_bank_icon;
            methodName = StringDecoder._se_v1("").intern();
        } else if (method.equals(StringDecoder._se_v1("").intern())) {
            icon = R.drawable.im_bind_usdt_icon;
            methodName = StringDecoder._se_v1("").intern();
        } else {
            methodName = StringDecoder._se_v1("").intern();
        }
        LinearLayout body = body(icon, 32, 32);
        ((View) body.getParent()).setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(8),
                AndroidUtilities.dp(14), AndroidUtilities.dp(8));
        TextView amount = addOrderText(body, order.amountDisplay(), 20, true, 0);
        // Space left for the amount: card width minus 14dp padding on each side, the 32dp icon,
        // the 12dp margin and 1dp of slack, at least 1. At density 2 with a 480px card this is 480
        // − 56 − 64 − 24 − 2 = 334px.
        float maxAmountWidth = Math.max(1, width - AndroidUtilities.dp(14) * 2 -
                AndroidUtilities.dp(32) - AndroidUtilities.dp(12) -
                AndroidUtilities.dp(1));
        float amountWidth = amount.getPaint().measureText(order.amountDisplay());
        // Shrinks the text size in proportion so the whole amount fits instead of being
        // ellipsized. For example, 400px of text at 40px size becomes 40 × 334 / 400 ≈ 33.4px.
        if (amountWidth > maxAmountWidth) {
            amount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    amount.getTextSize() * maxAmountWidth / amountWidth);
        }
        addOrderText(body, methodName + GatNativeChat.orderTitle(
                order.isWithdraw(), orderRole), 13, true, 2);
        // The black color from addOrderText is replaced with a color that depends on the status,
        // and the status is shown as a small white badge.
        TextView status = addOrderText(body, orderStatus, 11, true, 2);
        status.setTextColor(GatNativeChat.orderStatusColor(orderStatus));
        status.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(2),
                AndroidUtilities.dp(6), AndroidUtilities.dp(2));
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(0xffffffff);
        badgeBackground.setCornerRadius(AndroidUtilities.dp(4));
        status.setBackground(badgeBackground);
        // addOrderText created the view at full width; switching to wrap-content makes the badge
        // hug the text.
        status.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The footer background uses the same three tiers as the card shell: gray, green or
        // orange.
        footer(order.isWithdraw() ? StringDecoder._se_v1("").intern() :
                StringDecoder._se_v1("").intern(),
                !grayStatus.equals(orderStatus) && !otherGrayStatus.equals(orderStatus)
                        ? greenStatus.equals(orderStatus) ? 0xffeaf5ee : 0xfffff3e5
                        : 0xffeef0f3);
        footer.setTextColor(order.isWithdraw() ? 0xff168342 : 0xffc10000);
    }

    /**
     * Builds a padded row holding the icon and a weighted text column, appends it to the card, and
     * returns the column; callers reach the icon through the column's parent at index 0.
     */
    private LinearLayout body(int icon, int iconWidth, int iconHeight) {
        LinearLayout row = new LinearLayout(card.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(16),
                AndroidUtilities.dp(14), AndroidUtilities.dp(16));
        // Keeps every body row at least 82dp tall, however little text it holds.
        row.setMinimumHeight(AndroidUtilities.dp(82));
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        row.addView(icon(icon), new LinearLayout.LayoutParams(AndroidUtilities.dp(iconWidth),
                AndroidUtilities.dp(iconHeight)));
        LinearLayout text = column(card.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.leftMargin = AndroidUtilities.dp(12);
        row.addView(text, params);
        return text;
    }

    /**
     * Adds the bottom strip to the card and stores it in the footer field; the 90dp right padding
     * keeps footer text clear of the right edge.
     */
    private void footer(String value, int color) {
        footer = text(value, 10, 0xff6b7890, false);
        footer.setBackgroundColor(color);
        footer.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6),
                AndroidUtilities.dp(90), AndroidUtilities.dp(6));
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setMinimumHeight(AndroidUtilities.dp(30));
        card.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }

    private static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * setTextSize with a plain number uses sp, so these sizes scale with the system font scale
     * unless a caller re-sets them in pixels.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(card.getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * Null or empty values add nothing, so optional payload fields never leave an empty gap.
     */
    private void addText(LinearLayout parent, String value, int size, int color,
                         boolean bold, int topDp) {
        if (TextUtils.isEmpty(value)) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = AndroidUtilities.dp(topDp);
        parent.addView(text(value, size, color, bold), params);
    }

    /**
     * Returns the view so buildOrder can resize, recolor or restyle it; the text is single-line
     * and ellipsized at the end.
     */
    private TextView addOrderText(LinearLayout parent, String value, int size,
                                  boolean bold, int topDp) {
        TextView view = text(value, size, 0xff000000, bold);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = AndroidUtilities.dp(topDp);
        parent.addView(view, params);
        return view;
    }

    /**
     * White, single-line variant for text on the transfer card's colored background.
     */
    private void addTransferText(LinearLayout parent, String value, int size,
                                 boolean bold, int topDp) {
        TextView view = text(value, size, 0xffffffff, bold);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = AndroidUtilities.dp(topDp);
        parent.addView(view, params);
    }

    private ImageView icon(int resource) {
        ImageView icon = new ImageView(card.getContext());
        icon.setImageResource(resource);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return icon;
    }

    /**
     * Wraps the drawable so its intrinsic size no longer raises the view's minimum width or
     * height.
     */
    private void skin(View view, int resource) {
        view.setBackground(new InsetDrawable(view.getContext().getDrawable(resource), 0) {
            @Override public int getMinimumHeight() { return 0; }
            @Override public int getMinimumWidth() { return 0; }
        });
    }

    /**
     * Caps the card at 240dp, otherwise uses the message's text width less 4dp, and never goes
     * below 1. At density 2 with a 400px text width this gives min(480, 396) = 396.
     */
    static int widthFor(MessageObject object) {
        return Math.max(1, Math.min(AndroidUtilities.dp(240),
                object.getMaxMessageTextWidth() - AndroidUtilities.dp(4)));
    }

    /**
     * A negative dialog id marks a group or channel; the peer's chat or channel id must equal the
     * negated dialog id, the message must not be forwarded, and it must not be any kind of
     * preview.
     */
    private static boolean isGroupBotMentionContext(MessageObject messageObject,
                                                    boolean allowGroupBotOverlay) {
        return allowGroupBotOverlay && messageObject.getDialogId() < 0 &&
                messageObject.messageOwner.peer_id != null &&
                (messageObject.messageOwner.peer_id.chat_id == -messageObject.getDialogId() ||
                        messageObject.messageOwner.peer_id.channel_id == -messageObject.getDialogId()) &&
                messageObject.messageOwner.fwd_from == null &&
                !messageObject.preview && !messageObject.previewForward &&
                !messageObject.sendPreview && !messageObject.isRepostPreview;
    }

    /**
     * Uses the same seven parsers as the constructor, so it is true exactly when the constructor
     * can pick a payload-based card.
     */
    static boolean supports(String raw) {
        return GatGroupBotCard.parse(raw) != null ||
                GatCollectShare.parse(raw) != null ||
                GatChatActivity.RedPacketPayload.parse(raw) != null ||
                GatChatActivity.TransferPayload.parse(raw) != null ||
                GatChatActivity.FinanceOrderPayload.parse(raw) != null ||
                GatChatActivity.ContactCardPayload.parse(raw) != null ||
                GatChatActivity.GroupCardPayload.parse(raw) != null;
    }

    /**
     * Only type 0 messages with spanned text are searched; a span is returned only when exactly
     * one is attached, and zero or several yield null.
     */
    public static GatBusinessCardSpan fromMessage(MessageObject messageObject) {
        if (messageObject == null || messageObject.type != 0 ||
                !(messageObject.messageText instanceof Spanned)) return null;
        GatBusinessCardSpan[] existing = ((Spanned) messageObject.messageText).getSpans(0,
                messageObject.messageText.length(), GatBusinessCardSpan.class);
        return existing.length == 1 ? existing[0] : null;
    }

    /**
     * Compares every input the constructor used to build the layout. If any differs, such as the
     * status strings, the width or the font settings, the cached card is stale and the caller must
     * build a new span.
     */
    boolean matches(MessageObject messageObject, String orderRole, String packetStatus,
                    String orderStatus, GatPublicSellCard publicSellCard,
                    boolean allowGroupBotOverlay) {
        return source.equals(messageObject.messageOwner.message) &&
                outgoing == messageObject.isOutOwner() &&
                groupBotMentionContext ==
                        isGroupBotMentionContext(messageObject, allowGroupBotOverlay) &&
                this.orderRole.equals(orderRole) && this.packetStatus.equals(packetStatus) &&
                this.orderStatus.equals(orderStatus) &&
                this.publicSellKey.equals(publicSellCard == null ? "" : publicSellCard.key()) &&
                width == widthFor(messageObject) &&
                this.messageFontSize == SharedConfig.fontSize &&
                fontScale == ApplicationLoader.applicationContext.getResources()
                        .getConfiguration().fontScale;
    }

    public int getCardWidth() { return width; }

    /**
     * Zero without a public sell card; otherwise it scales with the width. For example, a 539px
     * card gives 8 for financial cards and 7 for others.
     */
    public int getArtworkInset(boolean financial) {
        return publicSellKey.isEmpty() ? 0 :
                Math.round(width * (financial ? 8 : 7) / 539f);
    }

    /**
     * Reads the height measured in the constructor; footer is always set by then.
     */
    public int getFooterHeight() { return footer.getMeasuredHeight(); }

    public boolean usesNativeBubble() {
        return groupBotMentionContext && groupBotDraw != null;
    }

    /**
     * bottom is the span's bottom edge, so the card's top is bottom − height, and the drawing's
     * top is that plus its offset inside the card. x is checked directly against the drawing's
     * left and right, so it must be relative to the card's left edge.
     */
    public boolean containsGroupBotDraw(float x, float y, int bottom) {
        if (!groupBotMentionContext || groupBotDraw == null) return false;
        float top = bottom - height + groupBotDraw.getTop();
        return x >= groupBotDraw.getLeft() && x <= groupBotDraw.getRight() &&
                y >= top && y <= top + groupBotDraw.getHeight();
    }

    /**
     * Reserves the whole card height above the baseline with nothing below it, which matches draw
     * translating the card to end at y.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        if (fm != null) {
            fm.ascent = fm.top = -height;
            fm.bottom = 0;
            fm.descent = 0;
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        // Moves the card so its bottom sits on the baseline and clips it to the rounded path; save
        // and restore keep both changes off the rest of the text.
        canvas.save();
        canvas.translate(x, y - height);
        canvas.clipPath(cardClip);
        card.draw(canvas);
        canvas.restore();
    }
}
