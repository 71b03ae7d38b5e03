/*
 * Stores, per account, the upload data for a group avatar that is still pending: the uploaded
 * InputFile and the small and big FileLocations. Each object is TL-serialized, Base64-encoded and
 * put into a JSON string in private SharedPreferences, under a key built by avatarKeyFor. save
 * writes an entry, get rebuilds a PendingAvatar from it, and createAvatarView shows the small
 * location as a local round image. Decoding and reading return null on failure instead of
 * throwing.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BackupImageView;

final class GatGroupPendingAvatarStore {
    static final String PREFIX = "";

    private GatGroupPendingAvatarStore() {
    }

    /**
     * Builds the key by hashing the file's id, part count and name (or a fallback name). Masking
     * with 0x7fffffff keeps the number non-negative: a hash of -5 becomes 2147483643. Because the
     * hash is 31-bit, two different files can get the same key.
     */
    static String avatarKeyFor(TLRPC.InputFile file) {
        if (file == null) {
            return "";
        }
        String separator = StringDecoder.decodeString("").intern();
        String rawKey = file.id + separator + file.parts + separator + firstNonEmpty(file.name, StringDecoder.decodeString("").intern());
        return StringDecoder.decodeString("").intern() + (rawKey.hashCode() & 0x7fffffff);
    }

    /**
     * Returns null when no entry is stored or the entry has no small location, so callers must
     * handle null. The image filter string repeats id on both sides of a decoded separator.
     */
    static View createAvatarView(Context context, int currentAccount, String avatarKey, int id, int radius) {
        PendingAvatar avatar = get(context, currentAccount, avatarKey);
        if (avatar == null || avatar.smallLocation == null) {
            return null;
        }
        BackupImageView image = new BackupImageView(context);
        image.getImageReceiver().setCurrentAccount(currentAccount);
        image.setRoundRadius(radius);
        image.setImage(ImageLocation.getForLocal(avatar.smallLocation), id + StringDecoder.decodeString("").intern() + id, (Drawable) null, (Object) null);
        return image;
    }

    /**
     * Returns null for empty or malformed Base64 instead of throwing.
     */
    private static byte[] decode(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static TLRPC.FileLocation deserializeFileLocation(String value) {
        byte[] bytes = decode(value);
        if (bytes == null) {
            return null;
        }
        SerializedData data = new SerializedData(bytes);
        try {
            // The leading int32 is the TL constructor ID, which TLdeserialize uses to pick the
            // subclass. Any failure gives null, and cleanup in finally always releases the buffer.
            return TLRPC.FileLocation.TLdeserialize(data, data.readInt32(false), false);
        } catch (Exception ignored) {
            return null;
        } finally {
            data.cleanup();
        }
    }

    private static TLRPC.InputFile deserializeInputFile(String value) {
        byte[] bytes = decode(value);
        if (bytes == null) {
            return null;
        }
        SerializedData data = new SerializedData(bytes);
        try {
            return TLRPC.InputFile.TLdeserialize(data, data.readInt32(false), false);
        } catch (Exception ignored) {
            return null;
        } finally {
            data.cleanup();
        }
    }

    private static String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Returns null unless the key passes isPendingAvatarKey, JSON is stored under it, and the
     * inputFile or the small location decodes. bigLocation may be null in a returned avatar.
     */
    static PendingAvatar get(Context context, int currentAccount, String avatarKey) {
        if (context == null || !isPendingAvatarKey(avatarKey)) {
            return null;
        }
        String json = preferences(context, currentAccount).getString(avatarKey, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            PendingAvatar avatar = new PendingAvatar();
            avatar.inputFile = deserializeInputFile(object.optString(StringDecoder.decodeString("").intern(), ""));
            avatar.smallLocation = deserializeFileLocation(object.optString(StringDecoder.decodeString("").intern(), ""));
            avatar.bigLocation = deserializeFileLocation(object.optString(StringDecoder.decodeString("").intern(), ""));
            return avatar.inputFile == null && avatar.smallLocation == null ? null : avatar;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean isPendingAvatarKey(String avatarKey) {
        return !TextUtils.isEmpty(avatarKey) && avatarKey.startsWith(StringDecoder.decodeString("").intern());
    }

    private static SharedPreferences preferences(Context context, int currentAccount) {
        // Each account number gets its own preferences file, so the same key under two accounts
        // gives two separate entries.
        return context.getSharedPreferences(StringDecoder.decodeString("").intern() + currentAccount, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when context, key or inputFile is missing. A null small or big location is
     * stored as an empty string, which get reads back as null. A save timestamp is stored too.
     * apply writes asynchronously.
     */
    static void save(Context context, int currentAccount, String avatarKey, TLRPC.InputFile inputFile, TLRPC.FileLocation smallLocation, TLRPC.FileLocation bigLocation) {
        if (context == null || TextUtils.isEmpty(avatarKey) || inputFile == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put(StringDecoder.decodeString("").intern(), serialize(inputFile));
            object.put(StringDecoder.decodeString("").intern(), serialize(smallLocation));
            object.put(StringDecoder.decodeString("").intern(), serialize(bigLocation));
            object.put(StringDecoder.decodeString("").intern(), System.currentTimeMillis());
            preferences(context, currentAccount).edit().putString(avatarKey, object.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty string for null input or a serialization error, and decode maps that back
     * to null.
     */
    private static String serialize(TLObject object) {
        if (object == null) {
            return "";
        }
        SerializedData data = new SerializedData();
        try {
            object.serializeToStream(data);
            return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "";
        } finally {
            data.cleanup();
        }
    }

    /**
     * Any of the three fields may be null, but get never returns an instance where both inputFile
     * and smallLocation are null.
     */
    static class PendingAvatar {
        TLRPC.FileLocation bigLocation;
        TLRPC.InputFile inputFile;
        TLRPC.FileLocation smallLocation;
    }
}
