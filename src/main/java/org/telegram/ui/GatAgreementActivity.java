/*
 * Shows one of two agreement texts, loaded from app assets, in a full-screen activity, and lets
 * another screen's TextView open it through two in-text links. applyLinks builds the link text,
 * and each link starts this activity with a type extra. onCreate reads that extra to pick the
 * title and asset file. It then builds a colored app bar over a scrolling text body and sizes the
 * bar from the window insets.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.StringDecoder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class GatAgreementActivity extends Activity {
    private static final String EXTRA_TYPE = "";
	private static final String TYPE_SERVICE = "";
	private static final String TYPE_PRIVACY = "";

	private static final String AGREEMENT_TEXT = "";

	/**
	 * Callable on any activity's TextView. Both links start this activity, each passing its own
	 * type value, and the text itself comes from StringDecoder.
	 */
	public static void applyLinks(Activity activity, TextView view) {
		SpannableString span = new SpannableString(StringDecoder.decodeString("")
				.intern());
		addLink(span, StringDecoder.decodeString("").intern(), () -> open(activity, StringDecoder.decodeString("").intern()));
		addLink(span, StringDecoder.decodeString("").intern(), () -> open(activity, StringDecoder.decodeString("").intern()));
		view.setText(span);
		// ClickableSpan only receives taps when the view uses LinkMovementMethod; a highlight
		// color of 0 removes the tap background.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setHighlightColor(0);
		view.setClickable(true);
	}

	/**
	 * Precondition: needle must appear in the span's text. Only its first occurrence becomes
	 * clickable, because indexOf returns the earliest match.
	 */
	private static void addLink(SpannableString span, String needle, Runnable action) {
		int index = span.toString()
				.indexOf(needle);
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				action.run();
			}

			@Override
			public void updateDrawState(TextPaint paint) {
				paint.setColor(Color.WHITE);
				paint.setUnderlineText(true);
			}
		}, index, index + needle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static void open(Activity activity, String type) {
		Intent intent = new Intent(activity, GatAgreementActivity.class);
		intent.putExtra(StringDecoder.decodeString("")
				.intern(), type);
		activity.startActivity(intent);
	}

	private String readContent(String fileName) {
		try (InputStreamReader reader = new InputStreamReader(
				getAssets().open(fileName), StandardCharsets.UTF_8)) {
			StringBuilder result = new StringBuilder();
			char[] buffer = new char[4096];
			// Reads in 4096-char chunks until read returns -1, appending only the chars actually
			// read on each pass.
			for (int read; (read = reader.read(buffer)) != -1; ) {
				result.append(buffer, 0, read);
			}
			// Whitespace-only content is treated like a missing asset, so both take the same
			// logged fallback path.
			if (result.toString().trim().isEmpty()) {
				throw new IOException(StringDecoder.decodeString("")
						.intern() + fileName);
			}
			return result.toString();
		} catch (IOException e) {
			FileLog.e(e);
			return StringDecoder.decodeString("")
					.intern();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Drawing behind the system bars means the insets listener below must supply all bar
		// spacing itself.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().setStatusBarColor(0xFF2F3BE1);
		getWindow().setNavigationBarColor(Color.BLACK);
		String type = getIntent().getStringExtra(StringDecoder.decodeString("")
				.intern());
		// Any other value, including a missing extra (null), selects the second title and file,
		// since equals on null returns false.
		boolean service = StringDecoder.decodeString("").intern().equals(type);
		String title = service ? StringDecoder.decodeString("").intern()
				: StringDecoder.decodeString("").intern();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFF7F8FA);
		LinearLayout appBar = new LinearLayout(this);
		appBar.setOrientation(LinearLayout.VERTICAL);
		appBar.setBackgroundColor(0xFF2F3BE1);
		View statusSpacer = new View(this);
		// The spacer starts at height 0 and only gets the status bar height once insets arrive.
		appBar.addView(statusSpacer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0));
		FrameLayout toolbar = new FrameLayout(this);
		appBar.addView(toolbar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.ic_gat_back_arrow);
		back.setScaleType(ImageView.ScaleType.CENTER);
		back.setContentDescription(StringDecoder.decodeString("").intern());
		back.setOnClickListener(view -> finish());
		toolbar.addView(back, LayoutHelper.createFrame(48, 56, Gravity.LEFT | Gravity.TOP));
		TextView titleView = new TextView(this);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(20);
		titleView.setTypeface(AndroidUtilities.bold());
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.addView(titleView, LayoutHelper.createFrame(
				LayoutHelper.MATCH_PARENT, 56.0F, Gravity.LEFT | Gravity.TOP, 52, 0, 18, 0));
		root.addView(appBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
		// Left, right and bottom insets become root padding, while the top inset is absorbed by
		// the blue app bar. If bars.top is 80 and dp(56) returns 154, the bar becomes 234 tall
		// with an 80-tall spacer, so the toolbar sits just below the status bar.
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			Insets bars = insets.getInsets(
					WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			root.setPadding(bars.left, 0, bars.right, bars.bottom);
			LinearLayout.LayoutParams appBarParams = (LinearLayout.LayoutParams) appBar.getLayoutParams();
			int appBarHeight = bars.top + AndroidUtilities.dp(56);
			// Layout params are reassigned only when the height changes, which avoids extra layout
			// passes on repeated inset dispatches.
			if (appBarParams.height != appBarHeight) {
				appBarParams.height = appBarHeight;
				appBar.setLayoutParams(appBarParams);
				LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) statusSpacer.getLayoutParams();
				spacerParams.height = bars.top;
				statusSpacer.setLayoutParams(spacerParams);
			}
			return insets;
		});
		ScrollView scroll = new ScrollView(this);
		// An id lets the framework save and restore this ScrollView's state.
		scroll.setId(R.id.gat_agreement_scroll);
		// A zero height with weight 1 gives the scroll all space below the app bar. fillViewport
		// stretches the white text background to fill it when the text is short.
		scroll.setFillViewport(true);
		root.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
		TextView content = new TextView(this);
		String fileName = service ? StringDecoder.decodeString("")
				.intern() : StringDecoder.decodeString("")
				.intern();
		content.setText(readContent(fileName));
		content.setTextColor(0xff333333);
		content.setTextSize(16);
		content.setLineSpacing(AndroidUtilities.dp(5), 1f);
		content.setPadding(
				AndroidUtilities.dp(22),
				AndroidUtilities.dp(22),
				AndroidUtilities.dp(22),
				AndroidUtilities.dp(36));
		content.setBackground(Theme.createRoundRectDrawable(0, Color.WHITE));
		scroll.addView(content, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		// Asks for an inset dispatch so the listener runs once the root is attached.
		ViewCompat.requestApplyInsets(root);
    }
}
