/*
 * Shows a voice call screen with four states: incoming, outgoing, active muted and active open.
 * createView computes a scale from screen width against a 375dp design, then rebuild clears the
 * root and redraws everything for the current callState. When no peer name or uid is set, rebuild
 * draws a prerendered state through GatSliceStateRenderer with invisible tap regions on top;
 * otherwise it builds real views. Taps change callState and call rebuild again. setPeerInfo and
 * setInitialStateForQa only take effect on the next rebuild, so they belong before createView.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatVoiceCallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * All positions and sizes in this class are dp values for a 375dp-wide layout, multiplied by
     * scaleFactor.
     */
    private static final int DESIGN_WIDTH_DP = 375;

    /**
     * The order matters: cycleState wraps modulo 4, and the check callState >= STATE_ACTIVE_MUTED
     * is what marks the two active states.
     */
    private static final int STATE_INCOMING = 0;
    private static final int STATE_OUTGOING = 1;
    private static final int STATE_ACTIVE_MUTED = 2;
    private static final int STATE_ACTIVE_OPEN = 3;

    private FrameLayout root;
    /**
     * Ratio of the screen width to the design width. For example, a 411dp screen gives about
     * 1.096.
     */
    private float scaleFactor = 1f;
    private int callState;
    /**
     * rebuild overwrites micOn and speakerOn every time, so they only carry the state into
     * buildControls.
     */
    private boolean micOn = true;
    private boolean speakerOn;
    private String peerDisplayName = "";
    private String peerDisplayUid = "";

    @Override
    public View createView(Context context) {
        // The action bar is kept out of the layout; the collapse image at the top left closes the
        // fragment instead.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        rebuild(context);
        fragmentView = root;
        return fragmentView;
    }

    private void rebuild(Context context) {
        // Needed because rebuild runs on every state change; without it each pass would stack new
        // views over the old ones.
        root.removeAllViews();
        root.setBackground(verticalGradient(0xFF292BD9, 0xFF67CDF8));
        // The prerendered page adds its own hit regions, so nothing below may run once it has
        // drawn.
        if (buildSlicePage(context)) {
            return;
        }

        ImageView collapse = addImage(root, context, R.drawable.im_voice_call_collapse, 18, 18, 20, 22, ImageView.ScaleType.FIT_CENTER);
        collapse.setClickable(true);
        collapse.setOnClickListener(v -> finishFragment());

        if (callState == STATE_INCOMING) {
            buildInviteState(context, R.drawable.im_voice_call_avatar_duck_large, displayPeerName(StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern(), false);
        } else if (callState == STATE_OUTGOING) {
            String fallbackName = StringDecoder._se_v1("").intern();
            String peerDisplayName = displayPeerName(fallbackName);
            TextView title = text(context, StringDecoder._se_v1("").intern() + peerDisplayName + StringDecoder._se_v1("").intern(), 18, 0xffffffff, true);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // addView's four ints are width, height, left margin and top margin. Here the title
            // spans the full design width and sits 68dp from the top.
            addView(root, title, DESIGN_WIDTH_DP, 28, 0, 68);
            buildInviteState(context, R.drawable.im_voice_call_avatar_nezha_large, peerDisplayName, StringDecoder._se_v1("").intern(), true);
        } else {
            TextView title = text(context, StringDecoder._se_v1("").intern(), 18, 0xffffffff, true);
            title.setGravity(Gravity.CENTER);
            addView(root, title, DESIGN_WIDTH_DP, 26, 0, 69);

            View avatar = addAvatar(root, context, R.drawable.im_voice_call_avatar_nezha_large, 190, 190, 93, 202);
            avatar.setClickable(true);
            avatar.setOnClickListener(v -> cycleState(context));

            TextView name = text(context, displayPeerName(StringDecoder._se_v1("").intern()), 19, 0xffffffff, true);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            addView(root, name, DESIGN_WIDTH_DP, 28, 0, 412);

            // Both indicators follow the open state, so the muted state shows mic and speaker as
            // off.
            micOn = callState == STATE_ACTIVE_OPEN;
            speakerOn = callState == STATE_ACTIVE_OPEN;
            buildControls(context,
                    micOn ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                    speakerOn ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        }
    }

    private void buildInviteState(Context context, int avatar, String name, String timestamp, boolean outgoing) {
        // The outgoing layout sits 3 to 4dp lower than the incoming one to leave room for the
        // title row above.
        View image = addAvatar(root, context, avatar, 152, 152, 111, outgoing ? 177 : 174);
        image.setClickable(true);
        image.setOnClickListener(v -> cycleState(context));

        TextView title = text(context, name, 18, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(root, title, DESIGN_WIDTH_DP, 28, 0, outgoing ? 389 : 385);

        TextView subtitle = text(context, timestamp, 17, 0xffffffff, true);
        subtitle.setGravity(Gravity.CENTER);
        addView(root, subtitle, DESIGN_WIDTH_DP, 28, 0, outgoing ? 444 : 440);

        // Both invite states always show the mic on and the speaker off.
        micOn = true;
        speakerOn = false;
        buildControls(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void buildControls(Context context, String leftText, String rightText) {
        // Raises the bottom row above the navigation bar. For example, a 126px bar at density
        // 2.625 gives 48dp, so the round buttons sit 126dp from the bottom before scaling.
        int sbd = safeBottomDp();
        int iconButtonBottomDp = sbd + 78;
        FrameLayout micButton = iconButton(context);
        root.addView(micButton, LayoutHelper.createFrame(scaleInt(54), scaleInt(54), Gravity.LEFT | Gravity.BOTTOM, scaleInt(37), 0, 0, scaleInt(iconButtonBottomDp)));
        micButton.setOnClickListener(v -> {
            // In the two invite states this does nothing; in the active states it swaps muted and
            // open, then redraws.
            if (callState >= STATE_ACTIVE_MUTED) {
                callState = callState == STATE_ACTIVE_OPEN ? STATE_ACTIVE_MUTED : STATE_ACTIVE_OPEN;
                rebuild(context);
            }
        });
        micButton.addView(cutImage(context, micOn ? R.drawable.im_voice_call_mic_on : R.drawable.im_voice_call_mic_off, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));

        FrameLayout hangup = new FrameLayout(context);
        hangup.setClickable(true);
        hangup.setOnClickListener(v -> finishFragment());
        root.addView(hangup, LayoutHelper.createFrame(scaleInt(119), scaleInt(42), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, scaleInt(sbd + 85)));
        hangup.addView(cutImage(context, R.drawable.im_voice_call_hangup_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        hangup.addView(cutImage(context, R.drawable.im_voice_call_hangup_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleInt(36), scaleInt(13), Gravity.CENTER));

        FrameLayout speakerButton = iconButton(context);
        root.addView(speakerButton, LayoutHelper.createFrame(scaleInt(54), scaleInt(54), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, scaleInt(37), scaleInt(iconButtonBottomDp)));
        speakerButton.setOnClickListener(v -> {
            if (callState >= STATE_ACTIVE_MUTED) {
                callState = callState == STATE_ACTIVE_OPEN ? STATE_ACTIVE_MUTED : STATE_ACTIVE_OPEN;
                rebuild(context);
            }
        });
        speakerButton.addView(cutImage(context, R.drawable.im_voice_call_speaker_bg, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
        // The on state uses a platform icon tinted white instead of a packaged drawable.
        if (speakerOn) {
            ImageView icon = cutImage(context, android.R.drawable.ic_lock_silent_mode_off, ImageView.ScaleType.FIT_CENTER);
            icon.setColorFilter(0xffffffff);
            speakerButton.addView(icon, LayoutHelper.createFrame(scaleInt(39), scaleInt(39), Gravity.CENTER));
        } else {
            speakerButton.addView(cutImage(context, R.drawable.im_voice_call_speaker_off, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleInt(42), scaleInt(37), Gravity.CENTER));
        }

        TextView leftLabel = text(context, leftText, 17, 0xffffffff, true);
        leftLabel.setGravity(Gravity.CENTER);
        root.addView(leftLabel, LayoutHelper.createFrame(scaleInt(118), scaleInt(28), Gravity.LEFT | Gravity.BOTTOM, 0, 0, 0, scaleInt(sbd + 34)));
        TextView centerLabel = text(context, StringDecoder._se_v1("").intern(), 17, 0xffffffff, true);
        centerLabel.setGravity(Gravity.CENTER);
        root.addView(centerLabel, LayoutHelper.createFrame(scaleInt(118), scaleInt(28), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, scaleInt(sbd + 34)));
        TextView rightLabel = text(context, rightText, 17, 0xffffffff, true);
        rightLabel.setGravity(Gravity.CENTER);
        root.addView(rightLabel, LayoutHelper.createFrame(scaleInt(128), scaleInt(28), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 0, scaleInt(sbd + 34)));
    }

    /**
     * Adds a transparent clickable view. Its coordinates go straight to addViewPx without passing
     * through scaleInt.
     */
    private void addSliceHit(Context context, int x, int y, int w, int h, View.OnClickListener listener) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(listener);
        GatSliceStateRenderer.addViewPx(root, hit, x, y, w, h);
    }

    public GatVoiceCallActivity setPeerInfo(String displayName, String uid) {
        // Null becomes empty and the rest is trimmed. If both fields end up blank,
        // hasDynamicPeerInfo is false and rebuild uses the prerendered page.
        this.peerDisplayName = displayName == null ? "" : displayName.trim();
        this.peerDisplayUid = uid == null ? "" : uid.trim();
        return this;
    }

    public GatVoiceCallActivity setInitialStateForQa(String name) {
        // Each branch accepts four alternative names. Any other name, including null, for which
        // equals is always false, selects the incoming state.
        if (StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name)) {
            callState = STATE_OUTGOING;
        } else if (StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name)) {
            callState = STATE_ACTIVE_MUTED;
        } else if (StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name)) {
            callState = STATE_ACTIVE_OPEN;
        } else {
            callState = STATE_INCOMING;
        }
        return this;
    }

    private String displayPeerName(String fallback) {
        // Priority is the display name, then the uid, then the caller's fallback.
        if (!TextUtils.isEmpty(peerDisplayName)) {
            return peerDisplayName;
        }
        return TextUtils.isEmpty(peerDisplayUid) ? fallback : peerDisplayUid;
    }

    private boolean hasDynamicPeerInfo() {
        return !TextUtils.isEmpty(peerDisplayName) || !TextUtils.isEmpty(peerDisplayUid);
    }

    private boolean buildSlicePage(Context context) {
        // Any peer info at all turns off the prerendered page, because that page cannot show a
        // dynamic name.
        if (hasDynamicPeerInfo()) {
            return false;
        }
        GatSliceStateRenderer.drawChatDetailState(root, context, voiceSliceState());

        // Tap regions: top left closes, the avatar area cycles states, the left and right controls
        // toggle mute, and the center control hangs up.
        addSliceHit(context, 0, 40, 180, 180, v -> finishFragment());
        addSliceHit(context, 250, 520, 620, 650, v -> cycleState(context));
        addSliceHit(context, 70, 1880, 240, 260, v -> toggleActiveControls(context));
        addSliceHit(context, 360, 1860, 420, 260, v -> finishFragment());
        addSliceHit(context, 820, 1880, 250, 260, v -> toggleActiveControls(context));
        return true;
    }

    private void cycleState(Context context) {
        // Cycles 0 → 1 → 2 → 3 → 0, passing through every state, including back to incoming.
        callState = (callState + 1) % 4;
        rebuild(context);
    }

    private void toggleActiveControls(Context context) {
        if (callState >= STATE_ACTIVE_MUTED) {
            callState = callState == STATE_ACTIVE_OPEN ? STATE_ACTIVE_MUTED : STATE_ACTIVE_OPEN;
            rebuild(context);
        }
    }

    private int voiceSliceState() {
        // Maps each call state to a renderer state id; incoming, and any value outside 1–3, gives
        // 17.
        if (callState == STATE_OUTGOING) {
            return 14;
        }
        if (callState == STATE_ACTIVE_MUTED) {
            return 15;
        }
        if (callState == STATE_ACTIVE_OPEN) {
            return 16;
        }
        return 17;
    }

    private View addAvatar(FrameLayout parent, Context context, int source, int width, int height, int x, int y) {
        CircleClipImageView image = new CircleClipImageView(context);
        image.setImageResource(source);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(parent, image, width, height, x, y);
        return image;
    }

    private FrameLayout iconButton(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setClickable(true);
        return frameLayout;
    }

    private ImageView addImage(FrameLayout parent, Context context, int source, int left, int top, int right, int bottom, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, source, scaleType);
        addView(parent, image, left, top, right, bottom);
        return image;
    }

    private ImageView cutImage(Context context, int source, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(source);
        image.setScaleType(scaleType);
        return image;
    }

    private void addView(FrameLayout parent, View view, int left, int top, int right, int bottom) {
        // The parameter names do not match their use: left and top are sent as width and height,
        // and right and bottom as the left and top margins, all scaled and anchored at the top
        // left.
        parent.addView(view, LayoutHelper.createFrame(scaleInt(left), scaleInt(top), Gravity.LEFT | Gravity.TOP, scaleInt(right), scaleInt(bottom), 0, 0));
    }

    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // The text size is scaled like the layout; for example, 18 × 1.096 gives about 19.7dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(size));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private GradientDrawable verticalGradient(int topColor, int bottomColor) {
        // A three-stop gradient whose middle color is fixed whatever colors are passed in.
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {topColor, 0xFF3580EA, bottomColor}
        );
    }

    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // Guards against a display size that is not yet known, which would otherwise give a scale
        // of zero; it falls back to a scale of 1.
        if (screenWidthDp <= 0) {
            screenWidthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidthDp / DESIGN_WIDTH_DP;
    }

    private int scaleInt(int value) {
        // Negative values pass through unchanged, so special size constants such as the -1
        // match-parent value keep their meaning.
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    private int safeBottomDp() {
        // Returns 0 when the bar height or density is not positive, which also avoids dividing by
        // zero.
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0) {
            return 0;
        }
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean z) {
        return false;
    }

    /**
     * Clips drawing to an oval that fills the view. The path is rebuilt only when the size
     * changes, so onDraw allocates nothing.
     */
    private static class CircleClipImageView extends AppCompatImageView {
        private final Path path = new Path();

        CircleClipImageView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addOval(0, 0, w, h, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Saving and restoring the canvas keeps the clip from affecting anything drawn after
            // this view.
            int save = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

}
