package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;

final class GatCollectQa {
	private static void allowed() { if (!BuildVars.DEBUG_VERSION) throw new IllegalStateException(StringDecoder._se_v1("").intern()); }

	static String card() { return StringDecoder._se_v1("").intern() + new String(new char[64]).replace('\u0000', 'a') + StringDecoder._se_v1("").intern(); }

	static String image(int i) {
		Bitmap out = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(0xffe1f4ff + i * 256);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(40f);
		paint.setColor(0xff167acc);
		canvas.drawText(StringDecoder._se_v1("").intern() + (i + 1), 110f, 290f, paint);
		canvas.drawText(StringDecoder._se_v1("").intern(), 60f, 355f, paint);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		out.recycle();
		return StringDecoder._se_v1("").intern() + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	static GatCollectDetailActivity detail() {
		allowed();
		return detail(1, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), new ArrayList<String>(), 9, null, true);
	}

	static GatCollectDetailActivity detail(long id, String title, String text, List<String> images, int count, Runnable notify, boolean failFirst) {
		allowed();
		if (images.isEmpty() && count != 0) {
			HashSet<Integer> failed = new HashSet<>();
			return new GatCollectDetailActivity(id, title, images, notify) {
				@Override
				void requestNote(JSONObject extra, GatProtocolRepository.BizRawCallback done) {
					AndroidUtilities.runOnUIThread(() -> {
						String field = StringDecoder._se_v1("").intern();
						JSONObject raw = new JSONObject();
						try {
							if (extra.has(field)) {
								int index = extra.optInt(field);
								if (failFirst && index == 1 && failed.add(index)) {
									done.onResult(false, StringDecoder._se_v1("").intern(), null);
									return;
								}
								raw.put(StringDecoder._se_v1("").intern(), image(index));
							} else raw.put(StringDecoder._se_v1("").intern(), title).put(StringDecoder._se_v1("").intern(), text).put(StringDecoder._se_v1("").intern(), count);
							done.onResult(true, StringDecoder._se_v1("").intern(), raw);
						} catch (Exception e) { throw new IllegalStateException(e); }
					}, 120);
				}
			};
		}
		return new GatCollectDetailActivity(title, text, images, notify);
	}

	static GatCollectActivity list() {
		allowed();
		ArrayList<JSONObject> rows = new ArrayList<>();
		for (int i = 1; i <= 25; i++) {
			try { rows.add(new JSONObject().put(StringDecoder._se_v1("").intern(), i).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + i).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + i).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + i).put(StringDecoder._se_v1("").intern(), i == 1 ? 9 : 0).put(StringDecoder._se_v1("").intern(), true).put(StringDecoder._se_v1("").intern(), true)); } catch (Exception e) { throw new IllegalStateException(e); }
		}
		return new GatCollectActivity() {
			@Override
			GatCollectDetailActivity createDetail(long id, String title, String text, List<String> keys, int count, Runnable notify) {
				return detail(id, title, text, keys, count, notify, false);
			}

			@Override
			void requestCollect(String action, JSONObject input, GatProtocolRepository.BizRawCallback done) {
				AndroidUtilities.runOnUIThread(() -> {
					String secondInputKey = StringDecoder._se_v1("").intern(), firstInputKey = StringDecoder._se_v1("").intern();
					String startCursor = StringDecoder._se_v1("").intern(), cursorKey = StringDecoder._se_v1("").intern();
					try {
						JSONObject raw = new JSONObject();
						if (StringDecoder._se_v1("").intern().equals(action)) {
							int offset = Integer.parseInt(input.optString(cursorKey, startCursor).isEmpty() ? startCursor : input.optString(cursorKey));
							JSONArray page = new JSONArray();
							for (int i = offset; i < rows.size() && i < offset + 20; i++) page.put(rows.get(i));
							raw.put(StringDecoder._se_v1("").intern(), page).put(StringDecoder._se_v1("").intern(), true).put(StringDecoder._se_v1("").intern(), offset + 20 < rows.size() ? StringDecoder._se_v1("").intern() : "");
						} else {
							if (!StringDecoder._se_v1("").intern().equals(action)) { done.onResult(false, StringDecoder._se_v1("").intern(), null); return; }
							JSONObject row = new JSONObject().put(StringDecoder._se_v1("").intern(), 101).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(firstInputKey, input.optString(firstInputKey)).put(secondInputKey, input.optString(secondInputKey)).put(StringDecoder._se_v1("").intern(), input.optJSONArray(StringDecoder._se_v1("").intern()).length()).put(StringDecoder._se_v1("").intern(), true).put(StringDecoder._se_v1("").intern(), true);
							rows.add(0, row);
							raw.put(StringDecoder._se_v1("").intern(), row);
						}
						done.onResult(true, StringDecoder._se_v1("").intern(), raw);
					} catch (Exception e) { throw new IllegalStateException(e); }
				}, 120);
			}
		};
	}
}
