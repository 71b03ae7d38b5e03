/*
 * Caches per-account, per-chat group header data (member count, virtual member count, hidden flag,
 * online count) for 60 seconds, along with an invite-message preview and stored member nicknames.
 * The two request methods share reads: they attach listeners to at most one in-flight ProfileRead
 * or OnlineRead per Entry, and only the first listener starts a network request. finishProfile and
 * finishOnline run on the UI thread, record the result, call each listener that is still attached,
 * and drop the read. Entries sit in a static access-ordered map that every lookup purges of
 * entries whose user or chat no longer matches, and trim caps it at 100 idle entries.
 */
package org.telegram.ui;

import static apkmanager.stringen.v1.StringDecoder.decodeString;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.URLSpanNoUnderlineBold;

public final class GatGroupHeaderCounts {
	static final String INVITE_PREVIEW_PENDING = "";
	/**
	 * Immutable result of peek, where -1 counts and a null hidden value mean unknown or stale.
	 */
	public static final class Snapshot {
		public final int memberCount;
		public final int virtualMemberCount;
		public final Boolean hidden;
		public final int onlineCount;
		private Snapshot(int member, int virtual, Boolean hiddenState, int online) {
			memberCount = member;
			virtualMemberCount = virtual;
			hidden = hiddenState;
			onlineCount = online;
		}
	}
	/**
	 * Age limit used by fresh() for the profile, online and invite timestamps.
	 */
	private static final long MAX_AGE_MS = 60_000L;
	/**
	 * Cap enforced by trim, which never removes an entry with a read in flight, so the map can
	 * stay above this while reads are busy.
	 */
	private static final int MAX_ENTRIES = 100;
	/**
	 * Returned when there is nothing to cancel, so callers can always run the result
	 * unconditionally.
	 */
	private static final Runnable NO_CANCEL = () -> {};
	/**
	 * The access-order flag makes get() move an entry to the end, so iteration in trim starts at
	 * the least recently used one.
	 */
	private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, .75f, true);
	/**
	 * Counts and times of -1 mean unknown, and profileRevision goes up on each accepted record so
	 * an older read can see that newer data arrived.
	 */
	private static final class Entry {
		final String key;
		final int account;
		final long userId;
		final long chatId;
		final boolean channel;
		int memberCount = -1;
		int virtualMemberCount;
		int onlineCount = -1;
		Boolean hidden;
		String invitePreview;
		int inviteMessageId;
		long inviteTime = -1L;
		long profileRevision;
		long profileTime = -1L;
		long onlineTime = -1L;
		/**
		 * Set when a profile response marks the chat invalid; while it is set, peek, preload and
		 * peekInvitePreview treat the entry as empty.
		 */
		boolean departed;
		ProfileRead profile;
		OnlineRead online;
		Entry(String key, int account, long userId, long chatId, boolean channel) {
			this.key = key;
			this.account = account;
			this.userId = userId;
			this.chatId = chatId;
			this.channel = channel;
		}
	}
	/**
	 * The callback is nulled on delivery or cancel, so each listener fires at most once.
	 */
	private static final class ProfileListener {
		GatProtocolRepository.BizRawCallback callback;
		ProfileListener(GatProtocolRepository.BizRawCallback callback) {
			this.callback = callback;
		}
	}
	/**
	 * startedAtMs lets requestProfileForNicknames reschedule the timeout; errorCode holds the
	 * server code or -1000 on timeout; revision is the entry revision when the read started.
	 */
	private static final class ProfileRead {
		final ArrayList<ProfileListener> listeners = new ArrayList<>();
		int requestId;
		Runnable timeout;
		long startedAtMs;
		int errorCode;
		long revision;
	}
	private static final class OnlineListener {
		Utilities.Callback<Integer> callback;
		OnlineListener(Utilities.Callback<Integer> callback) {
			this.callback = callback;
		}
	}
	private static final class OnlineRead {
		final ArrayList<OnlineListener> listeners = new ArrayList<>();
		int requestId;
		Runnable timeout;
	}
	/**
	 * Never touches the network. Example: profile recorded 70 s ago and online count 10 s ago
	 * gives Snapshot(-1, 0, null, onlineCount).
	 */
	public static Snapshot peek(int account, long chatId) {
		Entry entry = entry(account, chatId, false);
		if (entry == null || entry.departed) return new Snapshot(-1, 0, null, -1);
		final boolean freshProfile = fresh(entry.profileTime);
		final boolean freshOnline = fresh(entry.onlineTime);
		return new Snapshot(freshProfile ? entry.memberCount : -1, freshProfile ? entry.virtualMemberCount : 0,
				freshProfile ? entry.hidden : null, freshOnline ? entry.onlineCount : -1);
	}
	/**
	 * Feeds a profile response obtained elsewhere into the cache; record ignores data that fails
	 * its checks, and a successful record makes older in-flight reads discard their replies.
	 */
	public static void recordProfile(int account, long chatId, JSONObject data) {
		Entry entry = entry(account, chatId, true);
		if (entry != null) {
			record(entry, data);
			trim();
		}
	}
	/**
	 * Requests only the parts that are missing, departed or stale, or a profile whose hidden flag
	 * is unknown, with no-op callbacks so only the cache fills. The returned runnable cancels both
	 * listeners.
	 */
	public static Runnable preload(int account, long chatId) {
		Entry entry = entry(account, chatId, false);
		final Runnable profile = entry == null || entry.departed || entry.hidden == null || !fresh(entry.profileTime)
				? requestProfile(account, chatId, (suc, hint, data) -> {}) : NO_CANCEL;
		final Runnable online = entry == null || entry.departed || !fresh(entry.onlineTime)
				? requestOnlineCount(account, chatId, value -> {}) : NO_CANCEL;
		return () -> { profile.run(); online.run(); };
	}
	/**
	 * When no entry can be made (no user, non-positive chat id, chat not loaded), the callback
	 * runs synchronously with failure. The cancel runnable runs on the main thread and stops the
	 * network read only when the last listener leaves.
	 */
	public static Runnable requestProfile(int account, long chatId, GatProtocolRepository.BizRawCallback callback) {
		Entry entry = entry(account, chatId, true);
		if (entry == null) { callback.onResult(false, decodeString("").intern(), null); return NO_CANCEL; }
		ProfileListener listener = new ProfileListener(callback);
		ProfileRead read = entry.profile;
		if (read == null) {
			read = new ProfileRead();
			read.startedAtMs = SystemClock.elapsedRealtime();
			read.revision = entry.profileRevision;
			entry.profile = read;
			read.listeners.add(listener);
			startProfile(entry, read);
		} else read.listeners.add(listener);
		trim();
		// Captured so that a late cancel, after this read finished and a new one began, cannot
		// cancel the new read.
		ProfileRead owner = read;
		return () -> onMain(() -> {
			listener.callback = null;
			owner.listeners.remove(listener);
			if (entry.profile == owner && owner.listeners.isEmpty()) cancelProfile(entry);
		});
	}
	/**
	 * Shortens the shared read's timeout to 8 s from its start, for every listener on it. Example:
	 * started 3 s ago gives 5000 ms left; started 10 s ago gives -2000, clamped to 1 ms, so it
	 * fires almost at once.
	 */
	public static Runnable requestProfileForNicknames(int account, long chatId, GatProtocolRepository.BizRawCallback callback) {
		Runnable cancel = requestProfile(account, chatId, callback);
		Entry entry = entry(account, chatId, false);
		ProfileRead read = entry == null ? null : entry.profile;
		if (read != null && read.timeout != null) {
			AndroidUtilities.cancelRunOnUIThread(read.timeout);
			long remaining = 8_000L - (SystemClock.elapsedRealtime() - read.startedAtMs);
			AndroidUtilities.runOnUIThread(read.timeout, Math.max(1L, remaining));
		}
		return cancel;
	}
	/**
	 * Needs a usable input peer, and for a channel a channel peer with a nonzero access hash;
	 * otherwise it reports -1 synchronously. trim runs because the entry may have just been
	 * created.
	 */
	public static Runnable requestOnlineCount(int account, long chatId, Utilities.Callback<Integer> callback) {
		Entry entry = entry(account, chatId, true);
		TLRPC.InputPeer peer = entry == null ? null : MessagesController.getInstance(account).getInputPeer(-chatId);
		if (entry == null || peer == null || peer instanceof TLRPC.TL_inputPeerEmpty || (entry.channel
				&& (!(peer instanceof TLRPC.TL_inputPeerChannel) || peer.access_hash == 0))) {
			trim();
			callback.run(-1);
			return NO_CANCEL;
		}
		OnlineListener listener = new OnlineListener(callback);
		OnlineRead read = entry.online;
		if (read == null) {
			read = new OnlineRead();
			entry.online = read;
			read.listeners.add(listener);
			startOnline(entry, read, peer);
		} else read.listeners.add(listener);
		trim();
		OnlineRead owner = read;
		return () -> onMain(() -> {
			listener.callback = null;
			owner.listeners.remove(listener);
			if (entry.online == owner && owner.listeners.isEmpty()) cancelOnline(entry);
		});
	}
	/**
	 * Builds a JSON body from decodeString keys and the chat id, sends it as a raw biz request,
	 * and arms a 30 s timeout. The reply is parsed on the network callback and finished on the UI
	 * thread.
	 */
	private static void startProfile(Entry entry, ProfileRead read) {
		String account = decodeString("").intern();
		JSONObject data = new JSONObject();
		try {
			data.put(decodeString("").intern(), decodeString("").intern());
			data.put(decodeString("").intern(), account + entry.chatId);
			data.put(decodeString("").intern(), entry.chatId);
		} catch (Exception fatal) {
			finishProfile(entry, read, null, decodeString("").intern());
			return;
		}
		TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
		request.biz_data = new TLRPC.TL_bizDataRaw();
		request.biz_data.data = data.toString().getBytes(StandardCharsets.UTF_8);
		// The guard makes a timeout that fires after the read finished a no-op; -1000 lets
		// finishProfile build an error body.
		read.timeout = () -> {
			if (entry.profile != read) return;
			read.errorCode = -1_000;
			ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
			finishProfile(entry, read, null, decodeString("").intern());
		};
		AndroidUtilities.runOnUIThread(read.timeout, 30_000L);
		read.requestId = ConnectionsManager.getInstance(entry.account).sendRequest(request, (response, error) -> {
			String errorHint = error == null ? decodeString("").intern() : error.text;
			JSONObject parsed = null;
			// A body that is not valid JSON leaves parsed null, so the reply is delivered as a
			// failure with the hint.
			if (error == null && response instanceof TLRPC.TL_bizDataRaw) try {
				parsed = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
			} catch (Exception ignored) {}
			int code = error == null ? 0 : error.code;
			JSONObject body = parsed;
			AndroidUtilities.runOnUIThread(() -> { read.errorCode = code; finishProfile(entry, read, body, errorHint); });
		}, 2);
	}
	/**
	 * Same pattern with a 15 s timeout; a missing or failed reply gives -1, and negative server
	 * counts clamp to -1.
	 */
	private static void startOnline(Entry entry, OnlineRead read, TLRPC.InputPeer peer) {
		TLRPC.TL_messages_getOnlines query = new TLRPC.TL_messages_getOnlines();
		query.peer = peer;
		read.timeout = () -> {
			if (entry.online != read) return;
			ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
			finishOnline(entry, read, -1);
		};
		AndroidUtilities.runOnUIThread(read.timeout, 15_000L);
		read.requestId = ConnectionsManager.getInstance(entry.account).sendRequest(query, (response, error) -> {
			int count = error == null && response instanceof TLRPC.TL_chatOnlines
					? Math.max(-1, ((TLRPC.TL_chatOnlines) response).onlines) : -1;
			AndroidUtilities.runOnUIThread(() -> finishOnline(entry, read, count));
		});
	}
	private static void cancelReads(Entry entry) { cancelProfile(entry); cancelOnline(entry); }
	/**
	 * Listeners are dropped without being called, so cancelled callers get no result; requestId 0
	 * means nothing was sent.
	 */
	private static void cancelProfile(Entry entry) {
		ProfileRead read = entry.profile;
		if (read == null) return;
		entry.profile = null;
		AndroidUtilities.cancelRunOnUIThread(read.timeout);
		if (read.requestId != 0) ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
		for (ProfileListener listener : read.listeners) listener.callback = null;
		read.listeners.clear();
	}
	private static void cancelOnline(Entry entry) {
		OnlineRead read = entry.online;
		if (read == null) return;
		entry.online = null;
		AndroidUtilities.cancelRunOnUIThread(read.timeout);
		if (read.requestId != 0) ConnectionsManager.getInstance(entry.account).cancelRequest(read.requestId, true);
		for (OnlineListener listener : read.listeners) listener.callback = null;
		read.listeners.clear();
	}
	/**
	 * Ignored if the read was superseded. If the entry stopped being current, the entry is removed
	 * and no listener is called.
	 */
	private static void finishProfile(Entry entry, ProfileRead read, JSONObject data, String fallbackHint) {
		if (entry.profile != read) return;
		if (!current(entry)) { cancelReads(entry); entries.remove(entry.key); return; }
		entry.profile = null;
		AndroidUtilities.cancelRunOnUIThread(read.timeout);
		// Another record landed while this read was pending, so its reply is discarded and
		// listeners get a failure hint.
		if (read.revision != entry.profileRevision) {
			data = null;
			fallbackHint = decodeString("").intern();
		}
		if (data != null) record(entry, data);
		JSONObject body = data;
		// With no data but a nonzero error code, such as -1000 on timeout, listeners get a body
		// holding just the code.
		if (data == null && read.errorCode != 0) {
			body = new JSONObject();
			try { body.put(decodeString("").intern(), read.errorCode); } catch (Exception ignored) {}
		}
		String hint = fallbackHint;
		// Iterates a copy because a callback may cancel and change the list.
		for (ProfileListener listener : new ArrayList<>(read.listeners)) {
			GatProtocolRepository.BizRawCallback callback = listener.callback;
			listener.callback = null;
			if (callback != null && current(entry)) callback.onResult(data != null && data.optBoolean(decodeString("").intern()),
					data == null ? hint : data.optString(decodeString("").intern(), ""), body);
		}
		read.listeners.clear();
		trim();
	}
	/**
	 * A non-negative count is stored with a timestamp; otherwise the cached count is cleared so
	 * peek reports unknown. Departed entries report -1.
	 */
	private static void finishOnline(Entry entry, OnlineRead read, int count) {
		if (entry.online != read) return;
		if (!current(entry)) { cancelReads(entry); entries.remove(entry.key); return; }
		entry.online = null;
		AndroidUtilities.cancelRunOnUIThread(read.timeout);
		if (count >= 0 && !entry.departed) { entry.onlineCount = count; entry.onlineTime = SystemClock.elapsedRealtime(); }
		else { entry.onlineCount = -1; entry.onlineTime = -1L; }
		for (OnlineListener listener : new ArrayList<>(read.listeners)) {
			Utilities.Callback<Integer> callback = listener.callback;
			listener.callback = null;
			if (callback != null && current(entry)) callback.run(entry.departed ? -1 : count);
		}
		read.listeners.clear();
		trim();
	}
	/**
	 * Accepts data only when its decodeString success field is exactly Boolean.TRUE and a result
	 * object exists. The chat id must appear in result or at top level, and each present id and
	 * prefixed group value must match this chat.
	 */
	private static void record(Entry entry, JSONObject data) {
		if (data == null || !Boolean.TRUE.equals(data.opt(decodeString("").intern()))) return;
		JSONObject result = data.optJSONObject(decodeString("").intern());
		if (result == null) return;
		String chatFieldName = decodeString("").intern();
		if (!result.has(chatFieldName) && !data.has(chatFieldName)) return;
		for (JSONObject object : new JSONObject[]{result, data}) {
			Object chatId = object.opt(chatFieldName);
			if (chatId != null && !matchesId(chatId, entry.chatId)) return;
			Object barGroup = object.opt(decodeString("").intern());
			if (barGroup != null && !((decodeString("").intern() + entry.chatId)).equals(barGroup)) return;
		}
		entry.profileRevision++;
		JSONObject barChat = data.optJSONObject(decodeString("").intern());
		boolean departedHint = false;
		boolean invalid = false;
		// Scans status strings and flags in three objects; any invalid marker marks the entry
		// departed and wipes counts, invite preview and stored nicknames.
		for (JSONObject object : new JSONObject[]{result, barChat, data.optJSONObject(decodeString("").intern())}) {
			if (object == null) continue;
			Object status = object.opt(decodeString("").intern());
			// also compared against the status text below
			String flagKey = decodeString("").intern();
			if (status instanceof String) {
				String state = ((String) status).trim().toLowerCase(Locale.US);
				departedHint |= decodeString("").intern().equals(state);
				invalid |= decodeString("").intern().equals(state) || decodeString("").intern().equals(state) || flagKey.equals(state) || decodeString("").intern().equals(state) || decodeString("").intern().equals(state) || decodeString("").intern().equals(state);
			}
			Object departed = object.opt(flagKey);
			invalid |= Boolean.TRUE.equals(departed) || Boolean.FALSE.equals(object.opt(decodeString("").intern()));
		}
		if (invalid) {
			entry.departed = true;
			MessagesController.getMainSettings(entry.account).edit().remove(nicknameKey(entry)).apply();
			clearInvitePreview(entry);
			entry.onlineCount = entry.memberCount = -1;
			entry.virtualMemberCount = 0;
			entry.hidden = null;
			entry.onlineTime = entry.profileTime = -1L;
			return;
		}
		// Once departed, only a response whose status sets departedHint clears the flag; others
		// are ignored.
		if (entry.departed && !departedHint) return;
		String displayKey = decodeString("").intern();
		// A barChat value overrides result, a second barChat key overrides both, and a present
		// show-members key inverted overrides everything; an unparseable one gives null.
		Boolean hidden = explicitBoolean(barChat, displayKey, explicitBoolean(result, displayKey, null));
		hidden = explicitBoolean(barChat, decodeString("").intern(), hidden);
		if (barChat != null) {
			String showMembersKey = decodeString("").intern();
			if (barChat.has(showMembersKey)) {
				Boolean showMembers = explicitBoolean(barChat, showMembersKey, null);
				hidden = showMembers == null ? null : !showMembers;
			}
		}
		long rawMemberCount = result.optLong(decodeString("").intern(), -1L);
		entry.departed = false;
		// Only 1..Integer.MAX_VALUE is kept, so 0 or a missing field gives -1.
		entry.memberCount = rawMemberCount > 0 && rawMemberCount <= Integer.MAX_VALUE ? (int) rawMemberCount : -1;
		// Clamped to 0..200000, so 350000 becomes 200000 and -5 becomes 0.
		entry.virtualMemberCount = barChat == null ? 0 : (int) Math.max(0, Math.min(200_000, barChat.optLong(decodeString("").intern(), 0)));
		entry.hidden = hidden;
		entry.profileTime = SystemClock.elapsedRealtime();
		// Stored only when memberNicknames accepts the whole object; an empty object still passes.
		JSONObject nicknames = data.optJSONObject(decodeString("").intern());
		if (memberNicknames(nicknames) != null) MessagesController.getMainSettings(entry.account).edit()
			.putString(nicknameKey(entry), nicknames.toString()).apply();
		recordInvitePreview(entry, data);
	}
	/**
	 * A missing names object leaves the old preview. A present one clears it first, and it stays
	 * cleared if the object is empty or there is no top invite message.
	 */
	private static void recordInvitePreview(Entry entry, JSONObject data) {
		JSONObject names = data.optJSONObject(decodeString("").intern());
		if (names == null) return;
		clearInvitePreview(entry);
		MessageObject message = topInviteMessage(entry);
		if (names.length() == 0 || message == null) return;
		String preview = formatInvitePreview(message, names);
		if (preview == null) return;
		entry.inviteMessageId = message.getId();
		entry.invitePreview = preview;
		entry.inviteTime = SystemClock.elapsedRealtime();
	}
	/**
	 * Returned only while the stored message is still the chat's top invite message, has the given
	 * id, and was recorded under 60 s ago.
	 */
	static String peekInvitePreview(int account, long chatId, int messageId) {
		Entry entry = entry(account, chatId, false);
		MessageObject message = entry == null ? null : topInviteMessage(entry);
		return entry != null && !entry.departed && message != null && message.getId() == messageId
				&& messageId == entry.inviteMessageId && fresh(entry.inviteTime) ? entry.invitePreview : null;
	}
	/**
	 * Creates the entry so the settings key can be built, then trims.
	 */
	static HashMap<Long, String> peekMemberNicknames(int account, long chatId) {
		Entry entry = entry(account, chatId, true);
		trim();
		if (entry == null || entry.departed) return null;
		String encoded = MessagesController.getMainSettings(account).getString(nicknameKey(entry), null);
		if (encoded == null) return null;
		try { return memberNicknames(new JSONObject(encoded)); } catch (Exception invalid) { return null; }
	}
	/**
	 * All-or-nothing: a key that is not a canonical positive long (such as "007" or "-5"), a
	 * non-string value, or a blank nickname makes the whole result null.
	 */
	static HashMap<Long, String> memberNicknames(JSONObject object) {
		if (object == null) return null;
		HashMap<Long, String> result = new HashMap<>();
		for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
			String encoded = iterator.next();
			Object value = object.opt(encoded);
			try {
				long externalUserId = Long.parseLong(encoded);
				if (externalUserId <= 0 || !String.valueOf(externalUserId).equals(encoded) || !(value instanceof String))
					return null;
				String nickname = ((String) value).trim();
				if (nickname.isEmpty()) return null;
				result.put(externalUserId, nickname);
			} catch (NumberFormatException invalid) { return null; }
		}
		return result;
	}
	/**
	 * The settings key is scoped by logged-in user, chat kind and chat id.
	 */
	private static String nicknameKey(Entry entry) {
		return new StringBuilder(decodeString("").intern())
				.append(entry.userId).append(decodeString("").intern()).append(entry.channel
						? decodeString("").intern() : decodeString("").intern()).append(entry.chatId).toString();
	}
	/**
	 * The first cached dialog message must equal the dialog's top_message, belong to this account
	 * and chat with a peer id of the matching kind, and be an add-user action.
	 */
	private static MessageObject topInviteMessage(Entry entry) {
		MessagesController controller = MessagesController.getInstance(entry.account);
		TLRPC.Dialog dialog = controller.dialogs_dict.get(-entry.chatId);
		ArrayList<MessageObject> cached = controller.dialogMessage.get(-entry.chatId);
		MessageObject message = cached != null && !cached.isEmpty() ? cached.get(0) : null;
		return dialog != null && message != null && message.currentAccount == entry.account
				&& message.getId() > 0 && dialog.top_message == message.getId()
				&& message.getDialogId() == -entry.chatId && message.messageOwner != null
				&& message.messageOwner.peer_id != null && (entry.channel
						? message.messageOwner.peer_id.channel_id == entry.chatId
						&& message.messageOwner.peer_id.chat_id == 0
						: message.messageOwner.peer_id.chat_id == entry.chatId
						&& message.messageOwner.peer_id.channel_id == 0)
				&& message.messageOwner.action instanceof TLRPC.TL_messageActionChatAddUser ? message : null;
	}
	private static void clearInvitePreview(Entry entry) {
		entry.invitePreview = null;
		entry.inviteMessageId = 0;
		entry.inviteTime = -1L;
	}
	/**
	 * Replaces each bold user span with that user's nickname. Any span user who is neither the
	 * sender nor an added user, or who has no nonblank nickname, voids the whole preview;
	 * non-numeric or non-positive span URLs are skipped.
	 */
	static String formatInvitePreview(MessageObject message, JSONObject names) {
		if (message == null || message.messageOwner == null
				|| !(message.messageOwner.action instanceof TLRPC.TL_messageActionChatAddUser)
				|| !(message.messageText instanceof Spanned) || names == null) return null;
		Spanned text = (Spanned) message.messageText;
		URLSpanNoUnderlineBold[] spans = text.getSpans(0, text.length(), URLSpanNoUnderlineBold.class);
		// Sorted by start, descending, so replacing later spans first keeps earlier offsets valid.
		// Example: spans [8,9) then [0,1); the first replacement sets cutoff 8, and the second
		// still fits before it.
		Arrays.sort(spans, (a, b) -> Integer.compare(text.getSpanStart(b), text.getSpanStart(a)));
		StringBuilder result = new StringBuilder(text.toString());
		int cutoff = text.length();
		boolean changed = false;
		for (URLSpanNoUnderlineBold span : spans) {
			long userId;
			try { userId = Long.parseLong(span.getURL()); } catch (NumberFormatException ignored) { continue; }
			if (userId <= 0) continue;
			TLRPC.MessageAction action = message.messageOwner.action;
			if (userId != message.getFromChatId() && userId != action.user_id && !action.users.contains(userId))
				return null;
			Object nickname = names.opt(String.valueOf(userId));
			if (!(nickname instanceof String)) return null;
			String replacement = ((String) nickname).trim();
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			// Rejects a span that reaches past the previous span's start, which is how overlapping
			// spans are caught.
			if (replacement.isEmpty() || start < 0 || end <= start || end > cutoff) return null;
			result.replace(start, end, replacement.replace('\n', ' ').replace('\r', ' '));
			cutoff = start;
			changed = true;
		}
		return changed ? result.toString() : null;
	}
	/**
	 * An absent key returns the default, but a present value that cannot be read returns null, not
	 * the default; any nonzero number counts as true.
	 */
	private static Boolean explicitBoolean(JSONObject object, String name, Boolean defaultValue) {
		if (object == null || !object.has(name)) return defaultValue;
		Object value = object.opt(name);
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		if (value instanceof String) {
			if ((decodeString("").intern()).equals(value) || (decodeString("").intern()).equalsIgnoreCase((String) value)) return true;
			if ((decodeString("").intern()).equals(value) || (decodeString("").intern()).equalsIgnoreCase((String) value)) return false;
		}
		return null;
	}
	/**
	 * Only Integer, Long or String ids are accepted, so a Double such as 5.0 never matches.
	 */
	private static boolean matchesId(Object value, long expected) {
		if (!(value instanceof Integer || value instanceof Long || value instanceof String)) return false;
		try { return Long.parseLong(value.toString()) == expected; }
		catch (NumberFormatException invalid) { return false; }
	}
	/**
	 * An entry stays valid only while its account has the same logged-in user and the chat is
	 * loaded with the same channel kind.
	 */
	private static boolean current(Entry entry) {
		TLRPC.Chat chat = MessagesController.getInstance(entry.account).getChat(entry.chatId);
		return entry.userId == UserConfig.getInstance(entry.account).getClientUserId() && chat != null
				&& ChatObject.isChannel(chat) == entry.channel;
	}
	/**
	 * An unset time (-1) or a clock value from the future counts as stale.
	 */
	private static boolean fresh(long time) {
		long age = SystemClock.elapsedRealtime() - time;
		return time >= 0 && age >= 0 && age < MAX_AGE_MS;
	}
	/**
	 * Runs inline on the main thread, otherwise posts, so list and map changes from cancel
	 * runnables happen on the UI thread.
	 */
	private static void onMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) task.run();
		else AndroidUtilities.runOnUIThread(task);
	}
	/**
	 * Each call first purges every non-current entry, cancelling its reads silently. Returns null
	 * for no user, a non-positive chat id or an unloaded chat.
	 */
	private static Entry entry(int account, long chatId, boolean create) {
		for (Iterator<Entry> iterator = entries.values().iterator(); iterator.hasNext();) {
			Entry item = iterator.next();
			if (!current(item)) { cancelReads(item); iterator.remove(); }
		}
		long userId = UserConfig.getInstance(account).getClientUserId();
		TLRPC.Chat chat = MessagesController.getInstance(account).getChat(chatId);
		if (userId <= 0 || chatId <= 0 || chat == null) return null;
		boolean channel = ChatObject.isChannel(chat);
		String account2 = decodeString("").intern();
		String key = account + account2 + userId + account2 + (channel ? decodeString("").intern() : decodeString("").intern()) + chatId;
		Entry entry = entries.get(key);
		if (entry == null && create) entries.put(key, entry = new Entry(key, account, userId, chatId, channel));
		return entry;
	}
	/**
	 * Walks from least recently used and skips entries with reads in flight.
	 */
	private static void trim() {
		for (Iterator<Entry> iterator = entries.values().iterator(); entries.size() > MAX_ENTRIES && iterator.hasNext();) {
			Entry item = iterator.next();
			if (item.profile == null && item.online == null) iterator.remove();
		}
	}
}
