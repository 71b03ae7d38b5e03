/*
 * Static placeholder tab screen. createView builds a white root with a stretched header image,
 * then places a back arrow, a label, a logo, a refresh icon and a second label at fixed dp offsets
 * on a 375 dp centred column. The only clickable view is a transparent target over the back arrow
 * and its label. Tapping it switches the surrounding MainTabsActivity to tab 0, or closes this
 * fragment when no such screen is in the stack. The title passed to the constructor is never
 * drawn; it is added as an invisible text view and used in toString.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatMainPlaceholderFragment extends BaseFragment
    implements MainTabsActivity.TabFragmentDelegate {
    private static final float TOP_BAR_HEIGHT_DP = 47f;
    /**
     * Top of the back tap target, set just above the arrow so that the target covers it.
     */
    private static final float TOP_BAR_TOP_DP = 37.67f;

    private final String title;

    public GatMainPlaceholderFragment(String title) {
        this.title = title;
    }

    @Override
    public View createView(Context context) {
        // The screen draws its own header, so the framework action bar is not added to the
        // container.
        actionBar.setAddToContainer(false);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        // The header image spans the full root width rather than the 375 dp column, so on wide
        // screens it still reaches both edges; FIT_XY stretches it to 84.67 dp tall.
        root.addView(
            cutImage(
                context,
                R.drawable.im_main_top_bg,
                ImageView.ScaleType.FIT_XY
            ),
            frame(
                LayoutHelper.MATCH_PARENT,
                84.67f,
                0f,
                0f
            )
        );
        // The absolute left offsets below assume a 375 dp design width. Centring this column keeps
        // them aligned on wider screens, where equal margins appear on both sides.
        FrameLayout page = new FrameLayout(context);
        root.addView(
            page,
            LayoutHelper.createFrame(
                375,
                LayoutHelper.MATCH_PARENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
            )
        );
        page.addView(
            cutImage(
                context,
                R.drawable.im_main_back_arrow,
                ImageView.ScaleType.CENTER_INSIDE
            ),
            frame(
                18f,
                15.67f,
                20.67f,
                47.33f
            )
        );
        TextView leftText = cutText(
            context,
            StringDecoder._se_v1("").intern(),
            9.33f,
            0xffffffff,
            true
        );
        leftText.setGravity(Gravity.CENTER);
        page.addView(
            leftText,
            frame(
                24f,
                13f,
                19.33f,
                63.5f
            )
        );
        // Added after the arrow and label so it sits above them and receives their taps. It spans
        // 72 x 55 dp from top 37.67 dp, which covers the arrow (20.67 to 38.67 dp across) and the
        // label (63.5 to 76.5 dp down).
        View backTarget = new View(context);
        backTarget.setClickable(true);
        backTarget.setContentDescription(
            StringDecoder._se_v1("").intern()
        );
        backTarget.setOnClickListener(
            view -> navigateBack()
        );
        page.addView(backTarget, frame(72f, 55f, 0f, TOP_BAR_TOP_DP));
        // The logo is centred by gravity rather than by a left offset, so it stays in the middle
        // of the column.
        page.addView(
            cutImage(
                context,
                R.drawable.im_main_center_logo,
                ImageView.ScaleType.FIT_CENTER
            ),
            LayoutHelper.createFrame(
                35.67f,
                35.67f,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                0f,
                44.67f,
                0f,
                0f
            )
        );
        // The refresh icon ends at 346.33 dp and the right label at 349.67 dp, both inside the 375
        // dp column.
        page.addView(
            cutImage(
                context,
                R.drawable.im_main_refresh,
                ImageView.ScaleType.CENTER_INSIDE
            ),
            frame(
                16f,
                17.67f,
                330.33f,
                45f
            )
        );
        TextView rightText = cutText(
            context,
            StringDecoder._se_v1("").intern(),
            9.33f,
            0xffffffff,
            true
        );
        rightText.setGravity(Gravity.CENTER);
        page.addView(
            rightText,
            frame(
                24f,
                13f,
                325.67f,
                63.5f
            )
        );
        // A null or empty title adds nothing. Otherwise the title is placed in the tree as 1 dp
        // text with colour 0, which is fully transparent. INVISIBLE keeps that view in layout but
        // stops it from being drawn.
        if (title != null && !title.isEmpty()) {
            TextView tag = cutText(
                context,
                title,
                1f,
                0,
                false
            );
            tag.setVisibility(View.INVISIBLE);
            root.addView(tag, frame(1f, 1f, 0f, 0f));
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean canParentTabsSlide(
        MotionEvent event,
        boolean forward
    ) {
        // Always true, so the parent tabs may slide in either direction whatever the touch.
        return true;
    }

    @Override
    public void onParentScrollToTop() {
    }

    @NonNull
    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern()
            + title
            + StringDecoder._se_v1("").intern();
    }

    private ImageView cutImage(
        Context context,
        int resId,
        ImageView.ScaleType scale
    ) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scale);
        return view;
    }

    /**
     * Size is in dp rather than sp, so system font scaling does not change it. Font padding is
     * removed so the 9.33 dp text fits its 13 dp box.
     */
    private TextView cutText(
        Context context,
        String text,
        float dpSize,
        int color,
        boolean bold
    ) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            dpSize
        );
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /**
     * Every absolute placement is anchored top-left, with dp margins on the left and top and none
     * on the right or bottom.
     */
    private FrameLayout.LayoutParams frame(
        float width,
        float height,
        float left,
        float top
    ) {
        return LayoutHelper.createFrame(
            width,
            height,
            Gravity.TOP | Gravity.LEFT,
            left,
            top,
            0f,
            0f
        );
    }

    /**
     * If a parent layout holds a MainTabsActivity, that screen is switched to tab 0. Only when
     * there is no parent layout or no tabs screen is this fragment finished.
     */
    private void navigateBack() {
        if (getParentLayout() != null) {
            MainTabsActivity activity =
                getParentLayout().findFragment(
                    MainTabsActivity.class
                );
            if (activity != null) {
                activity.openTab(
                    0,
                    true
                );
                return;
            }
        }
        finishFragment();
    }
}
