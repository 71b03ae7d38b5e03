/*
 * Keeps one pending JSON record per account, bot and type in the account's main settings, and
 * deletes it only when a server response has been checked against what was sent. save writes a
 * record unless an existing one carries a blocking flag or fails two field checks; an existing
 * record is stored again in place of the new one. complete reloads the record, matches its
 * identifying field against the sent object, then checks the response field by field along a
 * branch chosen by type and response flags, and calls clear on success.
 */
package org.telegram.ui;

import android.content.SharedPreferences;

import apkmanager.stringen.v1.StringDecoder;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.telegram.messenger.MessagesController;

final class GatCommerceIntent {

	/**
	 * Returns null when nothing is stored under the key. Stored text that is not valid JSON makes
	 * the JSONObject constructor throw.
	 */
	static JSONObject load(int account, long bot, String type) throws Exception {
		String raw = MessagesController.getMainSettings(account).getString(key(bot, type), "");
		return raw.isEmpty() ? null : new JSONObject(raw);
	}

	/**
	 * For one decoded type a keyed record wins. Otherwise a record is built from separate
	 * preference entries, one string and two ints, with each missing int read as 0 and a boolean
	 * set to true. Returns null when the string entry is empty.
	 */
	static JSONObject loadPoints(int account, long bot) throws Exception {
		String type = StringDecoder._se_v1("").intern();
		JSONObject value = load(account, bot, type);
		if(value != null) return value;
		android.content.SharedPreferences prefs = MessagesController.getMainSettings(account);
		String tx = prefs.getString(StringDecoder._se_v1("").intern(), "");
		if(tx.isEmpty()) return null;
		return new JSONObject()
				.put(StringDecoder._se_v1("").intern(), tx)
				.put(StringDecoder._se_v1("").intern(), tx)
				.put(StringDecoder._se_v1("").intern(), prefs.getInt(StringDecoder._se_v1("").intern(), 0))
				.put(StringDecoder._se_v1("").intern(), prefs.getInt(StringDecoder._se_v1("").intern(), 0))
				.put(StringDecoder._se_v1("").intern(), true);
	}

	static JSONObject save(int account, long bot, String type, JSONObject intent) throws Exception {
		// For that type, loadPoints is used, so the separate entries also count as an existing
		// record.
		JSONObject old = StringDecoder._se_v1("").intern().equals(type) ? loadPoints(account, bot) : load(account, bot, type);
		if(old != null && old.optBoolean(StringDecoder._se_v1("").intern())) {
			throw new IllegalStateException(StringDecoder._se_v1("").intern());
		}
		// An existing record is written again instead of intent, so a second save keeps the first
		// record's contents.
		JSONObject value = old == null ? intent : old;
		if(value.optString(StringDecoder._se_v1("").intern()).isEmpty()
				|| value.has(StringDecoder._se_v1("").intern())) {
			throw new IllegalStateException(StringDecoder._se_v1("").intern());
		}
		// commit is synchronous, so a failed write throws here rather than being lost.
		if(!MessagesController.getMainSettings(account).edit().putString(key(bot, type), value.toString()).commit()) {
			throw new IllegalStateException(StringDecoder._se_v1("").intern());
		}
		// Returns a copy parsed from the stored text, so changes the caller makes do not reach the
		// saved value.
		return new JSONObject(value.toString());
	}

