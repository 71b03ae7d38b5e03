/*
 * Builds a scaled, rounded card for one announcement held in a JSONObject. Non-default
 * announcements show only an image, or a tappable text block with a copy button. Default ones show
 * a header with a market marker, a scrollable box of numbers placed at absolute positions, a
 * footer with the period, an optional copy-all button and the time, and optional older/newer
 * pagination. A type string read from a nested detail object picks between the combination grid,
 * the grouped rows and the flat list. Every size is in design units that toPx multiplies by scale.
 * The static copy, copyText, time and title helpers only build strings or show toasts, so other
 * classes can use them.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.BackupImageView;

final class GatNumberResultView extends LinearLayout {
	/**
	 * Converts design units to pixels. It is set once in the constructor and read by toPx and
	 * label, so every margin and text size scales with it.
	 */
	private final float scale;

	GatNumberResultView(Context context, JSONObject announcement, float reference, IntConsumer invoiceAction) {
		// The default scale maps a 1125-unit design width onto the screen. On a 1080-pixel-wide
		// display it is 0.96, so toPx(100) gives 96.
		this(context, announcement, reference, context.getResources().getDisplayMetrics().widthPixels / 1125f, invoiceAction);
	}

	/**
	 * diameter is used only to derive spanWidth, the usable width of the result box and footer in
	 * design units.
	 */
	GatNumberResultView(Context context, JSONObject announcement, float diameter, float scale, IntConsumer invoiceAction) {
		super(context);
		this.scale = scale;
		setOrientation(VERTICAL);
		setBackground(background(0xfff0f0f0, 35));
		var detail = announcement.optJSONObject(He4c3443d._se_v1("").intern());
		String typeKey = He4c3443d._se_v1("").intern();
		var action = detail == null ? "" : detail.optString(typeKey);
		// The side padding is 38 units for the grouped or flat layouts and 29 for the combination
		// grid. The same value is subtracted again when spanWidth is computed.
		int padding = action.isEmpty() ? 38 : 29;
		setPadding(toPx(padding), 0, toPx(padding), action.isEmpty() ? toPx(4) : 0);
		String defaultType = He4c3443d._se_v1("").intern();
		// optString falls back to defaultType, so an announcement with no type key is treated as
		// the default type.
		boolean isDefaultType = defaultType.equals(announcement.optString(typeKey, defaultType));
		String copyWord = He4c3443d._se_v1("").intern();
		// Non-default announcements add only the image or the text and copy button, then return
		// before the header, box, footer and pagination are built.
		if (!isDefaultType) {
			var imageUrl = announcement.optString(He4c3443d._se_v1("").intern());
			if (!imageUrl.isEmpty()) {
				var image = new BackupImageView(context);
				image.getImageReceiver().setAspectFit(true);
				image.setImage(imageUrl, null, new ColorDrawable(-1));
				addView(image, new LayoutParams(-1, toPx(1200)));
			} else {
				var text = label(He4c3443d._se_v1("").intern() + announcement.optString(He4c3443d._se_v1("").intern()), 34, true);
				text.setPadding(toPx(12), toPx(20), toPx(12), toPx(20));
				// A tap opens a dialog whose single item copies a string from the announcement;
				// the negative button just dismisses it.
				text.setOnClickListener(value -> new AlertDialog.Builder(context)
						.setTitle(announcement.optString(He4c3443d._se_v1("").intern()))
						.setItems(new String[]{He4c3443d._se_v1("").intern()},
								(dialog, which) -> copy(context, announcement.optString(He4c3443d._se_v1("").intern())))
						.setNegativeButton(He4c3443d._se_v1("").intern(), null).show());
				addView(text);
				var copyButton = label(copyWord, 30, true);
				copyButton.setGravity(Gravity.CENTER);
				copyButton.setOnClickListener(value -> copy(context, announcement.optString(He4c3443d._se_v1("").intern())));
				addView(copyButton, new LayoutParams(-1, toPx(65)));
			}
			return;
		}
		var content = label(title(announcement), 40, true);
		content.setLetterSpacing(.1f);
		content.setSingleLine(true);
		content.setEllipsize(TextUtils.TruncateAt.END);
		content.setGravity(Gravity.CENTER);
		var frame = new FrameLayout(context);
		String handType = He4c3443d._se_v1("").intern();
		int size = 66;
		// The header is 66 units tall with no action, 71 for the hand type and 77 for any other
		// action.
		int headerHeight = action.isEmpty() ? 66 : handType.equals(action) ? 71 : 77;
		frame.setClipChildren(false);
		var contentParams = new FrameLayout.LayoutParams(-1, -1);
		contentParams.leftMargin = contentParams.rightMargin = toPx(60);
		frame.addView(content, contentParams);
		addView(frame, new LayoutParams(-1, toPx(headerHeight)));
		var marker = new ImageView(context);
		marker.setTag(He4c3443d._se_v1("").intern());
		String marketKey = He4c3443d._se_v1("").intern();
		String market = announcement.optString(marketKey);
		String gangcaiMarket = He4c3443d._se_v1("").intern();
		marker.setContentDescription(gangcaiMarket.equals(market) ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern());
		marker.setImageResource(gangcaiMarket.equals(announcement.optString(marketKey)) ? R.drawable.im_number_market_gangcai_202609 : R.drawable.im_number_market_aocai_202609);
		// With an action the marker is 55 units and sits 14 units down. Without one it is 56
		// units, 4 down and 4 past the right edge, which setClipChildren(false) on the frame lets
		// it draw into.
		var markerParams = new FrameLayout.LayoutParams(toPx(action.isEmpty() ? 56 : 55), toPx(action.isEmpty() ? 56 : 55), Gravity.TOP | Gravity.RIGHT);
		markerParams.topMargin = toPx(action.isEmpty() ? 4 : 14);
		markerParams.rightMargin = toPx(action.isEmpty() ? -4 : 0);
		frame.addView(marker, markerParams);
		var result = announcement.optJSONArray(He4c3443d._se_v1("").intern());
		var groups = announcement.optJSONArray(He4c3443d._se_v1("").intern());
		var box = new FrameLayout(context);
		box.setBackground(background(-1, 24));
		// Worked example: diameter 360 and padding 38 give 1080 - 76 = 1004 units of span.
		int spanWidth = Math.round(3 * diameter) - padding * 2;
		String countKey = He4c3443d._se_v1("").intern();
		String ballType = He4c3443d._se_v1("").intern();
		int boxHeight;
		if (!action.isEmpty()) {
			// prize is at least 2 and sets how many values one entry spans. An entry is (prize -
			// 1) column steps plus one ball wide.
			int prize = Math.max(2, announcement.optInt(He4c3443d._se_v1("").intern(), 2));
			if (!ballType.equals(action))
				size = He4c3443d._se_v1("").intern().equals(action) ? 61 : 63;
			int column = ballType.equals(action) ? 72 : 68;
			int rowStep = ballType.equals(action) ? 77 : 65;
			int horizontalStep = (prize - 1) * column + size;
			// Columns that fit with 20 units of spacing. For the ball type with prize 3,
			// horizontalStep is 2*72 + 66 = 210, so a 1004 span gives (998) / 230 = 4 columns.
			int columns = Math.max(1, (spanWidth - 6) / (horizontalStep + 20));
			if (result != null)
				for (int index = 0; index < result.length(); index++) {
					var values = result.optString(index).split(He4c3443d._se_v1("").intern());
					// Entries are spread evenly between x = 13 and the right edge. With 4 columns,
					// index 5 lands at x = 1 * (1004 - 26 - 210) / 3 + 13 = 269 and y = 1 * 77 + 9
					// = 86.
					int x = (columns > 1 ? index % columns * (spanWidth - 26 - horizontalStep) / (columns - 1) : 0) + 13, y = index / columns * rowStep + 9;
					for (int inner = 0; inner < values.length; inner++)
						put(box, ball(values[inner], action), size, size, x + inner * column, y);
				}
			// This is ceiling division, with at least one row when there are no results. The box
			// keeps a minimum height of 254 or 281 units.
			int rows = Math.max(1, ((result == null ? 0 : result.length()) + columns - 1) / columns);
			boxHeight = Math.max(ballType.equals(action) ? 254 : 281, (rows - 1) * rowStep + 20 + size);
		} else if (groups != null && groups.length() > 0) {
			int rowTop = 16;
			for (int index = 0; index < groups.length(); index++) {
				var group = groups.optJSONObject(index);
				if (group == null) continue;
				var groupResults = group.optJSONArray(He4c3443d._se_v1("").intern());
				var prize = label(group.optInt(countKey) + He4c3443d._se_v1("").intern(), 42, true);
				prize.setGravity(Gravity.CENTER_VERTICAL);
				put(box, prize, 100, 70, 16, rowTop);
				int columnX = 116;
				if (groupResults != null)
					for (int value = 0; value < groupResults.length(); value++) {
						// A line wraps when the next ball plus room for the copy icon would pass
						// spanWidth. With a span of 1004, x = 930 wraps, so 11 balls fit per line.
						if (columnX + 128 > spanWidth) {
							rowTop += 74;
							columnX = 116;
						}
						put(box, ball(groupResults.optString(value), ballType), 66, 66, columnX, rowTop);
						columnX += 74;
					}
				// The group's copy icon follows the last ball on its last line. The icon copies
				// that group's numbers joined by spaces.
				int copyX = columnX + 4;
				var copy = new ImageView(context);
				copy.setImageResource(R.drawable.im_assistant_message_footer_copy);
				copy.setColorFilter(-16777216);
				var save = groupResults;
				copy.setPadding(toPx(12), toPx(18), toPx(12), toPx(12));
				copy.setContentDescription(copyWord + group.optInt(countKey) + He4c3443d._se_v1("").intern());
				copy.setOnClickListener(value -> copy(context, joined(save)));
				put(box, copy, 62, 70, copyX, rowTop);
				// Each group ends by moving down one 74-unit line, so the box height is the final
				// rowTop plus 8.
				rowTop += 74;
			}
			boxHeight = rowTop + 8;
		} else {
			var numbers = announcement.optJSONArray(He4c3443d._se_v1("").intern());
			if (numbers != null && numbers.length() != 0) {
				// In the flat list the grid is 74 units per cell. A 1004 span gives 13 columns,
				// and 14 numbers make 2 rows, so the height is 2 * 74 + 24 = 172.
				int columns = Math.max(1, (spanWidth - 30) / 74);
				for (int index = 0; index < numbers.length(); index++) {
					put(box, ball(numbers.optString(index), ballType), 66, 66, index % columns * 74 + 15, index / columns * 74 + 12);
				}
				boxHeight = (numbers.length() + columns - 1) / columns * 74 + 24;
			} else {
				// With neither groups nor numbers, a centred message fills a 100-unit box.
				var noResults = label(He4c3443d._se_v1("").intern(), 34, false);
				noResults.setGravity(Gravity.CENTER);
				put(box, noResults, spanWidth, 100, 0, 0);
				boxHeight = 100;
			}
		}
		// The box gets its full computed height inside the ScrollView, while the visible height is
		// capped at 720 units, so long result sets scroll instead of stretching the card.
		var boxScroller = new ScrollView(context);
		boxScroller.setFillViewport(false);
		boxScroller.addView(box, new FrameLayout.LayoutParams(-1, toPx(boxHeight)));
		addView(boxScroller, new LayoutParams(-1, toPx(Math.min(720, boxHeight))));
		var meta = new FrameLayout(context);
		int metaHeight = action.isEmpty() ? 56 : handType.equals(action) ? 67 : He4c3443d._se_v1("").intern().equals(action) ? 61 : 64;
		addView(meta, new LayoutParams(-1, toPx(metaHeight)));
		var period = label(action.isEmpty()
				? He4c3443d._se_v1("").intern() + announcement.optInt(countKey) + He4c3443d._se_v1("").intern()
				: He4c3443d._se_v1("").intern() + announcement.optInt(He4c3443d._se_v1("").intern()) + He4c3443d._se_v1("").intern(), 30, false);
		period.setGravity(Gravity.CENTER_VERTICAL);
		// The period label takes the left 180 units. Its text uses the count key without an
		// action, and another key with one.
		put(meta, period, 180, metaHeight, action.isEmpty() ? 6 : 14, 0);
		if (!action.isEmpty()) {
			var copyAll = new FrameLayout(context);
			copyAll.setContentDescription(He4c3443d._se_v1("").intern());
			// copyText can return null for oversized or invalid input, and copy shows the long
			// toast in that case.
			copyAll.setOnClickListener(value -> copy(context, copyText(announcement)));
			var copyIcon = new ImageView(context);
			copyIcon.setImageResource(R.drawable.im_assistant_message_footer_copy);
			copyIcon.setColorFilter(-16777216);
			put(copyAll, copyIcon, 28, 31, 0, (metaHeight - 31) / 2);
			var copyLabel = label(copyWord, 30, true);
			copyLabel.setGravity(Gravity.CENTER_VERTICAL);
			put(copyAll, copyLabel, 90, metaHeight, 34, 0);
			put(meta, copyAll, 150, metaHeight, 353, 0);
		}
		var timestamp = label(He4c3443d._se_v1("").intern() + time(announcement), 30, false);
		timestamp.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// The timestamp is 390 units wide and right-aligned so that it ends exactly at spanWidth.
		put(meta, timestamp, 390, metaHeight, spanWidth - 390, 0);

		// The older position defaults to -1, meaning absent. The newer position defaults to 0,
		// which also disables its button.
		int olderPosition = announcement.optInt(He4c3443d._se_v1("").intern(), -1), newerPosition = announcement.optInt(He4c3443d._se_v1("").intern());
		// Pagination appears only when a callback exists and at least one direction has a page.
		if (invoiceAction != null && (olderPosition >= 0 || newerPosition > 0)) {
			var pagination = new LinearLayout(context);
			for (int direction : new int[]{-1, 1}) {
				var item = label(direction < 0 ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), 32, false);
				item.setTextColor(-16759355);
				item.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// A disabled item is dimmed to 35% and does not deliver clicks. The newer
				// direction asks for a page 50 back, clamped at 0, so a newer position of 30
				// requests 0.
				item.setEnabled(direction < 0 ? newerPosition > 0 : olderPosition >= 0);
				item.setAlpha(item.isEnabled() ? 1f : .35f);
				item.setOnClickListener(value -> invoiceAction.accept(direction < 0 ? Math.max(0, newerPosition - 50) : olderPosition));
				pagination.addView(item, new LayoutParams(0, toPx(65), 1));
			}
			addView(pagination);
		}
	}

	private GradientDrawable background(int color, int radius) {
		var result = new GradientDrawable();
		result.setColor(color);
		result.setCornerRadius(toPx(radius));
		return result;
	}

	/**
	 * For one action type the ball is an icon. Its ring colour cycles red, green, blue by the
	 * label's index in a fixed string, and an unknown label (index -1) gets red. Otherwise the
	 * ball is a bold text label whose ring follows drawColor for one action type. Every other
	 * colour falls back to the gray ring.
	 */
	private View ball(String label, String action) {
		if (He4c3443d._se_v1("").intern().equals(action)) {
			var icon = new ImageView(getContext());
			icon.setImageResource(GatNumberPickerActivity.zodiacResource(label));
			int index = He4c3443d._se_v1("").intern().indexOf(label);
			icon.setBackgroundResource(new int[]{
					R.drawable.im_assistant_draw_ring_red, R.drawable.im_assistant_draw_ring_green,
					R.drawable.im_assistant_draw_ring_blue
			}[Math.max(0, index) % 3]);
			icon.setPadding(toPx(10), toPx(10), toPx(10), toPx(10));
			icon.setContentDescription(label);
			return icon;
		}
		var ball = label(label, 36, true);
		ball.setGravity(Gravity.CENTER);
		int number = (He4c3443d._se_v1("").intern().equals(action)
				? GatAssistantConversation.drawColor(He4c3443d._se_v1("").intern(), label) : 0xff858585);
		ball.setBackgroundResource(number == 0xffeb1822
				? R.drawable.im_assistant_draw_ring_red : number == 0xff2344f0
				? R.drawable.im_assistant_draw_ring_blue : number == 0xff19b139
				? R.drawable.im_assistant_draw_ring_green : R.drawable.im_assistant_draw_ring_gray);
		return ball;
	}

	/**
	 * Null text shows the long toast. Empty text does nothing. The short toast appears only after
	 * addToClipboard reports success.
	 */
	static void copy(Context context, String text) {
		if (text == null) {
			Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_LONG).show();
		} else if (!text.isEmpty() && AndroidUtilities.addToClipboard(text)) {
			Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Joins the array's strings with single spaces. A null or empty array gives an empty string.
	 */
	private static String joined(JSONArray numbers) {
		var result = new StringBuilder();
		if (numbers != null)
			for (int index = 0; index < numbers.length(); index++) {
				if (index > 0) result.append(' ');
				result.append(numbers.optString(index));
			}
		return result.toString();
	}

	/**
	 * When the size key is zero, negative or missing, the text is one entry per group: the count,
	 * a separator, then the group's joined numbers. Groups without numbers are skipped. If no
	 * group contributes, the announcement's own number list is joined instead.
	 */
	static String copyText(JSONObject announcement) {
		int size = announcement.optInt(He4c3443d._se_v1("").intern());
		if (size <= 0) {
			var groups = announcement.optJSONArray(He4c3443d._se_v1("").intern());
			var text = new StringBuilder();
			String numbersKey = He4c3443d._se_v1("").intern();
			if (groups != null)
				for (int index = 0; index < groups.length(); index++) {
					var group = groups.optJSONObject(index);
					if (group == null) continue;
					var group_text = joined(group.optJSONArray(numbersKey));
					if (!group_text.isEmpty()) {
						if (text.length() > 0) text.append(He4c3443d._se_v1("").intern());
						text.append(group.optInt(He4c3443d._se_v1("").intern())).append(He4c3443d._se_v1("").intern()).append(group_text);
					}
				}
			return text.length() > 0 ? text.toString() : joined(announcement.optJSONArray(numbersKey));
		}
		var numbers = announcement.optJSONArray(He4c3443d._se_v1("").intern());
		int selected = announcement.optInt(He4c3443d._se_v1("").intern());
		// Combination mode accepts only 2 to 5 picks from at most 49 numbers, and needs at least
		// as many numbers as picks.
		if ((numbers == null) || (selected < 2) || (selected > 5)
				|| (numbers.length() < selected) || (numbers.length() > 49))
			return null;
		// The length check runs before each new line. Once the text passes 180000 characters the
		// loop exits and returns null, discarding the partial list.
		int maximum = 180000;
		// Lists every combination of the selected size, one per line, until the text gets too long.
		var combinations = new int[selected];
		for (int index = 0; index < combinations.length; index++)
			combinations[index] = index;
		var text = new StringBuilder();
		while (text.length() <= maximum) {
			if (text.length() > 0) text.append('\n');
			for (int index = 0; index < combinations.length; index++) {
				if (index > 0) text.append(' ');
				text.append(numbers.optString(combinations[index]));
			}
			// Moves to the next combination in lexicographic order. It finds the rightmost slot
			// below its maximum (n - k + slot), raises it, then makes the later slots consecutive.
			// For n = 5 and k = 3, {0,3,4} becomes {1,2,3}.
			int index = combinations.length - 1;
			while (index >= 0 && combinations[index] == numbers.length() - combinations.length + index)
				index--;
			// When every slot is at its maximum, such as {2,3,4} for n = 5 and k = 3, the last
			// combination has just been written.
			if (index < 0) return text.toString();
			combinations[index]++;
			while (++index < combinations.length)
				combinations[index] = combinations[index - 1] + 1;
		}
		return null;
	}

	/**
	 * The opened time falls back to the start time. Both are in seconds, so they are multiplied by
	 * 1000 for Date. A non-positive value yields an empty string.
	 */
	static String time(JSONObject announcement) {
		long started = announcement.optLong(He4c3443d._se_v1("").intern());
		long opened = announcement.optLong(He4c3443d._se_v1("").intern(), started);
		return opened > 0
				? new SimpleDateFormat(He4c3443d._se_v1("").intern(), Locale.CHINA).format(new Date(opened * 1000)) : "";
	}

	/**
	 * A non-empty prefix field wins outright. Without an action a fixed title is used. Otherwise a
	 * prize of 2 to 5 selects one of four words, any other prize is printed as digits, and the
	 * suffix depends on the action.
	 */
	static String title(JSONObject announcement) {
		var prefix = announcement.optString(He4c3443d._se_v1("").intern());
		if (!prefix.isEmpty()) return prefix;
		var detail = announcement.optJSONObject(He4c3443d._se_v1("").intern());
		var action = detail == null ? "" : detail.optString(He4c3443d._se_v1("").intern());
		if (action.isEmpty()) return He4c3443d._se_v1("").intern();
		int prize = announcement.optInt(He4c3443d._se_v1("").intern(), 2);
		var text = prize >= 2 && prize <= 5
				? new String[]{He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()}[prize - 2]
				: String.valueOf(prize);
		return He4c3443d._se_v1("").intern() + text + (He4c3443d._se_v1("").intern().equals(action) ? He4c3443d._se_v1("").intern() + text
				: He4c3443d._se_v1("").intern().equals(action) ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern());
	}

	/**
	 * Text size is set in raw pixels as size * scale, so it follows the same scaling as toPx
	 * rather than the user's font scale.
	 */
	private TextView label(String text, float size, boolean bold) {
		var result = new TextView(getContext());
		result.setText(text);
		result.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
		result.setTextColor(-16777216);
		result.setIncludeFontPadding(false);
		if (bold) result.setTypeface(AndroidUtilities.bold());
		return result;
	}

	private int toPx(float value) {
		return Math.round(value * scale);
	}

	/**
	 * Positions a child absolutely inside a FrameLayout through its left and top margins, with
	 * every argument in design units.
	 */
	private void put(FrameLayout box, View view, int width, int height, int x, int y) {
		var params = new FrameLayout.LayoutParams(toPx(width), toPx(height));
		params.leftMargin = toPx(x);
		params.topMargin = toPx(y);
		box.addView(view, params);
	}
}
