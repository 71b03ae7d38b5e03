/*
 * Shows a full-screen modal that lets the user pick one of four network routes, then asks the
 * server to check that route and switch to it. The constructor builds a fixed view tree once,
 * placing every child at design coordinates that addPsdChild scales to the screen width. onCreate
 * sets up a transparent full-screen window and starts loading route data from
 * GatProtocolRepository. Each server reply goes through applyNetworkRepairData, which rewrites the
 * route labels, latencies and line ids and picks the checked route. The fix button runs a check
 * call and then a switch call, guarded by repairSubmitting; on success it notifies the listener
 * with the selected index and closes.
 */
package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.GatProtocolRepository;

public class GatNetworkRepairDialog extends Dialog {

	/**
	 * Width in dp that the design coordinates target; scaleFactor is the screen width divided by
	 * this, so a 411 dp wide screen gives about 1.096.
	 */
	private static final int DESIGN_WIDTH_DP = 375;
	/**
	 * Per-route design coordinates at 3x, indexed 0 to 3 in the panel's outer coordinate space;
	 * each needs at least four entries because the build loop runs to 4.
	 */
	private static final float[] ROUTE_X = new float[]{277, 287, 287, 287};
	private static final float[] ROUTE_Y = new float[]{527, 668, 804, 944};
	private static final float[] ROUTE_W = new float[]{566, 564, 564, 564};
	private static final float[] ROUTE_H = new float[]{106, 104, 104, 104};
	private static final float[] RADIO_X = new float[]{323, 330, 330, 330};
	private static final float[] RADIO_Y = new float[]{545, 689, 824, 963};
	private static final float[] RADIO_W = new float[]{68, 64, 64, 64};
	private static final float[] RADIO_H = new float[]{68, 65, 65, 65};
	private static final float[] LATENCY_X = new float[]{674, 674, 674, 674};
	private static final float[] LATENCY_Y = new float[]{531, 668, 804, 944};
	private static final float[] LATENCY_W = new float[]{174, 176, 176, 176};
	private static final float[] LATENCY_H = new float[]{98, 101, 101, 101};
	/**
	 * Fallback line id per route; lineIds starts as a copy of these, and selectedLineId falls back
	 * to element 0.
	 */
	private static final String[] DEFAULT_LINE_IDS = new String[]{
			StringDecoder.decodeString("").intern(),
			StringDecoder.decodeString("").intern(),
			StringDecoder.decodeString("").intern(),
			StringDecoder.decodeString("").intern()
	};
	private final FrameLayout rootView;
	private FrameLayout repairButtonView;
	/**
	 * Index of the checked route; updateSelectedRoute stores it unchecked, so selectedLineId does
	 * its own range check.
	 */
	private int selectedRouteIndex;
	private OnRepairClickListener onRepairClickListener;
	/**
	 * Filled by createRouteItem at the route's index so later updates can find each route's views.
	 */
	private final ImageView[] checkViews = new ImageView[4];
	private final TextView[] routeTextViews = new TextView[4];
	private final TextView[] latencyTextViews = new TextView[4];
	/**
	 * Cloned so server ids overwrite only this dialog's copy and never the shared static defaults.
	 */
	private final String[] lineIds = DEFAULT_LINE_IDS.clone();
	private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
	private float scaleFactor = 1f;
	/**
	 * True from a fix tap until the check fails or the switch answers, so repeated taps are
	 * ignored.
	 */
	private boolean repairSubmitting;

	public GatNetworkRepairDialog(Context context) {
		super(context, R.style.TransparentDialogNoAnimation);
		// Must run before buildView, because every psd call there reads scaleFactor.
		updateScaleFactor(context);

		rootView = new FrameLayout(context);
		rootView.setClipChildren(false);
		rootView.setClipToPadding(false);
		buildView(context);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Children are added back to front, so later views draw on top: dim background, panel, title,
	 * content frame, four routes, then two buttons.
	 */
	private void buildView(Context context) {
		ImageView background = createImage(context, R.drawable.im_network_repair_dim_bg);
		rootView.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));