	static boolean complete(int account, long bot, String type, JSONObject sent, JSONObject response) throws Exception {
		boolean points = StringDecoder._se_v1("").intern().equals(type);
		JSONObject keep = points ? loadPoints(account, bot) : load(account, bot, type);
		// No record, a different identifying string, or a null response returns false and leaves
		// storage untouched.
		if(keep == null || !keep.optString(StringDecoder._se_v1("").intern())
				.equals(sent.optString(StringDecoder._se_v1("").intern())) ||
				response == null) return false;
		if(points) {
			// The defaults -1 and -2 differ, so a field missing from both objects counts as a
			// mismatch rather than a match.
			if(!sent.optString(StringDecoder._se_v1("").intern())
					.equals(response.optString(StringDecoder._se_v1("").intern()))
					|| sent.optInt(StringDecoder._se_v1("").intern(), -1)
					!= response.optInt(StringDecoder._se_v1("").intern(), -2)) {
				return false;
			}
			if(response.optBoolean(StringDecoder._se_v1("").intern())) {
				JSONObject pending = response.optJSONObject(StringDecoder._se_v1("").intern());
				if(pending == null
						|| pending.optInt(StringDecoder._se_v1("").intern(), -1)
						!= sent.optInt(StringDecoder._se_v1("").intern(), -2)
						|| pending.optInt(StringDecoder._se_v1("").intern(), -1)
						!= sent.optInt(StringDecoder._se_v1("").intern(), -2)) {
					return false;
				}
			} else {
				if(!response.optBoolean(StringDecoder._se_v1("").intern())
						|| response.optString(StringDecoder._se_v1("").intern()).isEmpty()) {
					return false;
				}
				int credit = sent.optInt(StringDecoder._se_v1("").intern(), 0);
				// If credit is 3 and the other sent int is 5, the response long must equal 15. The
				// cast to long keeps the product from overflowing int. A credit of 0 or less skips
				// this check.
				if(credit > 0 && response.optLong(StringDecoder._se_v1("").intern(), -1)
						!= (long) sent.optInt(StringDecoder._se_v1("").intern(), 0) * credit) {
					return false;
				}
			}
			return clear(account, bot, type, keep);
		}
		if(response.optBoolean(StringDecoder._se_v1("").intern())) {
			JSONObject pending = response.optJSONObject(StringDecoder._se_v1("").intern());
			if(pending == null || !sent.optString(StringDecoder._se_v1("").intern())
					.equals(response.optString(StringDecoder._se_v1("").intern()))) return false;
			// The list of fields to compare has five or six names, depending on whether type
			// equals a decoded name.
			for(String key : StringDecoder._se_v1("").intern().equals(type) ? new String[] {
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern()
			} : new String[] {
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern()
			}) {
				// optString returns "" for a missing key, so a key absent from both objects still
				// compares equal.
				if(!sent.optString(key).equals(pending.optString(key))) return false;
			}
			if(sent.optBoolean(StringDecoder._se_v1("").intern())
					!= pending.optBoolean(StringDecoder._se_v1("").intern())) {
				return false;
			}
			return clear(account, bot, type, keep);
		}
		// An unflagged response must contain a nested object whose decoded string field is
		// non-empty.
		JSONObject payment = response.optJSONObject(StringDecoder._se_v1("").intern());
		if(payment == null || payment.optString(StringDecoder._se_v1("").intern()).isEmpty()) {
			return false;
		}
		if(StringDecoder._se_v1("").intern().equals(type)) {
			if(!sent.optString(StringDecoder._se_v1("").intern()).equals(payment.optString(StringDecoder._se_v1("").intern()))) {
				return false;
			}
			for(String key : new String[] {
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern(),
					StringDecoder._se_v1("").intern()
			}) {
				if(!sent.optString(key).equals(payment.optString(key))) return false;
			}
		} else {
			// compareTo ignores scale, so "1.0" and "1.00" match. A missing or non-numeric amount
			// makes the BigDecimal constructor throw NumberFormatException.
			if(!type.equals(payment.optString(StringDecoder._se_v1("").intern()))
					|| !sent.optString(StringDecoder._se_v1("").intern())
					.equals(payment.optString(StringDecoder._se_v1("").intern()))
					|| new BigDecimal(sent.optString(StringDecoder._se_v1("").intern()))
					.compareTo(new BigDecimal(payment.optString(StringDecoder._se_v1("").intern()))) != 0) {
				return false;
			}
			if(StringDecoder._se_v1("").intern().equals(type)
					&& !sent.optString(StringDecoder._se_v1("").intern())
					.equals(payment.optString(StringDecoder._se_v1("").intern()))) {
				return false;
			}
			if(StringDecoder._se_v1("").intern().equals(type)
					&& StringDecoder._se_v1("").intern().equals(sent.optString(StringDecoder._se_v1("").intern()))) {
				String addr = payment.optString(StringDecoder._se_v1("").intern());
				if(!StringDecoder._se_v1("").intern().equals(addr)) {
					return false;
				}
			}
		}
		return clear(account, bot, type, keep);
	}

	/**
	 * Removes the keyed record. When type matches and current carries a decoded boolean, three
	 * more decoded entries are removed in the same commit. Returns true only if that commit
	 * succeeds.
	 */
	private static boolean clear(int account, long bot, String type, JSONObject current) {
		SharedPreferences prefs = MessagesController.getMainSettings(account);
		boolean points = StringDecoder._se_v1("").intern().equals(type)
				&& current.optBoolean(StringDecoder._se_v1("").intern());
		SharedPreferences.Editor edit = prefs.edit().remove(key(bot, type));
		String status = StringDecoder._se_v1("").intern();
		String tx = StringDecoder._se_v1("").intern();
		String intent = StringDecoder._se_v1("").intern();
		if(points) edit.remove(intent).remove(tx).remove(status);
		if(edit.commit()) return true;
		// Removal was not committed: write the stored state back.
		if(points) {
			// The restored entries come from current's fields. The result of this commit is
			// ignored, so false is returned either way.
			prefs.edit()
					.putString(intent, current.optString(StringDecoder._se_v1("").intern()))
					.putInt(tx, current.optInt(StringDecoder._se_v1("").intern()))
					.putInt(status, current.optInt(StringDecoder._se_v1("").intern()))
					.commit();
		} else {
			prefs.edit().putString(key(bot, type), current.toString()).commit();
		}
		return false;
	}

	private static String key(long bot, String type) {
		// A non-positive bot throws before any read or write, so load, save and clear all reject
		// it.
		if(bot <= 0) throw new IllegalStateException(StringDecoder._se_v1("").intern());
		// The key joins a decoded prefix, the type, a decoded separator and the bot id, giving one
		// entry per type and bot in each account's settings.
		return new StringBuilder(StringDecoder._se_v1("").intern()).append(type)
				.append(StringDecoder._se_v1("").intern()).append(bot).toString();
	}
}
