/*
 * Builds a share message from a card's token, title and image count and parses such messages back
 * into a share object. The message method only returns text that the parse method accepts, so both
 * sides apply the same limits.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONObject;

final class GatCollectShare {
	static final String PREFIX = "";
	final int imageCount; final String token, title;
	private GatCollectShare(String token, String title, int imageCount) { this.token = token; this.title = title; this.imageCount = imageCount; }
	static String message(JSONObject card) {
		String countKey = StringDecoder._se_v1("").intern(), titleKey = StringDecoder._se_v1("").intern(), tokenKey = StringDecoder._se_v1("").intern(), header = StringDecoder._se_v1("").intern();
		if (card == null) return null;
		try {
			JSONObject raw = new JSONObject().put(tokenKey, card.optString(tokenKey, "")).put(titleKey, card.optString(titleKey, StringDecoder._se_v1("").intern())).put(countKey, card.optInt(countKey, 0));
			String out = header + raw;
			// Round-tripping through parse makes sure no message goes out that parse would reject,
			// such as an image count of 12.
			return parse(out) == null ? null : out;
		} catch (Exception ignored) { return null; }
	}
	static GatCollectShare parse(String text) {
		if (text == null || !text.startsWith(StringDecoder._se_v1("").intern()) || text.length() > 1024) return null;
		try {
			// Drops the first six characters and parses the rest as JSON.
			JSONObject raw = new JSONObject(text.substring(6).trim());
			String token = raw.optString(StringDecoder._se_v1("").intern(), ""), title = raw.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); int count = raw.optInt(StringDecoder._se_v1("").intern(), 0);
			// Accepts counts from 0 to 9 inclusive, and titles of at most 160 characters.
			if (!token.matches(StringDecoder._se_v1("").intern()) || title.length() > 160 || count < 0 || count > 9) return null;
			return new GatCollectShare(token, title, count);
		} catch (Exception ignored) { return null; }
	}
}