		FrameLayout panel = new FrameLayout(context);
		panel.setClipChildren(false);
		panel.setClipToPadding(false);
		panel.addView(createImage(context, R.drawable.im_network_repair_panel_bg), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
		// On a 375 dp screen the factor is 1, so the 706 design width becomes dp(235.33).
		addPsdChild(rootView, panel, 210, 391, 706, 865);

		addPsdChild(panel, createImage(context, R.drawable.im_network_repair_title_icon), 216, 18, 84, 79);
		TextView title = createText(context, StringDecoder.decodeString("").intern(), 20, 0xff000000, true);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setIncludeFontPadding(true);
		title.setSingleLine(true);
		// The negative y lifts the title above the panel's top edge, and the panel's
		// clipChildren(false) keeps that part visible.
		addPsdChild(panel, title, 302, -6, 300, 116);

		FrameLayout content = new FrameLayout(context);
		content.setClipChildren(false);
		content.setClipToPadding(false);
		content.addView(createImage(context, R.drawable.im_network_repair_content_bg), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
		addPsdChild(panel, content, 38, 100, 641, 725);

		int[] routeBackgrounds = new int[]{
				R.drawable.im_network_repair_route_bg_1,
				R.drawable.im_network_repair_route_bg_2,
				R.drawable.im_network_repair_route_bg_3,
				R.drawable.im_network_repair_route_bg_4
		};
		int[] radioBackgrounds = new int[]{
				R.drawable.im_network_repair_radio_bg,
				R.drawable.im_network_repair_radio_bg_2,
				R.drawable.im_network_repair_radio_bg_3,
				R.drawable.im_network_repair_radio_bg_4
		};
		// The fourth route reuses the second latency drawable.
		int[] latencyBackgrounds = new int[]{
				R.drawable.im_network_repair_latency_bg_1,
				R.drawable.im_network_repair_latency_bg_2,
				R.drawable.im_network_repair_latency_bg_3,
				R.drawable.im_network_repair_latency_bg_2
		};
		for (int i = 0; i < 4; i++) {
			FrameLayout item = createRouteItem(context, i, routeBackgrounds[i], radioBackgrounds[i], latencyBackgrounds[i]);
			// Route positions are made relative to the content frame's origin (248, 491); route 0
			// lands at (29, 36).
			addPsdChild(content, item, ROUTE_X[i] - 248, ROUTE_Y[i] - 491, ROUTE_W[i], ROUTE_H[i]);
		}

		FrameLayout cancelButton = createActionButton(context, R.drawable.im_network_repair_cancel_bg, StringDecoder.decodeString("").intern(), 16, 0xff000000);
		// Cancel closes the dialog without calling the repair listener.
		cancelButton.setOnClickListener(v -> dismiss());
		addPsdChild(content, cancelButton, 55, 587, 226, 99);

		FrameLayout fixButton = createActionButton(context, R.drawable.im_network_repair_fix_bg, StringDecoder.decodeString("").intern(), 16, 0xffffffff);
		// Kept so setRepairButtonEnabled can disable and dim it while requests run.
		repairButtonView = fixButton;
		fixButton.setOnClickListener(v -> submitRepair());
		addPsdChild(content, fixButton, 319, 587, 226, 99);
		// Route 1 stays checked until server data chooses another.
		updateSelectedRoute(0);
	}

	/**
	 * Builds one route row; the whole row is clickable and selects its own index, and its check,
	 * name and latency views are stored in the arrays.
	 */
	private FrameLayout createRouteItem(Context context, int index, int backgroundRes, int radioRes, int latencyRes) {
		FrameLayout item = new FrameLayout(context);
		item.setClipChildren(false);
		item.setClipToPadding(false);
		item.setClickable(true);
		item.setOnClickListener(v -> updateSelectedRoute(index));
		item.addView(createImage(context, backgroundRes), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));

		ImageView radio = createImage(context, radioRes);
		addPsdChild(item, radio, RADIO_X[index] - ROUTE_X[index], RADIO_Y[index] - ROUTE_Y[index], RADIO_W[index], RADIO_H[index]);
		ImageView radioCheck = createImage(context, R.drawable.im_network_repair_radio_check);
		checkViews[index] = radioCheck;
		// The check overlay sits 11 by 13 design units inside the radio; for route 0 the radio is
		// at (46, 18) in the row and the check at (57, 31).
		addPsdChild(item, radioCheck, RADIO_X[index] - ROUTE_X[index] + 11, RADIO_Y[index] - ROUTE_Y[index] + 13, 46, 41);

		OutlinedTextView name = new OutlinedTextView(context);
		// The label is the decoded prefix followed by the 1-based number, so index 2 ends in 3.
		name.setText(StringDecoder.decodeString("").intern() + (index + 1));
		name.setTextColor(0xffc30a0a);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		name.setGravity(Gravity.CENTER_VERTICAL);
		name.setIncludeFontPadding(true);
		name.setSingleLine(true);
		name.setLineSpacing(0, 1.0f);
		name.setStrokeColor(0xffffffff);
		name.setStrokeWidth(AndroidUtilities.dp(1.4f));
		routeTextViews[index] = name;
		// The label's y is picked per route (520, 659, 795 or 935) minus the row's y; for index 1
		// that is 659 - 668 = -9, so the label box starts above the row.
		addPsdChild(item, name, 422 - ROUTE_X[index], (index == 0 ? 520 : index == 1 ? 659 : index == 2 ? 795 : 935) - ROUTE_Y[index], 240, 124);

		FrameLayout latency = new FrameLayout(context);
		latency.addView(createImage(context, latencyRes), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
		TextView latencyText = createText(context, StringDecoder.decodeString("").intern(), 18, 0xffffffff, true);
		latencyText.setGravity(Gravity.CENTER);
		latencyText.setSingleLine(true);
		latencyTextViews[index] = latencyText;
		latency.addView(latencyText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
		addPsdChild(item, latency, LATENCY_X[index] - ROUTE_X[index], LATENCY_Y[index] - ROUTE_Y[index], LATENCY_W[index], LATENCY_H[index]);
		return item;
	}

	/**
	 * Returns a clickable frame with a stretched background image and centred, bold, single-line
	 * text with 4 dp side padding.
	 */
	private FrameLayout createActionButton(Context context, int backgroundRes, String text, int textSp, int textColor) {
		FrameLayout button = new FrameLayout(context);
		button.setClickable(true);
		button.addView(createImage(context, backgroundRes), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
		TextView buttonText = createText(context, text, textSp, textColor, true);
		buttonText.setGravity(Gravity.CENTER);
		buttonText.setSingleLine(true);
		buttonText.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
		button.addView(buttonText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
		return button;
	}

	/**
	 * Font padding is off by default; callers such as the title turn it back on.
	 */
	private TextView createText(Context context, String text, int textSp, int textColor, boolean bold) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(textColor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
		textView.setIncludeFontPadding(false);
		if (bold) {
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return textView;
	}

	private ImageView createImage(Context context, int resId) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(resId);
		// FIT_XY stretches each drawable to exactly its scaled design box, ignoring its aspect
		// ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	private void loadNetworkRepairLines() {
		// Replies that arrive after the dialog has closed are dropped; a failure with an empty
		// message shows nothing.
		protocolRepository.getNetworkRepairLines((success, msg, data) -> {
			if (!isShowing()) {
				return;
			}
			if (success && data != null) {
				applyNetworkRepairData(data);
			} else if (msg != null && msg.length() > 0) {
				showToast(msg);
			}
		});
	}

	/**
	 * Only the first min(array length, 4) entries are read; later entries are ignored, null
	 * entries are skipped, and routes without an entry keep their current text and id. Missing
	 * fields fall back to defaults: the default id, the numbered label, and a delay of 155 + 18 *
	 * i, so i = 3 gives 209. A later entry that is flagged, or whose id matches the response's
	 * selected id, overrides an earlier one; if none matches, the current selection stays.
	 */
	private void applyNetworkRepairData(JSONObject data) {
		JSONArray lines = data.optJSONArray(StringDecoder.decodeString("").intern());
		String responseSelectedId = data.optString(StringDecoder.decodeString("").intern(), "");
		int nextSelected = selectedRouteIndex;
		if (lines != null) {
			int count = Math.min(lines.length(), lineIds.length);
			for (int i = 0; i < count; i++) {
				JSONObject line = lines.optJSONObject(i);
				if (line == null) {
					continue;
				}
				String defaultId = DEFAULT_LINE_IDS[i];
				String lineId = line.optString(StringDecoder.decodeString("").intern(), defaultId);
				String defaultName = StringDecoder.decodeString("").intern() + (i + 1);
				String name = line.optString(StringDecoder.decodeString("").intern(), defaultName);
				int delay = line.optInt(StringDecoder.decodeString("").intern(), 155 + i * 18);
				lineIds[i] = lineId;
				if (routeTextViews[i] != null) {
					routeTextViews[i].setText(name);
				}
				if (latencyTextViews[i] != null) {
					latencyTextViews[i].setText(delay + StringDecoder.decodeString("").intern());
				}
				if (line.optBoolean(StringDecoder.decodeString("").intern(), false) || lineId.equals(responseSelectedId)) {
					nextSelected = i;
				}
			}
		}
		// Runs even when the array is absent, simply reapplying the current selection.
		updateSelectedRoute(nextSelected);
	}

	private void submitRepair() {
		if (repairSubmitting) {
			return;
		}
		// Captured before the requests, so both the check and the switch use the route picked at
		// tap time, even if the selection or lineIds change in between.
		String lineId = selectedLineId();
		repairSubmitting = true;
		setRepairButtonEnabled(false);
		protocolRepository.checkNetworkRepairLine(lineId, (success, msg, data) -> {
			// The flag is cleared, but the button is not re-enabled because the dialog is already
			// gone.
			if (!isShowing()) {
				repairSubmitting = false;
				return;
			}
			// Check data is applied before switching and may move the selection; the listener
			// later gets selectedRouteIndex, which is not necessarily the index of lineId.
			if (success && data != null) {
				applyNetworkRepairData(data);
			}
			// A successful check with null data still goes on to the switch.
			if (!success) {
				repairSubmitting = false;
				setRepairButtonEnabled(true);
				showToast(msg != null && msg.length() > 0 ? msg : StringDecoder.decodeString("").intern());
				return;
			}
			protocolRepository.switchNetworkRepairLine(lineId, (switchSuccess, switchMsg, switchData) -> {
				if (!isShowing()) {
					repairSubmitting = false;
					return;
				}
				// Cleared before the outcome is known, so a failed switch can be retried.
				repairSubmitting = false;
				setRepairButtonEnabled(true);
				// A successful switch with null data still takes the toast branch, showing the
				// switch message or the fallback text.
				if (switchSuccess && switchData != null) {
					applyNetworkRepairData(switchData);
					if (onRepairClickListener != null) {
						onRepairClickListener.onRepairClick(selectedRouteIndex);
					}
					dismiss();
				} else {
					showToast(switchMsg != null && switchMsg.length() > 0 ? switchMsg : StringDecoder.decodeString("").intern());
				}
			});
		});
	}

	private void setRepairButtonEnabled(boolean enabled) {
		if (repairButtonView != null) {
			repairButtonView.setEnabled(enabled);
			// Alpha 0.58 marks the disabled state visually.
			repairButtonView.setAlpha(enabled ? 1.0f : 0.58f);
		}
	}

	private String selectedLineId() {
		if (selectedRouteIndex >= 0 && selectedRouteIndex < lineIds.length) {
			return lineIds[selectedRouteIndex];
		}
		// An out-of-range index falls back to the first default id.
		return DEFAULT_LINE_IDS[0];
	}

	private void showToast(String text) {
		Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
	}

	private void updateSelectedRoute(int index) {
		selectedRouteIndex = index;
		for (int i = 0; i < checkViews.length; i++) {
			if (checkViews[i] != null) {
				// Only the chosen route's check is visible; an out-of-range index hides all four.
				checkViews[i].setVisibility(i == selectedRouteIndex ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void addPsdChild(FrameLayout parent, View child, float x, float y, float width, float height) {
		// All four values go through psd, and top-left gravity makes the margins act as absolute
		// offsets within the parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(psd(width), psd(height), Gravity.TOP | Gravity.LEFT);
		params.leftMargin = psd(x);
		params.topMargin = psd(y);
		parent.addView(child, params);
	}

	// Converts a design value (drawn at 3x) into pixels scaled to the screen width.
	private int psd(float designValue) {
		return AndroidUtilities.dp(designValue / 3.0f * scaleFactor);
	}

	private void updateScaleFactor(Context context) {
		// Dividing pixels by density gives the width in dp; a non-positive result falls back to
		// the design width, giving a factor of 1.
		float widthDp = context.getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density;
		if (widthDp <= 0) {
			widthDp = DESIGN_WIDTH_DP;
		}
		scaleFactor = widthDp / DESIGN_WIDTH_DP;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setWindowAnimations(R.style.DialogNoAnimation);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setStatusBarColor(0);
			window.setNavigationBarColor(0);
			int flags = window.getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The light navigation bar flag exists only from API 26, so it is cleared only
				// there.
				flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			window.getDecorView().setSystemUiVisibility(flags);
			window.setDimAmount(0.0f);
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.FILL;
			params.dimAmount = 0.0f;
			params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(params);
		}
		setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadNetworkRepairLines();
	}

	/**
	 * The listener is called only after a successful switch, just before the dialog closes.
	 */
	public void setOnRepairClickListener(OnRepairClickListener onRepairClickListener) {
		this.onRepairClickListener = onRepairClickListener;
	}

	public interface OnRepairClickListener {
		void onRepairClick(int selectedRouteIndex);
	}

	/**
	 * A TextView whose text is drawn with an outline; stroke colour and width can be set
	 * separately from the text colour.
	 */
	private static class OutlinedTextView extends TextView {
		private int strokeColor = 0xffffffff;
		private float strokeWidth = AndroidUtilities.dp(1);

		public OutlinedTextView(Context context) {
			super(context);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		// Draws the text twice: first as an outline in the stroke color, then filled in the text color.
		@Override
		protected void onDraw(Canvas canvas) {
			TextPaint paint = getPaint();
			Paint.Style oldStyle = paint.getStyle();
			float oldStrokeWidth = paint.getStrokeWidth();
			int oldColor = getCurrentTextColor();

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			super.setTextColor(strokeColor);
			super.onDraw(canvas);

			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(oldStrokeWidth);
			// Restoring the original colour after the outline pass makes the fill pass and later
			// reads see the real text colour.
			super.setTextColor(oldColor);
			super.onDraw(canvas);

			// The paint style is restored so the shared paint is left as it was found.
			paint.setStyle(oldStyle);
		}

		/**
		 * The new value is used only on the next draw; this setter does not invalidate the view.
		 */
		public void setStrokeColor(int strokeColor) {
			this.strokeColor = strokeColor;
		}

		public void setStrokeWidth(float strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
	}
}
