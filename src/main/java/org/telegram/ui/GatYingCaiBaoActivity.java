/*
 * Builds a screen for a savings-balance product by stacking screenshot slices as ImageViews on a
 * root FrameLayout, then placing live TextViews at design coordinates and invisible click areas on
 * top. renderCurrentState rebuilds the whole tree from mode, productIntroExpanded and
 * embeddedInService. It then calls loadYcbData, whose GatNativeChat callbacks fill the TextViews
 * that bindDynamicText captured during the rebuild. Moving money runs through an amount panel and
 * a six-digit password panel, then transferYcbBalance. That method stores the pending request in
 * SharedPreferences before sending, so resolveYcbTransfer can reconcile it on a later load. Slice
 * geometry is in source pixels (divided by 3 to get design dp), text geometry is in design dp on a
 * 375 dp wide layout, and both are multiplied by scaleFactor to fit the real screen width.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.utils.NinePatchBuilder;

/**
 * Works as a standalone fragment and as a tab content provider. Most view references live in
 * fields that clearDynamicTextRefs nulls before every rebuild, so callbacks that arrive after a
 * rebuild write into the new views. Callbacks that arrive while no matching view exists are
 * skipped by the null checks in setText.
 */
public class GatYingCaiBaoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * The three values also tag each TextSpec. Specs tagged 2 are not a screen of their own; they
     * are the texts of the popup overlay drawn over bill detail.
     */
    public static final int MODE_BILL_DETAIL = 1;
    public static final int MODE_PRODUCT_INTRO = 2;
    public static final int MODE_ACCOUNT_INFO = 3;

    /**
     * Filter identifiers kept as constants next to the values currentRecordType is compared
     * against.
     */
    private static final String RECORD_FILTER_ALL = "all";
    private static final String RECORD_FILTER_IN = "";
    private static final String RECORD_FILTER_INCOME = "";
    private static final String RECORD_FILTER_OUT = "out";

    /**
     * Source-pixel height of the top chrome. When the view is embedded, shouldSkipEmbeddedSlice
     * drops every slice whose top lies above this line, because the host supplies its own header.
     */
    private static final int YCB_TOP_CHROME_HEIGHT_PX = 166;
    /**
     * Design width in dp. scaleFactor is the screen width in dp divided by this; a 411 dp wide
     * screen gives 411 / 375 ≈ 1.096, and every size and margin is multiplied by that.
     */
    private static final int DESIGN_WIDTH_DP = 375;

    /**
     * Slice coordinates come from a 1125 px wide canvas. Dividing by 3 gives the 375 dp design
     * width, which is how scaleSourcePx and frameFromSourcePx turn slice pixels into design dp.
     */
    private static final float SOURCE_TO_DP = 3f;
    /**
     * Vertical shift, in source pixels, applied when embedded. embeddedSourceY adds it directly to
     * pixel Y values, and embeddedDpY adds it divided by 3 (about 58.33 dp) to design-dp Y values,
     * so both coordinate systems move by the same amount.
     */
    private static final float EMBEDDED_SERVICE_Y_OFFSET_PX = 175f;
    /**
     * Label color for the unselected wallet tab, shared by the embedded tab and the matching
     * TextSpecs.
     */
    private static final int SERVICE_SWITCH_TEXT_BLUE = 0xff001dba;
    /**
     * The switch-tab constants repeat the bounds of the two tab slices (x 93 and 780, y 199,
     * height 97). isEmbeddedServiceSwitchSlice uses them to find those slices, and
     * addEmbeddedServiceSwitchTabs uses them to put live tabs in the same place.
     */
    private static final float SERVICE_SWITCH_WALLET_X_PX = 93f;
    private static final float SERVICE_SWITCH_YCB_X_PX = 780f;
    private static final float SERVICE_SWITCH_Y_PX = 199f;
    private static final float SERVICE_SWITCH_WALLET_W_PX = 320f;
    private static final float SERVICE_SWITCH_TAB_H_PX = 97f;
    private static final float SERVICE_SWITCH_YCB_W_PX = 246f;
    private static final float SERVICE_SWITCH_ARROW_RIGHT_PX = 5f;
    /**
     * After construction this holds only MODE_BILL_DETAIL or MODE_ACCOUNT_INFO: the constructor
     * maps the product-intro mode to bill detail, and switchMode returns before assigning it. It
     * picks the slice set, the TextSpecs drawn and whether records load.
     */
    private int mode;

    private FrameLayout root;
    private FrameLayout productIntroOverlay;
    private FrameLayout transferOverlay;
    private ImageView balanceEyeView;
    private ImageView productIntroFrame;
    private ImageView productIntroBodyFrame;
    /**
     * When true, renderCurrentState adds the popup overlay, and the record filter row (its slices,
     * its texts and the pointer) is left out of the main layer.
     */
    private boolean productIntroExpanded;
    private TextView walletBalanceText;
    private TextView accountYcbBalanceText;
    private TextView accountYesterdayIncomeText;
    private TextView accountTotalIncomeText;
    private TextView accountAnnualRateText;
    private TextView topBalanceText;
    private TextView yesterdayIncomeText;
    private TextView totalIncomeText;
    private TextView annualRateText;
    private TextView incomeExampleText;
    private TextView settlementTimeText;
    private TextView productRuleText;
    private TextView memberIdText;
    private TextView allFilterText;
    private TextView incomeFilterText;
    private TextView inFilterText;
    private TextView outFilterText;
    private ImageView recordFilterPointer;
    private TextView recordType1Text;
    private TextView recordTime1Text;
    private TextView recordAmount1Text;
    private TextView recordType2Text;
    private TextView recordTime2Text;
    private TextView recordAmount2Text;
    private TextView recordType3Text;
    private TextView recordTime3Text;
    private TextView recordAmount3Text;
    private TextView transferBalanceText;
    /**
     * Created lazily with dialogHost on the first clear request and then reused.
     */
    private GatRecordClearController recordClearController;
    /**
     * Current record filter. It is sent with each record request, compared in
     * styleRecordFilterView to mark the selected button, and read by updateRecordFilterPointer to
     * place the pointer.
     */
    private String currentRecordType = StringDecoder.decodeString("").intern();
    /**
     * Which balance the transfer box shows. It is set when a transfer or deposit panel adds its
     * balance box and nulled whenever the overlay or the whole tree is torn down.
     */
    private String transferBalanceDirection;
    private boolean balanceVisible = true;
    /**
     * The three cached values outlive rebuilds because renderCurrentState does not reset them.
     * After a mode switch the new views show the last loaded balances before a new response
     * arrives.
     */
    private String topBalanceValue = "";
    private String walletBalanceValue = "";
    private String ycbBalanceValue = "";

    private static final String INCOME_EXAMPLE_PLACEHOLDER = "";

    /**
     * True only after createEmbeddedServiceView. It turns on the Y offset, skips chrome slices,
     * adds the live switch tabs and swaps the back area for the wallet-tab area.
     */
    private boolean embeddedInService;
    /**
     * When set, no network load starts on render, and the sample texts from TEXT_SPECS stay
     * visible instead of being cleared.
     */
    private boolean qaPreview;
    /**
     * Fragment used as owner for every request, for the account whose preferences hold the pending
     * transfer, and for the clear-records dialog. createView resets it to this; embedding replaces
     * it with the host.
     */
    private BaseFragment dialogHost = this;
    /**
     * Run by the embedded wallet tab and by the embedded top-left click area; null when
     * standalone.
     */
    private Runnable embeddedWalletTabClick;
    private float embeddedYOffsetPx;
    /**
     * Screen-width ratio set by updateScaleFactor; it must be set before any layout is built.
     */
    private float scaleFactor = 1f;
    /**
     * Rule text shown in the popup body. applyAccountData replaces it, so a popup rebuilt later
     * shows the last loaded rule.
     */
    private String incomeRule = StringDecoder.decodeString("").intern();
    /**
     * Holds a server value only if it matched the format check in applyAccountData; otherwise it
     * is empty, and the spec's own text is shown.
     */
    private String settlementTime = "";
    /**
     * Filled from account data; false until the first successful load, so a deposit tap before
     * then only shows a toast.
     */
    private boolean depositEnabled;
    /**
     * transferSubmitting and checkingTransfer are set while a transfer request or a status check
     * is in flight. They block new submissions, new checks and tap-to-dismiss of the overlay, and
     * each callback clears its own flag first.
     */
    private boolean transferSubmitting;
    private boolean checkingTransfer;
    /**
     * Pixels added to the popup beyond the base rule height of 325 source px. The overlay's
     * onMeasure uses it to compute the next delta, and isOutsideProductIntroPopup uses it to
     * extend the popup's tappable bottom edge.
     */
    private int productIntroExtraHeight;

    /**
     * Slices for the bill-detail screen, each a drawable with x, y, w and h on the 1125 × 2436
     * source canvas. They are added in array order, so later entries sit above earlier ones.
     * addSliceLayers filters some out and reshapes the three cards and their dividers.
     */
    private static final ImageSpec[] STATE_1_SLICES = new ImageSpec[] {
            new ImageSpec(R.drawable.im_ycb_s1_001_x0_y0_w1125_h2436, 0, 0, 1125, 2436),
            new ImageSpec(R.drawable.im_ycb_s1_002_x0_y166_w1125_h842, 0, 166, 1125, 842),
            new ImageSpec(R.drawable.im_ycb_s1_003_x0_y0_w1125_h166, 0, 0, 1125, 166),
            new ImageSpec(R.drawable.im_ycb_s1_004_x21_y176_w1088_h653, 21, 176, 1088, 653),
            new ImageSpec(R.drawable.im_ycb_s1_005_x49_y50_w48_h59, 49, 50, 48, 59),
            new ImageSpec(R.drawable.im_ycb_s1_006_x93_y199_w320_h97, 93, 199, 320, 97),
            new ImageSpec(R.drawable.im_ycb_s1_007_x325_y226_w55_h46, 325, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s1_008_x780_y199_w246_h97, 780, 199, 246, 97),
            new ImageSpec(R.drawable.im_ycb_s1_009_x479_y55_w218_h46, 479, 55, 218, 46),
            new ImageSpec(R.drawable.im_ycb_s1_010_x952_y226_w55_h46, 952, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s1_011_x270_y855_w186_h97, 270, 855, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s1_012_x89_y674_w216_h116, 89, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s1_013_x95_y731_w200_h2, 95, 731, 200, 2),
            new ImageSpec(R.drawable.im_ycb_s1_014_x661_y856_w186_h97, 661, 856, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s1_015_x73_y326_w955_h331, 73, 326, 955, 331),
            new ImageSpec(R.drawable.im_ycb_s1_016_x865_y341_w126_h56, 865, 341, 126, 56),
            new ImageSpec(R.drawable.im_ycb_s1_017_x420_y598_w276_h37, 420, 598, 276, 37),
            new ImageSpec(R.drawable.im_ycb_s1_018_x521_y353_w73_h88, 521, 353, 73, 88),
            new ImageSpec(R.drawable.im_ycb_s1_019_x884_y296_w41_h35, 884, 296, 41, 35),
            new ImageSpec(R.drawable.im_ycb_s1_020_x431_y512_w255_h79, 431, 512, 255, 79),
            new ImageSpec(R.drawable.im_ycb_s1_021_x445_y674_w216_h116, 445, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s1_022_x452_y732_w197_h2, 452, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s1_023_x814_y674_w216_h116, 814, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s1_024_x821_y732_w197_h2, 821, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s1_025_x15_y1034_w1091_h795, 15, 1034, 1091, 795),
            new ImageSpec(R.drawable.im_ycb_s1_026_x98_y1171_w135_h66, 98, 1171, 135, 66),
            new ImageSpec(R.drawable.im_ycb_s1_027_x359_y1171_w130_h66, 359, 1171, 130, 66),
            new ImageSpec(R.drawable.im_ycb_s1_028_x624_y1171_w130_h66, 624, 1171, 130, 66),
            new ImageSpec(R.drawable.im_ycb_s1_029_x669_y1054_w224_h92, 669, 1054, 224, 92),
            new ImageSpec(R.drawable.im_ycb_s1_030_x878_y1171_w130_h66, 878, 1171, 130, 66),
            new ImageSpec(R.drawable.im_ycb_s1_031_x222_y1053_w228_h91, 222, 1053, 228, 91),
            new ImageSpec(R.drawable.im_ycb_s1_032_x320_y1111_w33_h28, 320, 1111, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s1_033_x764_y1110_w33_h28, 764, 1110, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s1_034_x92_y1256_w924_h413, 92, 1256, 924, 413),
            new ImageSpec(R.drawable.im_ycb_s1_035_x95_y1393_w915_h2, 95, 1393, 915, 2),
            new ImageSpec(R.drawable.im_ycb_s1_036_x95_y1536_w915_h2, 95, 1536, 915, 2),
            new ImageSpec(R.drawable.im_ycb_s1_037_x425_y1706_w227_h65, 425, 1706, 227, 65),
            new ImageSpec(R.drawable.im_ycb_s1_038_x435_y1712_w45_h45, 435, 1712, 45, 45),
            new ImageSpec(R.drawable.im_ycb_s1_039_x580_y476_w64_h22, 580, 476, 64, 22),
            new ImageSpec(R.drawable.im_ycb_s1_040_x148_y1235_w27_h23, 148, 1235, 27, 23)
    };

    /**
     * Slices drawn into the popup overlay. The two with y 451 and y 525 become the outer and body
     * frames, turned into nine-patches so they can grow with the rule text.
     */
    private static final ImageSpec[] STATE_2_SLICES = new ImageSpec[] {
            new ImageSpec(R.drawable.im_ycb_s2_001_x56_y451_w997_h772, 56, 451, 997, 772),
            new ImageSpec(R.drawable.im_ycb_s2_002_x109_y915_w893_h275, 109, 915, 893, 275),
            new ImageSpec(R.drawable.im_ycb_s2_003_x124_y933_w101_h84, 124, 933, 101, 84),
            new ImageSpec(R.drawable.im_ycb_s2_004_x589_y1081_w78_h86, 589, 1081, 78, 86),
            new ImageSpec(R.drawable.im_ycb_s2_005_x106_y525_w891_h361, 106, 525, 891, 361),
            new ImageSpec(R.drawable.im_ycb_s2_012_x577_y924_w101_h85, 577, 924, 101, 85),
            new ImageSpec(R.drawable.im_ycb_s2_013_x139_y1079_w73_h86, 139, 1079, 73, 86)
    };

    /**
     * Slices for the account-info screen. The layout matches the first set down to the card row
     * and differs in the lower panel.
     */
    private static final ImageSpec[] STATE_3_SLICES = new ImageSpec[] {
            new ImageSpec(R.drawable.im_ycb_s3_001_x0_y0_w1125_h2436, 0, 0, 1125, 2436),
            new ImageSpec(R.drawable.im_ycb_s3_002_x0_y166_w1125_h842, 0, 166, 1125, 842),
            new ImageSpec(R.drawable.im_ycb_s3_003_x0_y0_w1125_h166, 0, 0, 1125, 166),
            new ImageSpec(R.drawable.im_ycb_s3_004_x21_y176_w1088_h653, 21, 176, 1088, 653),
            new ImageSpec(R.drawable.im_ycb_s3_005_x49_y50_w48_h59, 49, 50, 48, 59),
            new ImageSpec(R.drawable.im_ycb_s3_006_x93_y199_w320_h97, 93, 199, 320, 97),
            new ImageSpec(R.drawable.im_ycb_s3_007_x325_y226_w55_h46, 325, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s3_008_x780_y199_w246_h97, 780, 199, 246, 97),
            new ImageSpec(R.drawable.im_ycb_s3_009_x479_y55_w218_h46, 479, 55, 218, 46),
            new ImageSpec(R.drawable.im_ycb_s3_010_x952_y226_w55_h46, 952, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s3_011_x270_y855_w186_h97, 270, 855, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s3_012_x89_y674_w216_h116, 89, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s3_013_x95_y731_w200_h2, 95, 731, 200, 2),
            new ImageSpec(R.drawable.im_ycb_s3_014_x661_y856_w186_h97, 661, 856, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s3_015_x73_y326_w955_h331, 73, 326, 955, 331),
            new ImageSpec(R.drawable.im_ycb_s3_016_x865_y341_w126_h56, 865, 341, 126, 56),
            new ImageSpec(R.drawable.im_ycb_s3_017_x420_y598_w276_h37, 420, 598, 276, 37),
            new ImageSpec(R.drawable.im_ycb_s3_018_x521_y353_w73_h88, 521, 353, 73, 88),
            new ImageSpec(R.drawable.im_ycb_s3_019_x884_y296_w41_h35, 884, 296, 41, 35),
            new ImageSpec(R.drawable.im_ycb_s3_020_x431_y512_w255_h79, 431, 512, 255, 79),
            new ImageSpec(R.drawable.im_ycb_s3_021_x445_y674_w216_h116, 445, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s3_022_x452_y732_w197_h2, 452, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s3_023_x814_y674_w216_h116, 814, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s3_024_x821_y732_w197_h2, 821, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s3_025_x15_y1034_w1091_h517, 15, 1034, 1091, 517),
            new ImageSpec(R.drawable.im_ycb_s3_026_x669_y1054_w224_h92, 669, 1054, 224, 92),
            new ImageSpec(R.drawable.im_ycb_s3_027_x222_y1053_w228_h91, 222, 1053, 228, 91),
            new ImageSpec(R.drawable.im_ycb_s3_028_x764_y1111_w33_h28, 764, 1111, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s3_029_x320_y1110_w33_h28, 320, 1110, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s3_031_x92_y1192_w924_h293, 92, 1192, 924, 293),
            new ImageSpec(R.drawable.im_ycb_s3_032_x580_y476_w64_h22, 580, 476, 64, 22),
            new ImageSpec(R.drawable.im_ycb_s3_033_x768_y1171_w27_h23, 768, 1171, 27, 23),
            new ImageSpec(R.drawable.im_ycb_s3_034_x93_y1281_w922_h3, 93, 1281, 922, 3),
            new ImageSpec(R.drawable.im_ycb_s3_035_x93_y1393_w922_h3, 93, 1393, 922, 3),
            new ImageSpec(R.drawable.im_ycb_s3_036_x548_y1197_w4_h280, 548, 1197, 4, 280)
    };

    /**
     * Every text the skin can show, in design dp, with its text size, color, bold flag and mode
     * tag. The same text appears in several modes and places, so lookups elsewhere match on the
     * text together with near() checks on x or y to pick one spec.
     */
    private static final TextSpec[] TEXT_SPECS = new TextSpec[] {
            new TextSpec(1, StringDecoder.decodeString("").intern(), 159.667f, 18.333f, 72.667f, 15.333f, 16f, 0xffffffff, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 40.667f, 74.667f, 63.333f, 15.333f, 16f, SERVICE_SWITCH_TEXT_BLUE, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 103.000f, 293.333f, 34.667f, 15.333f, 16f, 0xff8b0000, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 233.333f, 293.667f, 33.667f, 15.333f, 16f, 0xff005cbb, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 267.667f, 74.667f, 46.667f, 15.000f, 16f, 0xffffffff, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 293.000f, 118.667f, 31.333f, 8.000f, 12.553f, 0xffffffff, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 165.000f, 154.333f, 23.667f, 11.667f, 12f, 0xffffffff, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 162.333f, 181.667f, 47.333f, 4.667f, 12f, 0xff000000, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 36.667f, 228.000f, 54.000f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 51.667f, 248.333f, 24.000f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 157.000f, 228.000f, 54.333f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 168.333f, 248.333f, 31.333f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 280.333f, 228.000f, 54.000f, 11.333f, 12f, 0xff000000, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 291.333f, 248.333f, 36.000f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 233.000f, 357.667f, 54.667f, 11.667f, 9.296f, 0xff1c35c0, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 86.000f, 357.667f, 49.667f, 11.667f, 12f, 0xffffffff, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 164.000f, 572.333f, 46.667f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 146.333f, 203.000f, 75.333f, 6.667f, 6f, 0xffffffff, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 40.667f, 429.667f, 25.333f, 11.333f, 12f, 0xff25952f, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 40.667f, 395.000f, 26.000f, 11.333f, 12f, 0xffffffff, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 127.667f, 395.000f, 25.333f, 11.333f, 12f, 0xff00880d, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 216.000f, 395.000f, 25.667f, 11.333f, 12f, 0xff8b0000, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 301.000f, 395.000f, 24.667f, 11.333f, 12f, 0xff1063bd, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 40.333f, 447.000f, 77.667f, 8.667f, 8.667f, 0xff000000, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 41.000f, 474.333f, 25.667f, 11.333f, 12f, 0xff8b0000, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 40.333f, 492.000f, 77.667f, 8.667f, 8.667f, 0xff000000, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 274.000f, 438.000f, 43.667f, 9.000f, 12f, 0xff00880d, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 274.000f, 484.667f, 43.667f, 9.000f, 12f, 0xff8b0000, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 41.000f, 521.667f, 24.667f, 11.333f, 12f, 0xff005cbb, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 40.333f, 539.333f, 77.667f, 8.667f, 8.667f, 0xff000000, false),
            new TextSpec(1, StringDecoder.decodeString("").intern(), 276.667f, 532.000f, 41.000f, 9.000f, 12f, 0xff005cbb, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 159.667f, 18.333f, 72.667f, 15.333f, 16f, 0xffffffff, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 40.667f, 74.667f, 63.333f, 15.333f, 16f, SERVICE_SWITCH_TEXT_BLUE, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 81.000f, 293.333f, 34.667f, 15.333f, 16f, 0xff8b0000, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 262.667f, 293.667f, 33.667f, 15.333f, 16f, 0xff005cbb, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 166.000f, 270.667f, 45.333f, 9.667f, 10f, 0xffffffff, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 267.667f, 74.667f, 46.667f, 15.000f, 16f, 0xffffffff, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 165.000f, 154.333f, 23.667f, 11.667f, 12f, 0xffffffff, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 162.333f, 181.667f, 47.333f, 4.667f, 12f, 0xff000000, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 36.667f, 228.000f, 54.000f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 51.667f, 248.333f, 24.000f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 157.000f, 228.000f, 54.333f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 168.333f, 248.333f, 31.333f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 280.333f, 228.000f, 54.000f, 11.333f, 12f, 0xff000000, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 291.333f, 248.333f, 36.000f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 82.667f, 311.000f, 46.667f, 11.333f, 12f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 83.000f, 361.000f, 47.000f, 11.333f, 12f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 83.333f, 378.667f, 99.333f, 9.667f, 10f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 233.667f, 311.333f, 34.667f, 11.333f, 12f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 234.000f, 361.000f, 47.333f, 11.333f, 12f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 234.000f, 378.667f, 94.000f, 13.000f, 10f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 233.667f, 329.333f, 82.000f, 10.667f, 10f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 82.333f, 329.333f, 39.333f, 9.667f, 10f, 0xff000000, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 146.333f, 203.000f, 75.333f, 6.667f, 6f, 0xffffffff, false),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 293.000f, 118.667f, 31.333f, 8.000f, 12.553f, 0xffffffff, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 158.000f, 159.667f, 49.333f, 12.333f, 12.553f, 0xff000000, true),
            new TextSpec(2, StringDecoder.decodeString("").intern(), 46.333f, 184.333f, 268.000f, 104.667f, 8.627f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 159.667f, 18.333f, 72.667f, 15.333f, 16f, 0xffffffff, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 40.667f, 74.667f, 63.333f, 15.333f, 16f, SERVICE_SWITCH_TEXT_BLUE, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 103.000f, 293.333f, 34.667f, 15.333f, 16f, 0xff8b0000, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 233.333f, 293.667f, 33.667f, 15.333f, 16f, 0xff005cbb, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 267.667f, 74.667f, 46.667f, 15.000f, 16f, 0xffffffff, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 293.000f, 118.667f, 31.333f, 8.000f, 12.553f, 0xffffffff, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 165.000f, 154.333f, 23.667f, 11.667f, 12f, 0xffffffff, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 162.333f, 181.667f, 47.333f, 4.667f, 12f, 0xff000000, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 36.667f, 228.000f, 54.000f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 51.667f, 248.333f, 24.000f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 157.000f, 228.000f, 54.333f, 11.667f, 12f, 0xff000000, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 168.333f, 248.333f, 31.333f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 280.333f, 228.000f, 54.000f, 11.333f, 12f, 0xff000000, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 291.333f, 248.333f, 36.000f, 9.000f, 12f, 0xffff0101, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 233.000f, 357.667f, 54.667f, 11.667f, 9.296f, 0xffffffff, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 86.000f, 357.667f, 49.667f, 11.667f, 12f, 0xff001dba, true),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 146.333f, 203.000f, 75.333f, 6.667f, 6f, 0xffffffff, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 39.667f, 407.000f, 43.000f, 11.000f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 40.000f, 438.667f, 50.333f, 11.667f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 39.667f, 472.667f, 62.333f, 11.667f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 214.333f, 406.667f, 62.333f, 11.667f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 226.667f, 439.000f, 50.000f, 11.333f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 238.333f, 472.667f, 38.333f, 11.667f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 286.000f, 409.000f, 23.333f, 9.000f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 90.667f, 406.333f, 70.000f, 11.667f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 110.333f, 441.333f, 26.333f, 9.000f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 110.333f, 475.333f, 26.333f, 9.000f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 285.667f, 475.333f, 26.333f, 9.000f, 12f, 0xff000000, false),
            new TextSpec(3, StringDecoder.decodeString("").intern(), 286.000f, 441.333f, 16.000f, 9.000f, 12f, 0xff000000, false)
    };

    /**
     * Defaults to the bill-detail screen.
     */
    public GatYingCaiBaoActivity() {
        this(MODE_BILL_DETAIL);
    }

    /**
     * Opening the product intro means bill detail with the popup already expanded. Any value
     * outside 1..3 falls back to bill detail, so new Activity(7) behaves like new Activity(1).
     */
    public GatYingCaiBaoActivity(int mode) {
        if(mode == MODE_PRODUCT_INTRO) {
            this.mode = MODE_BILL_DETAIL;
            productIntroExpanded = true;
        } else {
            this.mode = (mode >= MODE_BILL_DETAIL && mode <= MODE_ACCOUNT_INFO) ? mode : MODE_BILL_DETAIL;
        }
    }

    /**
     * Builds the standalone view. The embedding fields are reset so this tree uses no offset and
     * the fragment itself as the request owner.
     */
    @Override
    public View createView(Context context) {
        // The fragment's own action bar is not attached; the back area added in addClickTargets
        // takes its place.
        actionBar.setAddToContainer(false);
        embeddedInService = false;
        dialogHost = this;
        embeddedWalletTabClick = null;
        embeddedYOffsetPx = 0f;
        // Must run before renderCurrentState, because every size and margin computed there
        // multiplies by scaleFactor.
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        renderCurrentState(context);
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Builds the same screen for embedding in a host page. The root is transparent, content shifts
     * down by the embedded offset, requests run through the host fragment, and the wallet tab
     * calls back into the host.
     */
    public View createEmbeddedServiceView(Context context, BaseFragment dialogHost, Runnable walletTabClick) {
        embeddedInService = true;
        this.dialogHost = dialogHost;
        embeddedWalletTabClick = walletTabClick;
        embeddedYOffsetPx = EMBEDDED_SERVICE_Y_OFFSET_PX;
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0x00000000);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        renderCurrentState(context);
        return root;
    }

    /**
     * Rebuilds the whole tree. The order is load-bearing. References are cleared first so nothing
     * points into the old tree. Slices go in before texts so texts draw above them. Click areas go
     * in after the visuals so they receive taps. The popup goes in after the click areas so it
     * covers them. The data load comes last so its callbacks find the newly bound views. Each call
     * outside QA preview starts a fresh load, so toggling the popup or switching mode refetches.
     */
    private void renderCurrentState(Context context) {
        if (root == null) {
            return;
        }
        // Removing all children also drops any open transfer overlay, so its fields are nulled
        // with it.
        root.removeAllViews();
        productIntroOverlay = null;
        transferOverlay = null;
        transferBalanceText = null;
        transferBalanceDirection = null;
        clearDynamicTextRefs();
        addSkin(context);
        addMeasuredText(context);
        addRecordFilterPointer(context);
        addBalanceVisibilityControl(context);
        if (embeddedInService) {
            addEmbeddedServiceSwitchTabs(context);
        }
        addClickTargets(context);
        if (productIntroExpanded) {
            addProductIntroOverlay(context);
        }
        // qaPreview renders the design sample instead of endpoint data.
        if (!qaPreview) {
            loadYcbData(context);
        }
    }

    /**
     * Account info uses its own slice set; bill detail, with or without the popup, uses the first
     * set.
     */
    private void addSkin(Context context) {
        if (mode == MODE_ACCOUNT_INFO) {
            addSliceLayers(context, STATE_3_SLICES);
        } else {
            addSliceLayers(context, STATE_1_SLICES);
        }
    }

    /**
     * Convenience overload that draws into the main root.
     */
    private void addSliceLayers(Context context, ImageSpec[] slices) {
        addSliceLayers(context, slices, root);
    }

    /**
     * Filters out slices that are hidden or replaced by live views: embedded chrome, the bottom
     * switch arrows, the eye image (replaced by balanceEyeView), the static filter pointer
     * (replaced by a movable one), the 276 px wide slice at 420,598, and the filter-row slices
     * while the popup is open.
     */
    private void addSliceLayers(Context context, ImageSpec[] slices, FrameLayout targetRoot) {
        for (ImageSpec slice : slices) {
            if (shouldSkipEmbeddedSlice(slice)
                    || isBottomSwitchArrow(slice)
                    || isBalanceEyeSlice(slice)
                    || isRecordFilterPointerSlice(slice)
                    || (slice.x == 420 && slice.y == 598 && slice.w == 276)
                    || shouldHideRecordFilterForProductIntro(slice, targetRoot)) {
                continue;
            }
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageResource(slice.resId);
            // When drawing the popup, the two frame slices are kept in fields so the overlay's
            // onMeasure can grow their heights.
            if (targetRoot == productIntroOverlay) {
                if (slice.y == 451) {
                    productIntroFrame = view;
                }
                if (slice.y == 525) {
                    productIntroBodyFrame = view;
                }
                // The popup frames stretch only through their center pixel when the rule text grows.
                if (slice.y == 451 || slice.y == 525) {
                    // The bitmap is first scaled to the exact on-screen pixel size. The nine-patch
                    // chunk then marks only the single center column and row as stretchable, with
                    // zero padding. Adding height later stretches just that middle row, and the
                    // rounded edges keep their shape. DENSITY_NONE stops the drawable from
                    // rescaling the bitmap for screen density a second time.
                    Bitmap source = ((BitmapDrawable) view.getDrawable()).getBitmap();
                    int targetWidth = AndroidUtilities.dp(scaleSourcePx(slice.w));
                    int targetHeight = AndroidUtilities.dp(scaleSourcePx(slice.h));
                    Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
                    scaled.setDensity(Bitmap.DENSITY_NONE);
                    int centerX = scaled.getWidth() / 2;
                    int centerY = scaled.getHeight() / 2;
                    byte[] chunk = NinePatchBuilder.createNinePatchChunk(centerX, centerX + 1, centerY, centerY + 1, 0, 0, 0, 0).array();
                    view.setImageDrawable(new NinePatchDrawable(scaled, chunk, new Rect(), null));
                }
            }
            // The three 216 × 116 card slices are widened to 288 × 132 and moved 36 px left. For
            // example, x 89 becomes 53, 445 becomes 409 and 814 becomes 778, the same left edges
            // centeredControlFrame uses for the card texts.
            if (slice.y == 674 && slice.w == 216 && slice.h == 116) {
                targetRoot.addView(view, LayoutHelper.createFrame(scaleSourcePx(288), scaleSourcePx(132), Gravity.LEFT | Gravity.TOP,
                        scaleSourcePx(slice.x - 36), scaleSourcePx(embeddedSourceY(slice.y)), 0f, 0f));
                continue;
            }
            // The 2 px dividers under the cards sit at y 731 or 732 in the source. Each is widened
            // by 72 px, moved 36 px left, and pinned to y 734 so all three line up at the boundary
            // between the card's 60 px title frame and its value frame.
            if ((slice.y == 731 || slice.y == 732) && slice.h == 2) {
                targetRoot.addView(view, LayoutHelper.createFrame(scaleSourcePx(slice.w + 72), scaleSourcePx(2),
                        Gravity.LEFT | Gravity.TOP, scaleSourcePx(slice.x - 36), scaleSourcePx(embeddedSourceY(734)), 0f, 0f));
                continue;
            }
            // Every other slice keeps its source bounds, converted through scaleSourcePx and
            // shifted by the embedded offset.
            targetRoot.addView(view, LayoutHelper.createFrame(scaleSourcePx(slice.w), scaleSourcePx(slice.h),
                    Gravity.LEFT | Gravity.TOP, scaleSourcePx(slice.x), scaleSourcePx(embeddedSourceY(slice.y)), 0f, 0f));
        }
    }

    /**
     * Draws only the specs of the current mode that pass shouldDrawTextSpec. The popup's specs are
     * drawn by addProductIntroOverlay, since mode is never the product-intro value.
     */
    private void addMeasuredText(Context context) {
        for (TextSpec text : TEXT_SPECS) {
            if (shouldDrawTextSpec(text) && !isFixedSkinText(text)) {
                addMeasuredText(context, root, text);
            }
        }
    }

    /**
     * Builds one text view: it picks its frame, binds it to a field if it shows live data, and
     * adds it to targetRoot (the root or the popup overlay).
     */
    private void addMeasuredText(Context context, FrameLayout targetRoot, TextSpec text) {
        // The income example and the other fitted values get the squeezing TextView below. The
        // income example also gets a pill background and a width that hugs its text.
        boolean incomeExample = StringDecoder.decodeString("").intern().equals(text.text);
        boolean fittedValue = incomeExample
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text);
        // Squeezes text horizontally instead of wrapping or cutting it. If the text measures 120
        // px but only 90 px of content width is free, textScaleX becomes 0.75; text that already
        // fits stays at 1.
        TextView view = new TextView(context) {
            private final Paint measurePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (fittedValue) {
                    // Measures with a copy of the paint at scale 1. Measuring with the view's own
                    // paint would include the previous squeeze and shrink the text further on
                    // every pass.
                    measurePaint.set(getPaint());
                    measurePaint.setTextScaleX(1.0f);
                    String value = getText().toString();
                    float measuredWidth = measurePaint.measureText(value);
                    int horizontalPadding = getPaddingLeft() + getPaddingRight();
                    int allowedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                    // The income example hugs its text, capped at its max width.
                    if (incomeExample) {
                        // The income example takes the smallest of the offered width, its max
                        // width, and its text width plus padding, as an exact spec, so the pill
                        // background ends right after the text.
                        allowedWidth = Math.min(Math.min(allowedWidth, getMaxWidth()), (int) Math.ceil(measuredWidth) + horizontalPadding);
                        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(allowedWidth, View.MeasureSpec.EXACTLY);
                    }
                    int contentWidth = Math.max(1, allowedWidth - horizontalPadding);
                    float scaleX = Math.min(1f, contentWidth / Math.max(1f, measuredWidth));
                    // Only a real change is applied, because setting the scale asks for another
                    // layout; rewriting it on every measure would keep requesting layouts.
                    if (Math.abs(getTextScaleX() - scaleX) > 0.0001f) {
                        setTextScaleX(scaleX);
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        view.setText(text.text);
        view.setTextColor(text.color);
        // Spec sizes are in design dp and are scaled like every other dimension, so the text keeps
        // its size relative to the skin on wider screens.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(adjustedTextSize(text)));
        view.setIncludeFontPadding(false);
        if (fittedValue) {
            // The pill gets 8 design dp of side padding and other fitted values get 3, both scaled
            // and converted to pixels.
            int horizontalPadding = AndroidUtilities.dp(scaleToInt(incomeExample ? 8f : 3f));
            view.setPadding(horizontalPadding, 0, AndroidUtilities.dp(scaleToInt(incomeExample ? 8f : 3f)), 0);
        }
        if (incomeExample) {
            // Translucent dark-red fill with a 1 dp white border and 4 dp corners.
            view.setBackground(roundedBackground(0xaa8b0000, 0xffffffff, 1, 4));
        }
        if (text.bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        // Layout precedence: multi-line text is top-left aligned in its own box; otherwise a
        // centered-control frame wins over an account value frame; everything else is left-aligned
        // and vertically centered.
        TextFrame centeredFrame = centeredControlFrame(text);
        TextFrame accountFrame = expandedAccountValueFrame(text);
        boolean multiLine = text.text.indexOf('\n') >= 0;
        if (multiLine) {
            view.setGravity(Gravity.LEFT | Gravity.TOP);
            view.setSingleLine(false);
            view.setLineSpacing(0f, 1.0f);
        } else if (centeredFrame != null) {
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
        } else if (accountFrame != null) {
            view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            view.setSingleLine(true);
        }
        // Bind views before the placeholder text is cleared.
        bindDynamicText(text, view);
        bindRecordFilterText(text, view);
        styleProductIntroButton(text, view);
        // Outside QA preview, design sample text is cleared until data arrives.
        if (!qaPreview && isLoadingPlaceholderText(text)) {
            view.setText("");
        }
        float left;
        float top;
        float width;
        float height;
        if (centeredFrame != null) {
            left = centeredFrame.x;
            top = centeredFrame.y;
            width = centeredFrame.w;
            height = centeredFrame.h;
        } else if (accountFrame != null) {
            left = accountFrame.x;
            top = accountFrame.y;
            width = accountFrame.w;
            height = accountFrame.h;
        } else {
            // Default frame from the spec: at least 4 dp taller than the glyph box and at least
            // 1.45× the size, centered on the spec. For h 11.667 and size 12, height is
            // max(15.667, 17.4) = 17.4 and top moves up by (17.4 − 11.667) / 2 ≈ 2.87 dp. Left
            // moves 1 dp left and width grows by 6 dp as slack.
            height = multiLine ? text.h + 5f : Math.max(text.h + 4f, text.sp * 1.45f);
            top = multiLine ? text.y - 1f : text.y - ((height - text.h) / 2f);
            left = text.x - 1f;
            width = text.w + 6f;
        }
        if (incomeExample) {
            // Caps the pill at its frame width; onMeasure also reads this cap.
            view.setMaxWidth(AndroidUtilities.dp(scaleToInt(width)));
        }
        // The income example is horizontally centered with no left margin; other views sit at
        // their left edge. Y is shifted by embeddedDpY before scaling, so the embedded offset
        // scales with everything else.
        targetRoot.addView(view, LayoutHelper.createFrame(incomeExample ? ViewGroup.LayoutParams.WRAP_CONTENT : scaleToInt(width), scaleToInt(height),
                (incomeExample ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.TOP,
                incomeExample ? 0f : scaleToInt(left), scaleToInt(embeddedDpY(top)), 0f, 0f));
    }

    /**
     * Overrides the spec's text size for specific texts, some only at a particular x or y. It
     * returns design dp; the caller applies scaleFactor.
     */
    private float adjustedTextSize(TextSpec text) {
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return 13f;
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return 18f;
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) || StringDecoder.decodeString("").intern().equals(text.text)) {
            return 17f;
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)) {
            return 14f;
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.x, 293f)) {
            return 10.5f;
        }
        if ((StringDecoder.decodeString("").intern().equals(text.text) || StringDecoder.decodeString("").intern().equals(text.text))
                && near(text.y, 357.667f)) {
            return 12f;
        }
        return text.sp;
    }

    /**
     * Returns a design-dp frame for texts that must be centered over a button or card slice, or
     * null. Most frames are built from the slice's own source bounds, so for example 93, 199, 320,
     * 97 px becomes 31, 66.33, 106.67, 32.33 dp and the label is centered on that slice. The card
     * title and value frames use the shifted left edges 53, 409 and 778 of the widened cards.
     */
    private TextFrame centeredControlFrame(TextSpec text) {
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return new TextFrame(0f, 197f, 292f, 22f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.x, 293f)) {
            return frameFromSourcePx(840f, 330f, 180f, 78f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.y, 74.667f)) {
            return frameFromSourcePx(93f, 199f, 320f, 97f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.y, 74.667f)) {
            return frameFromSourcePx(780f, 199f, 246f, 97f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(431f, 512f, 255f, 79f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(53f, 674f, 288f, 60f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(53f, 734f, 288f, 72f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(409f, 674f, 288f, 60f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(409f, 734f, 288f, 72f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(778f, 674f, 288f, 60f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return frameFromSourcePx(778f, 734f, 288f, 72f);
        }
        // These two texts are reused below. At their own y they center on the two large action
        // buttons; in the bill-detail filter row at y 395 they center on the third and fourth
        // filter buttons.
        String leftActionText = StringDecoder.decodeString("").intern();
        if (leftActionText.equals(text.text) && near(text.y, 293.333f)) {
            return frameFromSourcePx(270f, 855f, 186f, 97f);
        }
        String rightActionText = StringDecoder.decodeString("").intern();
        if (rightActionText.equals(text.text) && near(text.y, 293.667f)) {
            return frameFromSourcePx(661f, 856f, 186f, 97f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.y, 357.667f)) {
            return frameFromSourcePx(222f, 1053f, 228f, 91f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.y, 357.667f)) {
            return frameFromSourcePx(669f, 1054f, 224f, 92f);
        }
        // Filter-row texts are centered on the four filter slices at source y 1171.
        if (text.mode == MODE_BILL_DETAIL && near(text.y, 395f)) {
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                return frameFromSourcePx(98f, 1171f, 135f, 66f);
            }
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                return frameFromSourcePx(359f, 1171f, 130f, 66f);
            }
            if (leftActionText.equals(text.text)) {
                return frameFromSourcePx(624f, 1171f, 130f, 66f);
            }
            if (rightActionText.equals(text.text)) {
                return frameFromSourcePx(878f, 1171f, 130f, 66f);
            }
        }
        return null;
    }

    /**
     * Account-info values are right-aligned, ellipsized and 20 dp high, starting 5 dp above the
     * spec's y. Their right edges land at 176, 177 and 335 dp (88 + 88, 105 + 72, 276 + 59), so
     * values of different lengths line up on the right.
     */
    private TextFrame expandedAccountValueFrame(TextSpec text) {
        if (text.mode != MODE_ACCOUNT_INFO) {
            return null;
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            return new TextFrame(88f, text.y - 5f, 88f, 20f);
        }
        String balanceText = StringDecoder.decodeString("").intern();
        if (balanceText.equals(text.text) && near(text.x, 110.333f)) {
            return new TextFrame(105f, text.y - 5f, 72f, 20f);
        }
        if (StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || (balanceText.equals(text.text) && near(text.x, 285.667f))) {
            return new TextFrame(276f, text.y - 5f, 59f, 20f);
        }
        return null;
    }

    /**
     * Converts a source-pixel rectangle to design dp by dividing every side by 3.
     */
    private TextFrame frameFromSourcePx(float x, float y, float width, float height) {
        return new TextFrame(x / SOURCE_TO_DP, y / SOURCE_TO_DP, width / SOURCE_TO_DP, height / SOURCE_TO_DP);
    }

    /**
     * Does nothing if the popup already exists or there is no root. The extra height is reset
     * because the frame slices are recreated at their base height.
     */
    private void addProductIntroOverlay(Context context) {
        if (root == null || productIntroOverlay != null) {
            return;
        }
        productIntroExpanded = true;
        productIntroExtraHeight = 0;
        // Grows the popup to fit the rule text during measure. The rule text is measured at its
        // fixed width with unbounded height, and desiredExtra is its overflow beyond the base
        // height. Only the change since the last pass (delta) is applied. For example, an overflow
        // of 60 px on the first pass gives delta 60, and the same text on the next pass gives
        // delta 0.
        FrameLayout overlay = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Grow the popup frames and push lower children down when the rule text needs more room.
                if (productRuleText != null && productRuleText.getParent() == this) {
                    FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) productRuleText.getLayoutParams();
                    productRuleText.measure(View.MeasureSpec.makeMeasureSpec(textParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int desiredHeight = Math.max(AndroidUtilities.dp(scaleSourcePx(325)), productRuleText.getMeasuredHeight());
                    int desiredExtra = desiredHeight - AndroidUtilities.dp(scaleSourcePx(325));
                    int delta = desiredExtra - productIntroExtraHeight;
                    if (delta != 0) {
                        // blueTop includes the extra already applied, because the children below
                        // it have already moved by that much. Using the base line alone would miss
                        // them on a second resize.
                        int blueTop = AndroidUtilities.dp(scaleSourcePx(embeddedSourceYPx(915f))) + productIntroExtraHeight;
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                            if (child == productRuleText) {
                                // The text gets its full height, the two frames stretch by delta
                                // through their nine-patch centers, and every child at or below
                                // blueTop shifts down by delta. Layout params are changed in place
                                // before super.onMeasure, so the new sizes apply in this same
                                // pass.
                                params.height = desiredHeight;
                            } else if (child == productIntroFrame || child == productIntroBodyFrame) {
                                params.height += delta;
                            } else if (params.topMargin >= blueTop) {
                                params.topMargin += delta;
                            }
                        }
                        productIntroExtraHeight = desiredExtra;
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        // The overlay consumes every touch, so the click areas beneath cannot fire while it is
        // open. Only a touch released outside the popup's bounds closes it.
        overlay.setClickable(true);
        overlay.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && isOutsideProductIntroPopup(event)) {
                removeProductIntroOverlay();
            }
            return true;
        });
        productIntroOverlay = overlay;
        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // A light strip behind the popup slices covers the 1155–1265 px band where the filter-row
        // slices are omitted while the popup is open.
        View backdrop = new View(context);
        backdrop.setBackgroundColor(0xffe2edf8);
        overlay.addView(backdrop, LayoutHelper.createFrame(scaleSourcePx(1091), scaleSourcePx(110), Gravity.LEFT | Gravity.TOP,
                scaleSourcePx(15), scaleSourcePx(embeddedSourceYPx(1155f)), 0f, 0f));
        addSliceLayers(context, STATE_2_SLICES, overlay);
        for (TextSpec text : TEXT_SPECS) {
            if (isProductIntroPopupText(text)) {
                // Specs whose text begins with a fixed prefix are replaced by the single ruled
                // body view; the popup's other specs are drawn as ordinary measured texts.
                if (text.text.startsWith(StringDecoder.decodeString("").intern())) {
                    addProductIntroBodyLines(context, overlay);
                } else {
                    addMeasuredText(context, overlay, text);
                }
            }
        }
    }

    /**
     * Adds the popup's rule text as a TextView that draws a horizontal rule under every laid-out
     * line. The view is kept in productRuleText, where the overlay's onMeasure and
     * applyAccountData can reach it.
     */
    private void addProductIntroBodyLines(Context context, FrameLayout overlay) {
        productRuleText = new TextView(context) {
            // The drawable is mutated so setting its bounds per line does not change shared
            // drawable state.
            private final Drawable rule = context.getResources()
                    .getDrawable(R.drawable.im_ycb_s2_006_x112_y592_w880_h2).mutate();

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Layout layout = getLayout();
                if (layout == null) {
                    return;
                }
                int offset = AndroidUtilities.dp(scaleFloat(2f));
                int height = Math.max(1, AndroidUtilities.dp(scaleFloat(2f / 3f)));
                // Draw a rule under every line.
                for (int i = 0; i < layout.getLineCount(); i++) {
                    // Every line but the last has the added line spacing in its bottom.
                    // Subtracting it puts each rule just under its text rather than under the gap
                    // to the next line.
                    float baseline = layout.getLineBottom(i);
                    if (i + 1 < layout.getLineCount()) {
                        baseline -= layout.getSpacingAdd();
                    }
                    // Rules are inset 2 scaled dp from each side and sit 2 dp below the line, at
                    // least 1 px thick.
                    int top = (int) Math.ceil(getTotalPaddingTop() + baseline + offset);
                    rule.setBounds(offset, top, getWidth() - offset, top + height);
                    rule.draw(canvas);
                }
            }
        };
        // Starts from the last loaded rule; applyAccountData updates it and requests a new layout
        // when data arrives.
        productRuleText.setText(this.incomeRule);
        productRuleText.setTextColor(0xff000000);
        productRuleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(12f));
        productRuleText.setIncludeFontPadding(false);
        productRuleText.setLineSpacing(AndroidUtilities.dp(scaleFloat(6f)), 1.0f);
        productRuleText.setPadding(AndroidUtilities.dp(scaleSourcePx(27)), 0, AndroidUtilities.dp(scaleSourcePx(3)), AndroidUtilities.dp(scaleFloat(8f)));
        // The minimum height matches the 325 px base the overlay measures against, so extra height
        // only appears once the text overflows that base.
        productRuleText.setMinHeight(AndroidUtilities.dp(scaleSourcePx(325)));
        overlay.addView(productRuleText, LayoutHelper.createFrame(scaleSourcePx(880), scaleSourcePx(325),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(112), scaleSourcePx(embeddedSourceYPx(550f)), 0f, 0f));
    }

    /**
     * Adds live tabs in place of the skipped switch slices. The wallet tab has a blue label and
     * runs the host's callback. The product tab has a white label and no action. Each arrow uses
     * its own drawable, which is why width and height differ between the two calls.
     */
    private void addEmbeddedServiceSwitchTabs(Context context) {
        addEmbeddedServiceSwitchTab(context, StringDecoder.decodeString("").intern(), false,
                SERVICE_SWITCH_WALLET_X_PX, SERVICE_SWITCH_Y_PX, SERVICE_SWITCH_WALLET_W_PX,
                R.drawable.im_ycb_s1_006_x93_y199_w320_h97, R.drawable.im_mine_s2_008,
                46f, 55f, () -> {
                    if (embeddedWalletTabClick != null) {
                        embeddedWalletTabClick.run();
                    }
                });
        addEmbeddedServiceSwitchTab(context, StringDecoder.decodeString("").intern(), true,
                SERVICE_SWITCH_YCB_X_PX, SERVICE_SWITCH_Y_PX, SERVICE_SWITCH_YCB_W_PX,
                R.drawable.im_ycb_s1_008_x780_y199_w246_h97, R.drawable.im_ycb_s1_010_x952_y226_w55_h46,
                55f, 46f, null);
    }

    /**
     * Builds one tab from a background stretched over the whole frame, a centered bold label, and
     * an arrow held 5 px from the right edge. The frame is placed in source pixels with the
     * embedded Y shift.
     */
    private void addEmbeddedServiceSwitchTab(Context context, String title, boolean ycb, float xPx, float yPx, float widthPx,
                                             int backgroundRes, int arrowRes, float arrowWidthPx, float arrowHeightPx,
                                             Runnable action) {
        FrameLayout frame = new FrameLayout(context);
        frame.setClickable(true);
        frame.setOnClickListener(view -> {
            if (action != null) action.run();
        });

        ImageView background = new ImageView(context);
        background.setImageResource(backgroundRes);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        int color = ycb ? 0xffffffff : SERVICE_SWITCH_TEXT_BLUE;
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(16f));
        label.setIncludeFontPadding(false);
        label.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        frame.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(arrowRes);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(arrow, LayoutHelper.createFrame(scaleSourcePx(arrowWidthPx), scaleSourcePx(arrowHeightPx),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, scaleSourcePx(SERVICE_SWITCH_ARROW_RIGHT_PX), 0f));

        root.addView(frame, LayoutHelper.createFrame(scaleSourcePx(widthPx), scaleSourcePx(SERVICE_SWITCH_TAB_H_PX),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(xPx), scaleSourcePx(embeddedSourceYPx(yPx)), 0f, 0f));
    }

    /**
     * The pointer exists only in bill detail with the popup closed, the same conditions under
     * which the filter row is visible.
     */
    private void addRecordFilterPointer(Context context) {
        if (mode != MODE_BILL_DETAIL || productIntroExpanded) {
            return;
        }
        recordFilterPointer = new ImageView(context);
        recordFilterPointer.setScaleType(ImageView.ScaleType.FIT_XY);
        recordFilterPointer.setImageResource(R.drawable.im_ycb_s1_040_x148_y1235_w27_h23);
        root.addView(recordFilterPointer);
        updateRecordFilterPointer();
    }

    /**
     * Moves the pointer under the selected filter. The default x is 148 px, and the other three
     * filters map to 409, 674 and 928 px, all at y 1235 px.
     */
    private void updateRecordFilterPointer() {
        if (recordFilterPointer == null) {
            return;
        }
        float sourceX = 148f;
        if (StringDecoder.decodeString("").intern().equals(currentRecordType)) {
            sourceX = 409f;
        } else if (StringDecoder.decodeString("").intern().equals(currentRecordType)) {
            sourceX = 674f;
        } else if (StringDecoder.decodeString("").intern().equals(currentRecordType)) {
            sourceX = 928f;
        }
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(scaleSourcePx(27), scaleSourcePx(23), Gravity.LEFT | Gravity.TOP,
                scaleSourcePx(sourceX), scaleSourcePx(embeddedSourceYPx(1235f)), 0f, 0f);
        recordFilterPointer.setLayoutParams(params);
    }

    /**
     * Restyles all four filter buttons and then moves the pointer, so the highlight and the
     * pointer agree after a selection.
     */
    private void updateRecordFilterStyles() {
        styleRecordFilterView(allFilterText, StringDecoder.decodeString("").intern());
        styleRecordFilterView(incomeFilterText, StringDecoder.decodeString("").intern());
        styleRecordFilterView(inFilterText, StringDecoder.decodeString("").intern());
        styleRecordFilterView(outFilterText, StringDecoder.decodeString("").intern());
        updateRecordFilterPointer();
    }

    /**
     * Places a tappable eye icon over the spot of the skipped eye slice and shows the balance
     * according to the current visibility.
     */
    private void addBalanceVisibilityControl(Context context) {
        balanceEyeView = new ImageView(context);
        balanceEyeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        balanceEyeView.setClickable(true);
        balanceEyeView.setOnClickListener(view -> toggleBalanceVisibility());
        root.addView(balanceEyeView, LayoutHelper.createFrame(scaleSourcePx(65), scaleSourcePx(34), Gravity.LEFT | Gravity.TOP,
                scaleSourcePx(579), scaleSourcePx(embeddedSourceYPx(470f)), 0f, 0f));
        updateBalanceVisibility();
    }

    private void toggleBalanceVisibility() {
        balanceVisible = !balanceVisible;
        updateBalanceVisibility();
    }

    /**
     * Picks the open or closed eye icon, then sets the top balance. When visible it shows the
     * cached value, or a sample text if the value is empty and QA preview is on. When hidden it
     * shows a fixed masking text.
     */
    private void updateBalanceVisibility() {
        if (balanceEyeView != null) {
            balanceEyeView.setImageResource(balanceVisible ? R.drawable.im_service_eye_open : R.drawable.im_service_eye_closed);
        }
        if (topBalanceText == null) {
            return;
        }
        if (balanceVisible) {
            topBalanceText.setText(TextUtils.isEmpty(topBalanceValue) && qaPreview
                    ? StringDecoder.decodeString("").intern() : topBalanceValue);
        } else {
            topBalanceText.setText(StringDecoder.decodeString("").intern());
        }
    }

    /**
     * Identifies the static eye slice by its exact source bounds.
     */
    private boolean isBalanceEyeSlice(ImageSpec slice) {
        return slice != null && slice.x == 580 && slice.y == 476 && slice.w == 64 && slice.h == 22;
    }

    /**
     * Identifies the static filter pointer slice by its exact source bounds.
     */
    private boolean isRecordFilterPointerSlice(ImageSpec slice) {
        return slice != null && slice.x == 148 && slice.y == 1235 && slice.w == 27 && slice.h == 23;
    }

    /**
     * Hides main-layer slices in the 1170–1240 px band while the popup is open. That band is the
     * filter row; the matching texts at y 395 dp (1185 px) are hidden by shouldDrawTextSpec.
     */
    private boolean shouldHideRecordFilterForProductIntro(ImageSpec slice, FrameLayout targetRoot) {
        return productIntroExpanded && targetRoot == root && slice != null && slice.y >= 1170 && slice.y <= 1240;
    }

    /**
     * Adds the balance box inside a transfer panel: a gradient label whose text depends on
     * targetKey, a 1 px separator and a squeezed value view. Its coordinates are design dp
     * relative to the panel.
     */
    private void addTransferBalance(Context context, FrameLayout panel, String targetKey) {
        FrameLayout container = new FrameLayout(context);
        container.setBackground(roundedBackground(0xffffffff, 0xff888888, 1, 4));
        panel.addView(container, LayoutHelper.createFrame(scaleToInt(189.9f), scaleToInt(33.3f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(65.6f), scaleToInt(42.4f), 0f, 0f));

        TextView label = createTransferText(context,
                StringDecoder.decodeString("").intern().equals(targetKey)
                        ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                14f, 0xff000000, true, Gravity.CENTER);
        GradientDrawable labelBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffeaf4ff, 0xff9cccfa});
        float labelRadius = AndroidUtilities.dp(scaleToInt(3f));
        // Corner radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the
        // left corners of the label are rounded where it meets the box's left edge.
        labelBackground.setCornerRadii(new float[]{labelRadius, labelRadius, 0, 0, 0, 0, labelRadius, labelRadius});
        label.setBackground(labelBackground);
        container.addView(label, LayoutHelper.createFrame(scaleToInt(87.2f), scaleToInt(31.3f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(1f), scaleToInt(1f), 0f, 0f));

        View separator = new View(context);
        separator.setBackgroundColor(0xff888888);
        container.addView(separator, LayoutHelper.createFrame(1, scaleToInt(31.3f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(88.2f), scaleToInt(1f), 0f, 0f));

        // Same horizontal squeezing as the fitted skin texts, so a long balance shrinks instead of
        // being cut.
        transferBalanceText = new TextView(context) {
            private final Paint measurePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                float originalWidth = measurePaint.measureText(getText().toString());
                int availableWidth = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec)
                        - getPaddingLeft() - getPaddingRight());
                float scaleX = Math.min(1f, availableWidth / Math.max(1f, originalWidth));
                if (Math.abs(getTextScaleX() - scaleX) > 0.0001f) {
                    setTextScaleX(scaleX);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        transferBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToInt(14f));
        transferBalanceText.setTextColor(0xff000000);
        transferBalanceText.setGravity(Gravity.CENTER);
        transferBalanceText.setSingleLine(true);
        transferBalanceText.setPadding(AndroidUtilities.dp(scaleToInt(4f)), 0,
                AndroidUtilities.dp(scaleToInt(4f)), 0);
        container.addView(transferBalanceText, LayoutHelper.createFrame(scaleToInt(100.7f), scaleToInt(31.3f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(89.2f), scaleToInt(1f), 0f, 0f));

        // The direction is recorded before the update so the box shows the balance that matches
        // this transfer.
        transferBalanceDirection = targetKey;
        updateTransferBalance();
    }

    /**
     * Shows the wallet balance when the direction equals a fixed key and the product balance
     * otherwise, with a fallback text while the value is still empty.
     */
    private void updateTransferBalance() {
        if (transferBalanceText == null) {
            return;
        }
        String value = StringDecoder.decodeString("").intern().equals(transferBalanceDirection) ? walletBalanceValue : ycbBalanceValue;
        transferBalanceText.setText(TextUtils.isEmpty(value) ? StringDecoder.decodeString("").intern() : value);
    }

    /**
     * Adds a stretched image at deposit-panel coordinates.
     */
    private void addDepositSkin(Context context, FrameLayout panel, int backgroundRes, float sx, float sy, float sw, float sh) {
        ImageView view = new ImageView(context);
        view.setImageResource(backgroundRes);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        addDepositRect(panel, view, sx, sy, sw, sh);
    }

    /**
     * The deposit panel uses a 1080 px wide source grid. Multiplying by 0.3472222 (375 / 1080)
     * gives design dp; the 900 px panel becomes 312.5 dp before scaleFactor.
     */
    private void addDepositRect(FrameLayout panel, View view, float sx, float sy, float sw, float sh) {
        panel.addView(view, LayoutHelper.createFrame(scaleFloat(sw * 0.3472222f), scaleFloat(sh * 0.3472222f),
                Gravity.LEFT | Gravity.TOP, scaleFloat(sx * 0.3472222f), scaleFloat(sy * 0.3472222f), 0f, 0f));
    }

    /**
     * Converts the deposit grid's text sizes the same way: 41 becomes 41 × 375 / 1080 ≈ 14.236 dp,
     * the size also used for the deposit balance and input.
     */
    private TextView createDepositText(Context context, String text, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sp * 375f / 1080f));
        view.setTextColor(color);
        view.setTypeface(AndroidUtilities.getTypeface(bold ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        return view;
    }

    /**
     * A stored pending transfer takes precedence: either transfer button then checks that transfer
     * instead of opening a new dialog. A deposit without depositEnabled only shows a toast. No
     * dialog opens during a submission.
     */
    private void showTransferDialog(Context context, String direction) {
        if (pendingYcbTransfer() != null) {
            resolveYcbTransfer(context, true);
            return;
        }
        String depositDirection = StringDecoder.decodeString("").intern();
        if (depositDirection.equals(direction) && !depositEnabled) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (root == null || transferSubmitting) {
            return;
        }
        removeTransferOverlay();
        // Deposits use the image-based deposit panel; the other direction builds its panel from
        // drawables below.
        if (depositDirection.equals(direction)) {
            showDepositAmountPanel(context);
            return;
        }
        int accent = transferAccentColor(direction);
        FrameLayout overlay = createTransferOverlay(context);
        FrameLayout panel = createTransferPanel(context, accent);
        View title = new View(context);
        GradientDrawable titleBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffdfecfd, 0xffafcdea});
        float radius = AndroidUtilities.dp(scaleToInt(12f));
        titleBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        title.setBackground(titleBackground);
        panel.addView(title, LayoutHelper.createFrame(scaleToInt(309.2f), scaleToInt(84.5f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(2f), scaleToInt(2f), 0f, 0f));
        TextView titleText = createTransferText(context,
                depositDirection.equals(direction) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                14f, 0xff000000, true, Gravity.CENTER);
        panel.addView(titleText, LayoutHelper.createFrame(scaleToInt(80f), scaleToInt(24f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(116.6f), scaleToInt(10.4f), 0f, 0f));
        titleText.setBackground(roundedBackground(0xffffffff, 0xffaaaaaa, 1, 3));
        // The balance box sits under the title and shows the balance that matches direction.
        addTransferBalance(context, panel, direction);

        FrameLayout inputFrame = new FrameLayout(context);
        inputFrame.setBackground(roundedBackground(0xffffffff, accent, 1, 5));
        panel.addView(inputFrame, LayoutHelper.createFrame(scaleToInt(183f), scaleToInt(33f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(66f), scaleToInt(95.8f), 0f, 0f));
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(StringDecoder.decodeString("").intern());
        input.setHintTextColor(0xff666666);
        input.setTextColor(0xff000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToInt(16f));
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(10), 0);
        input.setBackgroundColor(0x00000000);
        inputFrame.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView cancel = createTransferButton(context, StringDecoder.decodeString("").intern(), false);
        cancel.setTextColor(0xff000000);
        cancel.setOnClickListener(view -> removeTransferOverlay());
        panel.addView(cancel, LayoutHelper.createFrame(scaleToInt(64.6f), scaleToInt(27.4f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(48.6f), scaleToInt(147.2f), 0f, 0f));
        TextView confirm = createTransferButton(context, StringDecoder.decodeString("").intern(), true);
        // Only checks that something was typed. The numeric format and the limits are checked
        // later in transferYcbBalance.
        confirm.setOnClickListener(view -> {
            String amount = input.getText() == null ? "" : input.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            showTransferPasswordPanel(context, direction, amount);
        });
        panel.addView(confirm, LayoutHelper.createFrame(scaleToInt(64.6f), scaleToInt(27.4f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(197.6f), scaleToInt(147.2f), 0f, 0f));
        // The pointer is added before the panel, so the panel draws over the triangle's base.
        addTransferPointer(context, overlay, direction, accent);
        overlay.addView(panel, LayoutHelper.createFrame(scaleToInt(313.2f), scaleToInt(192f),
                Gravity.LEFT | Gravity.TOP, scaleToInt(28.1f), scaleSourcePx(embeddedSourceYPx(1000f)), 0f, 0f));
        // The keyboard opens after a short delay, and only if this overlay is still the current
        // one, so a quickly closed or replaced dialog does not pop it up.
        input.requestFocus();
        input.postDelayed(() -> {
            if (transferOverlay == overlay) {
                AndroidUtilities.showKeyboard(input);
            }
        }, 180);
    }

    /**
     * Builds the deposit amount panel from image slices on the 1080 px grid, with a darker dim
     * layer than the transfer dialog.
     */
    private void showDepositAmountPanel(Context context) {
        FrameLayout overlay = createTransferOverlay(context);
        overlay.setBackgroundColor(0x66000000);
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        // The pointer sits at y −34, above the panel; the panel's clipChildren(false) lets it draw
        // outside its own bounds.
        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_pointer, 234f, -34f, 40f, 34f);
        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_panel, 1f, 0f, 900f, 552f);
        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_title_bg, 322f, 30f, 229f, 69f);
        addDepositRect(panel, createDepositText(context, StringDecoder.decodeString("").intern(), 41f, 0xff000000, true), 322f, 30f, 229f, 69f);
        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_balance_bg, 190f, 127f, 531f, 90f);
        addDepositRect(panel, createDepositText(context, StringDecoder.decodeString("").intern(), 41f, 0xff000000, true), 189f, 126f, 254f, 92f);
        transferBalanceText = new TextView(context) {
            private final Paint measurePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                float originalWidth = measurePaint.measureText(getText().toString());
                int availableWidth = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec)
                        - getPaddingLeft() - getPaddingRight());
                float scaleX = Math.min(1f, availableWidth / Math.max(1f, originalWidth));
                if (Math.abs(getTextScaleX() - scaleX) > 0.0001f) {
                    setTextScaleX(scaleX);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        transferBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(14.236111f));
        transferBalanceText.setTextColor(0xff000000);
        transferBalanceText.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        transferBalanceText.setIncludeFontPadding(false);
        transferBalanceText.setGravity(Gravity.CENTER);
        transferBalanceText.setSingleLine(true);
        transferBalanceText.setPadding(AndroidUtilities.dp(scaleToInt(4f)), 0, AndroidUtilities.dp(scaleToInt(4f)), 0);
        addDepositRect(panel, transferBalanceText, 443f, 126f, 279f, 92f);
        // A deposit always shows the balance selected by this fixed direction key.
        transferBalanceDirection = StringDecoder.decodeString("").intern();
        updateTransferBalance();
        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_input_bg, 191f, 277f, 525f, 93f);

        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(StringDecoder.decodeString("").intern());
        input.setHintTextColor(0xff5d5d5d);
        input.setTextColor(0xff000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(14.236111f));
        input.setIncludeFontPadding(false);
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        input.setPadding(AndroidUtilities.dp(scaleFloat(9.722222f)), 0, AndroidUtilities.dp(scaleToInt(8f)), 0);
        input.setBackgroundColor(0x00000000);
        addDepositRect(panel, input, 190f, 276f, 527f, 95f);

        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_cancel_bg, 141f, 425f, 184f, 77f);
        TextView cancel = createDepositText(context, StringDecoder.decodeString("").intern(), 48f, 0xff000000, true);
        cancel.setLetterSpacing(0.2f);
        cancel.setOnClickListener(view -> removeTransferOverlay());
        addDepositRect(panel, cancel, 140f, 424f, 186f, 79f);
        addDepositSkin(context, panel, R.drawable.im_ycb_transfer_confirm_bg, 569f, 426f, 182f, 75f);
        TextView confirm = createDepositText(context, StringDecoder.decodeString("").intern(), 48f, 0xffffffff, true);
        confirm.setLetterSpacing(0.2f);
        confirm.setOnClickListener(view -> {
            String amount = input.getText() == null ? "" : input.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            // A deposit continues to the password panel with a fixed direction key and the typed
            // amount.
            showTransferPasswordPanel(context, StringDecoder.decodeString("").intern(), amount);
        });
        addDepositRect(panel, confirm, 569f, 426f, 182f, 75f);
        // Panel size and margins are the 1080-grid panel bounds already converted to design dp;
        // the top lines up with the transfer dialog at source y 1000.
        overlay.addView(panel, LayoutHelper.createFrame(scaleFloat(313.19446f), scaleFloat(192.01389f),
                Gravity.LEFT | Gravity.TOP, scaleFloat(28.125f), scaleSourcePx(embeddedSourceYPx(1000f)), 0f, 0f));
        input.requestFocus();
        input.postDelayed(() -> {
            if (transferOverlay == overlay) {
                AndroidUtilities.showKeyboard(input);
            }
        }, 180);
    }

    /**
     * Replaces the amount dialog with a password panel for the same direction and amount. It shows
     * six cells, each masked as a digit is typed.
     */
    private void showTransferPasswordPanel(Context context, String targetKey, String amount) {
        removeTransferOverlay();
        int accent = transferAccentColor(targetKey);
        FrameLayout overlay = createTransferOverlay(context);
        FrameLayout panel = createTransferPanel(context, accent);
        TextView title = createTransferText(context, StringDecoder.decodeString("").intern(), 20f, 0xff000000, true, Gravity.CENTER);
        panel.addView(title, LayoutHelper.createFrame(scaleSourcePx(900), scaleSourcePx(76),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(52), scaleSourcePx(35), 0f, 0f));
        FrameLayout boxes = new FrameLayout(context);
        panel.addView(boxes, LayoutHelper.createFrame(scaleSourcePx(846), scaleSourcePx(145),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(80), scaleSourcePx(145), 0f, 0f));
        TextView[] cells = new TextView[6];
        for (int i = 0; i < 6; i++) {
            TextView cell = createTransferText(context, "", 20f, 0xff000000, true, Gravity.CENTER);
            // Only the first and last cells get rounded corners, so the row reads as one box.
            int radius = i == 0 || i == 5 ? 5 : 0;
            cell.setBackground(roundedBackground(0xffffffff, 0xff666666, 1, radius));
            cells[i] = cell;
            boxes.addView(cell, LayoutHelper.createFrame(scaleSourcePx(141), scaleSourcePx(145),
                    Gravity.LEFT | Gravity.TOP, scaleSourcePx(i * 141), 0f, 0f, 0f));
        }
        // Invisible input over the cells; each typed digit shows as a mask in its cell.
        EditText input = new EditText(context);
        // The field is numeric with a six-character limit, and its text color and cursor are
        // transparent, so only the cell masks show what was typed.
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setTextColor(0x00000000);
        input.setCursorVisible(false);
        input.setBackgroundColor(0x00000000);
        input.setPadding(0, 0, 0, 0);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cell i shows the mask while i is less than the typed length; deleting a digit
                // blanks the last filled cell.
                for (int i = 0; i < cells.length; i++) {
                    cells[i].setText(i < s.length() ? StringDecoder.decodeString("").intern() : "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        boxes.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView cancel = createTransferButton(context, StringDecoder.decodeString("").intern(), false);
        cancel.setOnClickListener(view -> removeTransferOverlay());
        panel.addView(cancel, LayoutHelper.createFrame(scaleSourcePx(180), scaleSourcePx(86),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(250), scaleSourcePx(350), 0f, 0f));
        TextView confirm = createTransferButton(context, StringDecoder.decodeString("").intern(), true);
        confirm.setOnClickListener(view -> {
            String password = input.getText() == null ? "" : input.getText().toString().trim();
            // The password must be exactly six characters. The overlay closes before sending, and
            // transferSubmitting then guards against a second submission.
            if (password.length() != 6) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            removeTransferOverlay();
            transferYcbBalance(context, targetKey, amount, password);
        });
        panel.addView(confirm, LayoutHelper.createFrame(scaleSourcePx(180), scaleSourcePx(86),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(650), scaleSourcePx(350), 0f, 0f));
        // Draws the pointer in the accent color for targetKey; it is added before the panel so the
        // panel draws over its base.
        addTransferPointer(context, overlay, targetKey, accent);
        overlay.addView(panel, LayoutHelper.createFrame(scaleSourcePx(1005), scaleSourcePx(500),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(60), scaleSourcePx(embeddedSourceYPx(1000f)), 0f, 0f));
        input.requestFocus();
        input.postDelayed(() -> {
            if (transferOverlay == overlay) {
                AndroidUtilities.showKeyboard(input);
            }
        }, 180);
    }

    /**
     * Creates the dimmed full-screen layer that hosts one dialog and records it as
     * transferOverlay. A tap on the dim area closes it unless a request is in flight. Elevation
     * and bringToFront keep it above the skin, the texts and the click areas.
     */
    private FrameLayout createTransferOverlay(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(view -> {
            if (!transferSubmitting && !checkingTransfer) {
                removeTransferOverlay();
            }
        });
        overlay.setFocusable(true);
        overlay.setBackgroundColor(0x22000000);
        overlay.setElevation(AndroidUtilities.dp(12));
        transferOverlay = overlay;
        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        overlay.bringToFront();
        return overlay;
    }

    /**
     * Panel with a 2 dp accent border and 14 dp corners; it is clickable so taps inside do not
     * reach the overlay's close handler.
     */
    private FrameLayout createTransferPanel(Context context, int accent) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        panel.setBackground(roundedBackground(0xffffffff, accent, 2, 14));
        panel.setElevation(AndroidUtilities.dp(3));
        return panel;
    }

    /**
     * A filled button is white on blue; an outlined one is blue on white with a blue border.
     */
    private TextView createTransferButton(Context context, String title, boolean filled) {
        TextView button = createTransferText(context, title, 18f, filled ? 0xffffffff : 0xff52a7f5, true, Gravity.CENTER);
        button.setBackground(roundedBackground(filled ? 0xff52a7f5 : 0xffffffff, 0xff52a7f5, 1, 6));
        button.setElevation(AndroidUtilities.dp(3));
        button.setClickable(true);
        return button;
    }

    /**
     * Text sizes go through scaleToInt, so they are rounded to whole dp after scaling, unlike the
     * skin texts, which keep fractions.
     */
    private TextView createTransferText(Context context, String title, float sizeDp, int color, boolean bold, int gravity) {
        TextView view = new TextView(context);
        view.setText(title);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToInt(sizeDp));
        view.setGravity(gravity);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Corner radius and stroke width are in dp. A stroke width of 0 leaves the shape without a
     * border.
     */
    private GradientDrawable roundedBackground(int fillColor, int strokeColor, int strokeDp, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(AndroidUtilities.dp(cornerDp));
        if (strokeDp > 0) {
            drawable.setStroke(AndroidUtilities.dp(strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * The triangle is centered at x 363 px for one direction key and 754 px otherwise, 72 × 58 px,
     * with its top at y 950 px so it points up from the panel that starts at 1000 px.
     */
    private void addTransferPointer(Context context, FrameLayout overlay, String targetKey, int strokeColor) {
        float cx = StringDecoder.decodeString("").intern().equals(targetKey) ? 363f : 754f;
        View pointer = new TriangleView(context, 0xffffffff, strokeColor);
        overlay.addView(pointer, LayoutHelper.createFrame(scaleSourcePx(72), scaleSourcePx(58),
                Gravity.LEFT | Gravity.TOP, scaleSourcePx(cx - 36f), scaleSourcePx(embeddedSourceYPx(950f)), 0f, 0f));
    }

    /**
     * One direction key gets dark red; every other value gets blue.
     */
    private int transferAccentColor(String targetKey) {
        return StringDecoder.decodeString("").intern().equals(targetKey) ? 0xff980000 : 0xff0065b8;
    }

    /**
     * Hides the keyboard, detaches the overlay if it is still under root, and clears the
     * balance-box fields so later balance updates skip it. Calling it with nothing open does
     * nothing.
     */
    private void removeTransferOverlay() {
        if (transferOverlay == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(transferOverlay);
        if (transferOverlay.getParent() == root) {
            root.removeView(transferOverlay);
        }
        transferOverlay = null;
        transferBalanceText = null;
        transferBalanceDirection = null;
    }

    /**
     * Sends a transfer after validating the amount and persisting a pending record, so an
     * interrupted request can be reconciled later. A pending transfer that already exists must
     * match the new direction and amount and reuses its request id. The password travels only in
     * the request payload.
     */
    private void transferYcbBalance(Context context, String targetKey, String amountText, String paymentPassword) {
        String requestIdPrefix = StringDecoder.decodeString("").intern();
        if (transferSubmitting || checkingTransfer) {
            return;
        }
        final String amount;
        try {
            // Forces exactly two decimals: "5" and "5.5" become "5.00" and "5.50". "5.555" throws
            // because rounding is not allowed. Zero, negative values, more than 18 digits and
            // non-numbers also land in the catch and show a toast.
            BigDecimal parsed = new BigDecimal(amountText).setScale(2, RoundingMode.UNNECESSARY);
            if (parsed.signum() <= 0 || parsed.precision() > 18) {
                throw new IllegalArgumentException();
            }
            amount = parsed.toPlainString();
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject existing = pendingYcbTransfer();
        String confirmedKey = StringDecoder.decodeString("").intern();
        // Read before this attempt marks the record, so it tells whether an earlier attempt had
        // already been sent.
        boolean confirmed = existing != null && existing.optBoolean(confirmedKey, false);
        String amountKey = StringDecoder.decodeString("").intern();
        String directionKey = StringDecoder.decodeString("").intern();
        // A transfer already pending must be retried with the same direction and amount.
        if (existing != null
                && (!targetKey.equals(existing.optString(directionKey)) || !amount.equals(existing.optString(amountKey)))) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_LONG).show();
            return;
        }
        if (existing == null) {
            existing = new JSONObject();
            try {
                // A new record gets a request id made of a fixed prefix and a random UUID, plus
                // the direction and the normalized amount.
                existing.put(StringDecoder.decodeString("").intern(), requestIdPrefix + UUID.randomUUID());
                existing.put(directionKey, targetKey);
                existing.put(amountKey, amount);
            } catch (Exception e) {
                return;
            }
        }
        final JSONObject pending = existing;
        final String key = pendingYcbKey();
        final SharedPreferences preferences = ycbPreferences();
        final JSONObject payload;
        try {
            // The stored record is marked as sent. The payload is a copy of it with the password
            // added, so the password never reaches preferences.
            pending.put(confirmedKey, true);
            payload = new JSONObject(pending.toString());
            payload.put(StringDecoder.decodeString("").intern(), paymentPassword);
        } catch (Exception e) {
            return;
        }
        // The pending transfer is stored without the password before the request is sent.
        if (!preferences.edit().putString(key, pending.toString()).commit()) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        transferSubmitting = true;
        BaseFragment owner = ycbOwner();
        // A response is ignored if the stored record no longer equals the one sent, because a
        // status check or a newer attempt has already changed or removed it.
        GatProtocolRepository.BizRawCallback callback = (success, message, obj) -> {
            transferSubmitting = false;
            if (!pending.toString().equals(preferences.getString(key, ""))) {
                return;
            }
            // Success counts only when the response receipt matches the pending record. The record
            // is then removed, balances are applied, and records reload in bill detail.
            if (success && matchesYcbReceipt(obj, pending)) {
                preferences.edit().remove(key).commit();
                applyAccountData(obj);
                Toast.makeText(context, targetKey.equals(StringDecoder.decodeString("").intern()) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                if (mode == MODE_BILL_DETAIL) {
                    loadYcbRecords(context);
                }
                return;
            }
            // Only for a first attempt whose response carries the same request id and an explicit
            // false status is the record dropped. In every other failure it stays stored, and
            // resolveYcbTransfer checks it on the next load or tap.
            if (!confirmed && obj != null) {
                String requestKey = StringDecoder.decodeString("").intern();
                if (pending.optString(requestKey).equals(obj.optString(requestKey))) {
                    String statusKey = StringDecoder.decodeString("").intern();
                    if (obj.has(statusKey) && !obj.optBoolean(statusKey)) {
                        preferences.edit().remove(key).commit();
                    }
                }
            }
            // Server messages are shown in display form; an empty message falls back to a fixed
            // text.
            String failMessage = !TextUtils.isEmpty(message) ? GatPaymentMessageSummary.localizeProductName(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())) : StringDecoder.decodeString("").intern();
            Toast.makeText(context, failMessage, Toast.LENGTH_LONG).show();
        };
        GatNativeChat.request(owner, StringDecoder.decodeString("").intern(), payload, callback);
    }

    /**
     * The pending-transfer key includes the client user id of the owner's account, so each account
     * keeps its own pending record.
     */
    private String pendingYcbKey() {
        return StringDecoder.decodeString("").intern() + UserConfig.getInstance(ycbOwner().getCurrentAccount()).getClientUserId();
    }

    private SharedPreferences ycbPreferences() {
        return MessagesController.getMainSettings(ycbOwner().getCurrentAccount());
    }

    /**
     * Falls back to this fragment when no host is set.
     */
    private BaseFragment ycbOwner() {
        return dialogHost == null ? this : dialogHost;
    }

    /**
     * Asks the server about the stored transfer, sending the stored record without any password.
     * Automatic checks from loadYcbData stay silent on failure; user-started checks show a toast
     * or reopen the password panel.
     */
    private void resolveYcbTransfer(Context context, boolean userInitiated) {
        JSONObject pending = pendingYcbTransfer();
        if (pending == null || checkingTransfer || transferSubmitting) {
            return;
        }
        String record = pending.optString(StringDecoder.decodeString("").intern(), "");
        // A record with no readable field here, including the empty object returned for unparsable
        // stored text, shows a toast and sends no check.
        if (TextUtils.isEmpty(record)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_LONG).show();
            return;
        }
        checkingTransfer = true;
        BaseFragment owner = ycbOwner();
        GatProtocolRepository.BizRawCallback callback = (success, message, obj) -> {
            checkingTransfer = false;
            JSONObject currentPending = pendingYcbTransfer();
            String requestKey = StringDecoder.decodeString("").intern();
            // Ignored if the stored record is gone or now has another request id, for example
            // because a submission finished first.
            if (currentPending == null || !record.equals(currentPending.optString(requestKey))) {
                return;
            }
            String statusKey = StringDecoder.decodeString("").intern();
            // A matching receipt with a true status completes the transfer: the record is removed
            // and balances are applied.
            if (success && matchesYcbReceipt(obj, pending) && obj.optBoolean(statusKey, false)) {
                ycbPreferences().edit().remove(pendingYcbKey()).commit();
                applyAccountData(obj);
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            } else if (success && obj != null && record.equals(obj.optString(requestKey)) && obj.has(statusKey) && !obj.optBoolean(statusKey)) {
                if (userInitiated) {
                    showTransferPasswordPanel(context, pending.optString(StringDecoder.decodeString("").intern()), pending.optString(StringDecoder.decodeString("").intern()));
                }
            } else if (userInitiated) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_LONG).show();
            }
        };
        GatNativeChat.request(owner, StringDecoder.decodeString("").intern(), pending, callback);
    }

    /**
     * A receipt matches only if two string fields are equal and a third field is numerically
     * equal. BigDecimal.compareTo treats "10.0" and "10.00" as equal, and any non-numeric value
     * makes the match false.
     */
    private boolean matchesYcbReceipt(JSONObject obj, JSONObject pending) {
        if (obj == null || !pending.optString(StringDecoder.decodeString("").intern()).equals(obj.optString(StringDecoder.decodeString("").intern()))
                || !pending.optString(StringDecoder.decodeString("").intern()).equals(obj.optString(StringDecoder.decodeString("").intern()))) {
            return false;
        }
        try {
            return new BigDecimal(pending.optString(StringDecoder.decodeString("").intern()))
                    .compareTo(new BigDecimal(obj.optString(StringDecoder.decodeString("").intern()))) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when nothing is stored. Unparsable stored text gives an empty object rather
     * than null, so callers still treat a transfer as pending.
     */
    private JSONObject pendingYcbTransfer() {
        String text = ycbPreferences().getString(pendingYcbKey(), "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Requests account data with no parameters. On success it fills the views and then quietly
     * checks any pending transfer. Bill detail also loads records at the same time, without
     * waiting for this response.
     */
    private void loadYcbData(Context context) {
        BaseFragment owner = ycbOwner();
        GatProtocolRepository.BizRawCallback callback = (success, message, obj) -> {
            if (success && obj != null) {
                applyAccountData(obj);
                resolveYcbTransfer(context, false);
            } else if (message != null && message.length() > 0) {
                Toast.makeText(context, GatPaymentMessageSummary.localizeProductName(GatUserMessage.forDisplay(message,
                        StringDecoder.decodeString("").intern())), Toast.LENGTH_SHORT).show();
            }
        };
        GatNativeChat.request(owner, StringDecoder.decodeString("").intern(), null, callback);
        if (mode == MODE_BILL_DETAIL) {
            loadYcbRecords(context);
        }
    }

    /**
     * Clears the three rows before the request so old rows do not linger under a new filter; QA
     * preview keeps its sample rows. The request carries the current filter, an empty value and
     * the number 20.
     */
    private void loadYcbRecords(Context context) {
        if (!qaPreview) {
            clearRecords();
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), currentRecordType);
            params.put(StringDecoder.decodeString("").intern(), "");
            params.put(StringDecoder.decodeString("").intern(), 20);
        } catch (Exception ignored) {
        }
        BaseFragment owner = ycbOwner();
        // Success with a body fills the rows from one array field. Any failure leaves the rows
        // blank and shows the server message, if there is one.
        GatProtocolRepository.BizRawCallback callback = (success, message, obj) -> {
            if (success && obj != null) {
                applyRecords(obj.optJSONArray(StringDecoder.decodeString("").intern()));
                return;
            }
            clearRecords();
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(context, GatPaymentMessageSummary.localizeProductName(GatUserMessage.forDisplay(message,
                        StringDecoder.decodeString("").intern())), Toast.LENGTH_SHORT).show();
            }
        };
        GatNativeChat.request(owner, StringDecoder.decodeString("").intern(), params, callback);
    }

    /**
     * Copies account fields into the cached values and the bound views. If the response nests its
     * data in one object, that object is used. setText ignores empty values, so a missing field
     * leaves the previous text on screen.
     */
    private void applyAccountData(JSONObject data) {
        JSONObject nested = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (nested != null) {
            data = nested;
        }
        String walletBalanceKey = StringDecoder.decodeString("").intern();
        walletBalanceValue = data.optString(walletBalanceKey, "");
        String ycbBalanceKey = StringDecoder.decodeString("").intern();
        ycbBalanceValue = data.optString(ycbBalanceKey, "");
        // Refreshes an open transfer box right away with the new balance.
        updateTransferBalance();
        depositEnabled = data.optBoolean(StringDecoder.decodeString("").intern(), false);
        incomeRule = data.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        if (productRuleText != null) {
            productRuleText.setText(incomeRule);
            productRuleText.requestLayout();
        }
        settlementTime = data.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        // A settlement time that fails the format check is blanked, and the label falls back to a
        // fixed text instead of showing an unchecked value.
        if (!settlementTime.matches(StringDecoder.decodeString("").intern())) {
            settlementTime = "";
        }
        setText(settlementTimeText, settlementTime.isEmpty() ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern() + settlementTime + StringDecoder.decodeString("").intern());
        Object example = data.opt(StringDecoder.decodeString("").intern());
        String exampleText;
        // Only a non-blank string is used as the income example; numbers, null and blank strings
        // fall back to a fixed text.
        if (example instanceof String && !((String) example).trim().isEmpty()) {
            exampleText = ((String) example).trim();
        } else {
            exampleText = StringDecoder.decodeString("").intern();
        }
        setText(incomeExampleText, exampleText);
        // The top balance uses its own field when present and the product balance otherwise. It
        // goes through updateBalanceVisibility so the hidden state is respected.
        topBalanceValue = data.optString(StringDecoder.decodeString("").intern(), data.optString(ycbBalanceKey, ""));
        updateBalanceVisibility();
        String yesterdayIncomeKey = StringDecoder.decodeString("").intern();
        setText(yesterdayIncomeText, data.optString(yesterdayIncomeKey, ""));
        String totalIncomeKey = StringDecoder.decodeString("").intern();
        setText(totalIncomeText, data.optString(totalIncomeKey, ""));
        // The annual rate falls back to a second field, and the same value fills both rate views.
        String fallbackRate = data.optString(StringDecoder.decodeString("").intern(), "");
        String annualRate = data.optString(StringDecoder.decodeString("").intern(), fallbackRate);
        setText(annualRateText, annualRate);
        setText(memberIdText, data.optString(StringDecoder.decodeString("").intern(), ""));
        setText(walletBalanceText, data.optString(walletBalanceKey, ""));
        setText(accountYcbBalanceText, data.optString(ycbBalanceKey, ""));
        setText(accountYesterdayIncomeText, data.optString(yesterdayIncomeKey, ""));
        setText(accountTotalIncomeText, data.optString(totalIncomeKey, ""));
        setText(accountAnnualRateText, annualRate);
    }

    /**
     * Clears all three rows and fills up to three from the array. Two records leave the third row
     * blank, and a null array leaves all three blank.
     */
    private void applyRecords(JSONArray records) {
        clearRecords();
        applyRecord(records, 0, recordType1Text, recordTime1Text, recordAmount1Text);
        applyRecord(records, 1, recordType2Text, recordTime2Text, recordAmount2Text);
        applyRecord(records, 2, recordType3Text, recordTime3Text, recordAmount3Text);
    }

    /**
     * Each field reads a primary key first and a fallback key second. A missing or non-object
     * entry leaves its row blank.
     */
    private void applyRecord(JSONArray records, int index, TextView typeView, TextView timeView, TextView amountView) {
        if (records == null || index >= records.length()) {
            return;
        }
        JSONObject record = records.optJSONObject(index);
        if (record == null) {
            return;
        }
        String fallbackType = record.optString(StringDecoder.decodeString("").intern(), "");
        setText(typeView, GatPaymentMessageSummary.localizeProductName(record.optString(StringDecoder.decodeString("").intern(), fallbackType)));
        String fallbackTime = record.optString(StringDecoder.decodeString("").intern(), "");
        setText(timeView, record.optString(StringDecoder.decodeString("").intern(), fallbackTime));
        String fallbackAmount = record.optString(StringDecoder.decodeString("").intern(), "");
        setText(amountView, record.optString(StringDecoder.decodeString("").intern(), fallbackAmount));
        if (amountView != null) {
            // The amount color comes from the record's type and amount. Without a match, the view
            // keeps whatever color it has now.
            amountView.setTextColor(recordAmountColor(record, amountView.getCurrentTextColor()));
        }
    }

    /**
     * Checks in order: two type markers give green; two other markers, or an amount with a fixed
     * prefix, give blue; two more markers give dark red; anything else keeps the fallback. The
     * type is lowercased first, so the markers match regardless of case.
     */
    private int recordAmountColor(JSONObject record, int fallbackColor) {
        String fallbackType = record.optString(StringDecoder.decodeString("").intern(), "");
        String type = record.optString(StringDecoder.decodeString("").intern(), fallbackType).toLowerCase();
        String fallbackAmount = record.optString(StringDecoder.decodeString("").intern(), "");
        String amount = record.optString(StringDecoder.decodeString("").intern(), fallbackAmount);
        if (type.contains(StringDecoder.decodeString("").intern())
                || type.contains(StringDecoder.decodeString("").intern())) {
            return 0xff00880d;
        }
        if (type.contains(StringDecoder.decodeString("").intern())
                || type.contains(StringDecoder.decodeString("").intern())
                || amount.startsWith(StringDecoder.decodeString("").intern())) {
            return 0xff005cbb;
        }
        if (type.contains(StringDecoder.decodeString("").intern())
                || type.contains(StringDecoder.decodeString("").intern())) {
            return 0xff8b0000;
        }
        return fallbackColor;
    }

    /**
     * allowEmpty is needed here because plain setText skips empty strings and would leave old rows
     * in place.
     */
    private void clearRecords() {
        setText(recordType1Text, "", true);
        setText(recordTime1Text, "", true);
        setText(recordAmount1Text, "", true);
        setText(recordType2Text, "", true);
        setText(recordTime2Text, "", true);
        setText(recordAmount2Text, "", true);
        setText(recordType3Text, "", true);
        setText(recordTime3Text, "", true);
        setText(recordAmount3Text, "", true);
    }

    private void setText(TextView view, String value) {
        setText(view, value, false);
    }

    /**
     * Null views and null values are ignored, and an empty value is written only when allowEmpty
     * is set. Rate views drop ellipsizing once they get real data, so the full rate shows,
     * squeezed if needed.
     */
    private void setText(TextView view, String value, boolean allowEmpty) {
        if (view != null && value != null && (allowEmpty || value.length() > 0)) {
            view.setText(value);
            if (view == annualRateText || view == accountAnnualRateText) {
                view.setEllipsize(null);
            }
        }
    }

    /**
     * Nulls the references into the old tree before a rebuild, so late callbacks find either a new
     * view or null and never touch detached views.
     */
    private void clearDynamicTextRefs() {
        topBalanceText = null;
        yesterdayIncomeText = null;
        totalIncomeText = null;
        annualRateText = null;
        incomeExampleText = null;
        settlementTimeText = null;
        memberIdText = null;
        walletBalanceText = null;
        accountYcbBalanceText = null;
        accountYesterdayIncomeText = null;
        accountTotalIncomeText = null;
        accountAnnualRateText = null;
        balanceEyeView = null;
        allFilterText = null;
        incomeFilterText = null;
        inFilterText = null;
        outFilterText = null;
        recordFilterPointer = null;
        recordType1Text = null;
        recordTime1Text = null;
        recordAmount1Text = null;
        recordType2Text = null;
        recordTime2Text = null;
        recordAmount2Text = null;
        recordType3Text = null;
        recordTime3Text = null;
        recordAmount3Text = null;
    }

    /**
     * Stores views that show live data, matching by spec text plus position where a text repeats.
     * The settlement label starts with the spec's own text or the last valid settlement time.
     */
    private void bindDynamicText(TextSpec text, TextView view) {
        if (StringDecoder.decodeString("").intern().equals(text.text)) {
            topBalanceText = view;
        } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
            yesterdayIncomeText = view;
        } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
            totalIncomeText = view;
        } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
            annualRateText = view;
        } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
            incomeExampleText = view;
        } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
            settlementTimeText = view;
            view.setText(settlementTime.isEmpty()
                    ? text.text : StringDecoder.decodeString("").intern() + settlementTime + StringDecoder.decodeString("").intern());
        }
        // Account values are told apart by x and y because several share the same sample text. The
        // account annual rate is set to a smaller 10 dp text size.
        if (text.mode == MODE_ACCOUNT_INFO) {
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                memberIdText = view;
            } else if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.x, 110.333f) && near(text.y, 441.333f)) {
                walletBalanceText = view;
            } else if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.x, 110.333f) && near(text.y, 475.333f)) {
                accountYcbBalanceText = view;
            } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
                accountYesterdayIncomeText = view;
            } else if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.x, 285.667f)) {
                accountTotalIncomeText = view;
            } else if (StringDecoder.decodeString("").intern().equals(text.text)) {
                accountAnnualRateText = view;
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(10f));
            }
        } else if (text.mode == MODE_BILL_DETAIL) {
            if (near(text.y, 429.667f)) {
                recordType1Text = view;
            } else if (near(text.y, 447f)) {
                recordTime1Text = view;
            } else if (near(text.y, 438f)) {
                recordAmount1Text = view;
            } else if (near(text.y, 474.333f)) {
                recordType2Text = view;
            } else if (near(text.y, 492f)) {
                recordTime2Text = view;
            } else if (near(text.y, 484.667f)) {
                recordAmount2Text = view;
            } else if (near(text.y, 521.667f)) {
                recordType3Text = view;
            } else if (near(text.y, 539.333f)) {
                recordTime3Text = view;
            } else if (near(text.y, 532f)) {
                recordAmount3Text = view;
            }
        }
    }

    /**
     * Stores the filter button for its type and applies the selected or unselected style at once.
     */
    private void bindRecordFilterText(TextSpec text, TextView view) {
        String filterType = recordFilterType(text);
        if (filterType == null) {
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(filterType)) {
            allFilterText = view;
        } else if (StringDecoder.decodeString("").intern().equals(filterType)) {
            incomeFilterText = view;
        } else if (StringDecoder.decodeString("").intern().equals(filterType)) {
            inFilterText = view;
        } else if (StringDecoder.decodeString("").intern().equals(filterType)) {
            outFilterText = view;
        }
        styleRecordFilterView(view, filterType);
    }

    /**
     * Maps the four filter-row texts at y 395 to their filter types; any other spec returns null.
     */
    private String recordFilterType(TextSpec text) {
        if (text.mode == MODE_BILL_DETAIL && near(text.y, 395f)) {
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                return StringDecoder.decodeString("").intern();
            }
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                return StringDecoder.decodeString("").intern();
            }
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                return StringDecoder.decodeString("").intern();
            }
            if (StringDecoder.decodeString("").intern().equals(text.text)) {
                return StringDecoder.decodeString("").intern();
            }
        }
        return null;
    }

    /**
     * Gives one popup button, the one at x 293, a red rounded fill and a small elevation.
     */
    private void styleProductIntroButton(TextSpec text, TextView view) {
        if (StringDecoder.decodeString("").intern().equals(text.text) && near(text.x, 293f)) {
            view.setBackground(roundedBackground(0xffe05252, 0xffffffff, 1, 5));
            view.setElevation(AndroidUtilities.dp(2f));
        }
    }

    /**
     * The selected filter is white on blue with more elevation. Unselected ones get a
     * type-specific text color on light grey, with a default blue for the remaining type.
     */
    private void styleRecordFilterView(TextView view, String filterType) {
        if (view == null) {
            return;
        }
        boolean selected = filterType.equals(currentRecordType);
        view.setTextColor(selected ? 0xffffffff
                : StringDecoder.decodeString("").intern().equals(filterType) ? 0xff00880d
                : StringDecoder.decodeString("").intern().equals(filterType) ? 0xff8b0000
                : StringDecoder.decodeString("").intern().equals(filterType) ? 0xff1063bd : 0xff1c35c0);
        view.setBackground(roundedBackground(selected ? 0xff52a7f5 : 0xfff7f7f7, selected ? 0xff52a7f5 : 0xff777777, 1, 4));
        view.setElevation(AndroidUtilities.dp(selected ? 2f : 1f));
    }

    /**
     * An empty type maps to a fixed default. The row is restyled before reloading so the highlight
     * moves right away.
     */
    private void selectRecordType(Context context, String recordType) {
        if (mode != MODE_BILL_DETAIL) {
            return;
        }
        currentRecordType = TextUtils.isEmpty(recordType) ? StringDecoder.decodeString("").intern() : recordType;
        updateRecordFilterStyles();
        loadYcbRecords(context);
    }

    /**
     * Runs only in bill detail and reloads all data after the controller's callback.
     */
    private void confirmClearYcbRecords(Context context) {
        if (mode != MODE_BILL_DETAIL) {
            return;
        }
        if (recordClearController == null) {
            recordClearController = new GatRecordClearController(dialogHost);
        }
        recordClearController.show(context, StringDecoder.decodeString("").intern(), qaPreview, () -> loadYcbData(context));
    }

    /**
     * The product-intro target only opens the popup over the current mode. Choosing the current
     * mode does nothing. Any real switch closes the popup and rebuilds.
     */
    private void switchMode(Context context, int targetMode) {
        if (targetMode == MODE_PRODUCT_INTRO) {
            productIntroExpanded = true;
            renderCurrentState(context);
            return;
        }
        if (mode == targetMode) {
            return;
        }
        productIntroExpanded = false;
        mode = targetMode;
        renderCurrentState(context);
    }

    /**
     * Hides the filter texts while the popup is open, and the two tab labels when embedded,
     * because the live tabs draw their own. Otherwise only specs tagged with the current mode are
     * drawn.
     */
    private boolean shouldDrawTextSpec(TextSpec text) {
        if (productIntroExpanded && text.mode == MODE_BILL_DETAIL && near(text.y, 395f)) {
            return false;
        }
        if (embeddedInService && near(text.y, 74.667f)
                && (StringDecoder.decodeString("").intern().equals(text.text) || StringDecoder.decodeString("").intern().equals(text.text))) {
            return false;
        }
        return text.mode == mode;
    }

    /**
     * This text near the top is baked into the skin and is not drawn again.
     */
    private boolean isFixedSkinText(TextSpec text) {
        return StringDecoder.decodeString("").intern().equals(text.text) && text.y < 40f;
    }

    /**
     * Embedded, it skips the top chrome, the full-height background (its height is 2436 px) and
     * the static switch tabs and their arrows, which the live tabs replace.
     */
    private boolean shouldSkipEmbeddedSlice(ImageSpec slice) {
        if (!embeddedInService) {
            return false;
        }
        return slice.y < YCB_TOP_CHROME_HEIGHT_PX
                || slice.h >= 2000
                || isEmbeddedServiceSwitchSlice(slice);
    }

    /**
     * Slice ints are compared with the float constants; the values are whole numbers, so the
     * comparison is exact.
     */
    private boolean isEmbeddedServiceSwitchSlice(ImageSpec slice) {
        return (slice.y == SERVICE_SWITCH_Y_PX && slice.h == SERVICE_SWITCH_TAB_H_PX
                && (slice.x == SERVICE_SWITCH_WALLET_X_PX || slice.x == SERVICE_SWITCH_YCB_X_PX))
                || (slice.y == 226
                && (slice.x == 325 || slice.x == 952));
    }

    /**
     * The bottom switch arrows sit at y 1109–1112 in the two slice sets.
     */
    private boolean isBottomSwitchArrow(ImageSpec slice) {
        return slice != null && slice.y >= 1109 && slice.y <= 1112 && slice.w == 33 && slice.h == 28;
    }

    /**
     * Sample texts that are cleared until real data arrives: specific values, and in bill detail
     * every record cell picked out by its y.
     */
    private boolean isLoadingPlaceholderText(TextSpec text) {
        return StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || StringDecoder.decodeString("").intern().equals(text.text)
                || (text.mode == MODE_ACCOUNT_INFO && StringDecoder.decodeString("").intern().equals(text.text))
                || (text.mode == MODE_BILL_DETAIL && (near(text.y, 429.667f)
                || near(text.y, 447f)
                || near(text.y, 438f)
                || near(text.y, 474.333f)
                || near(text.y, 492f)
                || near(text.y, 484.667f)
                || near(text.y, 521.667f)
                || near(text.y, 539.333f)
                || near(text.y, 532f)));
    }

    /**
     * A mode-2 spec belongs to the popup if its text starts with the body prefix, if it is one
     * particular text left of x 200, or if it lies in the 310–390 dp band.
     */
    private boolean isProductIntroPopupText(TextSpec text) {
        if (text.mode != MODE_PRODUCT_INTRO) {
            return false;
        }
        if (text.text.startsWith(StringDecoder.decodeString("").intern())) {
            return true;
        }
        if (StringDecoder.decodeString("").intern().equals(text.text) && text.x < 200f) {
            return true;
        }
        return text.y >= 310f && text.y <= 390f;
    }

    /**
     * Converts touch pixels to dp with density (at least 1) and compares them with the popup
     * bounds, 56–1053 px across and 451–1223 px down, scaled and shifted for embedding. The bottom
     * is extended by the extra height the rule text added.
     */
    private boolean isOutsideProductIntroPopup(MotionEvent event) {
        float scale = Math.max(AndroidUtilities.density, 1f);
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        float left = scaleSourcePx(56);
        float top = scaleSourcePx(embeddedSourceYPx(451f));
        float right = scaleSourcePx(1053);
        float bottom = scaleSourcePx(embeddedSourceYPx(1223f)) + productIntroExtraHeight / scale;
        return x < left || x > right || y < top || y > bottom;
    }

    /**
     * The 0.6 dp tolerance lets rounded design values such as 74.667 or 395.000 match the
     * constants used in lookups.
     */
    private boolean near(float a, float b) {
        return Math.abs(a - b) < 0.6f;
    }

    /**
     * Closing the popup is a full rebuild, which also restores the filter row and reloads data.
     */
    private void removeProductIntroOverlay() {
        productIntroExpanded = false;
        if (root != null) {
            renderCurrentState(root.getContext());
        }
    }

    /**
     * Click areas are in design dp and are added after the visuals so they sit on top. Embedded,
     * the top-left area runs the wallet callback; standalone, it closes the fragment.
     */
    private void addClickTargets(Context context) {
        if (embeddedInService) {
            addClickArea(context, 31f, 66f, 110f, 42f, () -> {
                if (embeddedWalletTabClick != null) {
                    embeddedWalletTabClick.run();
                }
            });
        } else {
            addClickArea(context, 0f, 0f, 72f, 62f, () -> finishFragment());
        }
        // Toggles the popup; opening rebuilds with the overlay added.
        addClickArea(context, 272f, 104f, 72f, 34f, () -> {
            if (productIntroExpanded) {
                removeProductIntroOverlay();
            } else {
                productIntroExpanded = true;
                renderCurrentState(context);
            }
        });
        // Two areas around the balance both toggle visibility.
        addClickArea(context, 160f, 110f, 52f, 42f, this::toggleBalanceVisibility);
        addClickArea(context, 180f, 148f, 47f, 25f, this::toggleBalanceVisibility);
        // The two action buttons open the transfer dialog, each with its own direction key.
        addClickArea(context, 74f, 276f, 96f, 52f, () -> showTransferDialog(context, StringDecoder.decodeString("").intern()));
        addClickArea(context, 204f, 276f, 104f, 52f, () -> showTransferDialog(context, StringDecoder.decodeString("").intern()));
        // The two tabs switch modes only when the target differs from the current one.
        addClickArea(context, 71f, 338f, 100f, 46f, () -> {
            if (mode != MODE_BILL_DETAIL) {
                switchMode(context, MODE_BILL_DETAIL);
            }
        });
        addClickArea(context, 197f, 338f, 110f, 46f, () -> {
            if (mode != MODE_ACCOUNT_INFO) {
                switchMode(context, MODE_ACCOUNT_INFO);
            }
        });
        // The four filter buttons; selectRecordType ignores them outside bill detail.
        addClickArea(context, 30f, 384f, 48f, 34f, () -> selectRecordType(context, StringDecoder.decodeString("").intern()));
        addClickArea(context, 116f, 384f, 52f, 34f, () -> selectRecordType(context, StringDecoder.decodeString("").intern()));
        addClickArea(context, 204f, 384f, 52f, 34f, () -> selectRecordType(context, StringDecoder.decodeString("").intern()));
        addClickArea(context, 288f, 384f, 52f, 34f, () -> selectRecordType(context, StringDecoder.decodeString("").intern()));
        addClickArea(context, 140f, 558f, 96f, 42f, () -> confirmClearYcbRecords(context));
    }

    // Design dp coordinates are shifted by the embedded offset, which is given in source pixels.
    private float embeddedDpY(float sourceDp) {
        // The offset is in source pixels, so it is divided by 3: 175 px adds about 58.33 dp to a
        // design-dp Y.
        return embeddedInService ? sourceDp + embeddedYOffsetPx / SOURCE_TO_DP : sourceDp;
    }

    /**
     * Falls back to a factor of 1 when the display width is not known yet.
     */
    private void updateScaleFactor() {
        float screenDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenDp <= 0) {
            screenDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenDp / DESIGN_WIDTH_DP;
    }

    private float scaleFloat(float sourceDp) {
        return sourceDp * scaleFactor;
    }

    /**
     * Negative values are only rounded and not scaled; the positive path multiplies by scaleFactor
     * before rounding.
     */
    private int scaleToInt(float sourceDp) {
        if (sourceDp < 0) {
            return Math.round(sourceDp);
        }
        return Math.round(sourceDp * scaleFactor);
    }

    /**
     * Pixel-based Y shift; the float overload below does the same for fractional coordinates.
     */
    private float embeddedSourceY(int nativeY) {
        return embeddedInService ? nativeY + embeddedYOffsetPx : nativeY;
    }

    private float embeddedSourceYPx(float nativeY) {
        return embeddedInService ? nativeY + embeddedYOffsetPx : nativeY;
    }

    /**
     * Source pixels to scaled dp: 1125 px is 375 dp, and at scale 1.096 it rounds to 411.
     */
    private int scaleSourcePx(float sourcePx) {
        return scaleToInt(sourcePx / SOURCE_TO_DP);
    }

    private int scaleSourcePx(int sourcePx) {
        return scaleToInt(sourcePx / SOURCE_TO_DP);
    }

    /**
     * Adds a transparent clickable view at design-dp bounds with the embedded Y shift.
     */
    private void addClickArea(Context context, float x, float y, float width, float height, Runnable action) {
        View v = new View(context);
        v.setBackgroundColor(0x00000000);
        v.setClickable(true);
        v.setOnClickListener(view -> action.run());
        root.addView(v, LayoutHelper.createFrame(scaleToInt(width), scaleToInt(height),
                Gravity.LEFT | Gravity.TOP, scaleToInt(x), scaleToInt(embeddedDpY(y)), 0f, 0f));
    }

    /**
     * One skin slice: a drawable plus its bounds on the source pixel canvas.
     */
    private static class ImageSpec {
        final int resId;
        final int x;
        final int y;
        final int w;
        final int h;

        ImageSpec(int resId, int x, int y, int w, int h) {
            this.resId = resId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * One skin text: mode tag, sample text, design-dp bounds, size, color and bold flag.
     */
    private static class TextSpec {
        final int mode;
        final String text;
        final float x;
        final float y;
        final float w;
        final float h;
        final float sp;
        final int color;
        final boolean bold;

        TextSpec(int mode, String text, float x, float y, float w, float h, float sp, int color, boolean bold) {
            this.mode = mode;
            this.text = text;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.sp = sp;
            this.color = color;
            this.bold = bold;
        }
    }

    /**
     * A resolved text frame in design dp, before scaling.
     */
    private static class TextFrame {
        final float x;
        final float y;
        final float w;
        final float h;

        TextFrame(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Must be set before the view is built, because renderCurrentState reads the flag. Returns
     * this for chaining.
     */
    public GatYingCaiBaoActivity setQaPreview(boolean qaPreview) {
        this.qaPreview = qaPreview;
        return this;
    }

    /**
     * Parent tabs never take swipes that start on this screen.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Draws an upward triangle filling its bounds: apex at top center, base along the bottom,
     * filled first and then stroked 2 dp in the given color.
     */
    private static class TriangleView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        TriangleView(Context context, int fillColor, int strokeColor) {
            super(context);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AndroidUtilities.dp(2));
            strokePaint.setColor(strokeColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            path.reset();
            path.moveTo(getWidth() / 2f, 0f);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0f, getHeight());
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }
}
