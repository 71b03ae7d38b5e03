// Stand-in for the backend's account area: the profile name (account.updateProfile), files sent in parts
// (upload.saveFilePart) that become the profile photo (photos.uploadProfilePhoto), and each account's sign-in sessions
// (account.getAuthorizations / resetAuthorization): the newest sign-in is the device that asks, older ones are others.
package org.telegram.tgnet;

import android.graphics.BitmapFactory;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_account;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;

public class ServerAccount implements StandInServer.Handler {
    private final HashMap<String, HashMap<Integer, byte[]>> fileParts = new HashMap<>();
    private long lastPhotoId;

    @Override
    public Object[] handle(StandInServer server, long userId, TLObject request) {
        StandInServer.Account account = null;
        for (StandInServer.Account each : server.accounts()) {
            if (each.user.id == userId) {
                account = each;
            }
        }
        if (request instanceof TL_account.updateProfile) {
            return updateProfile(account, (TL_account.updateProfile) request);
        } else if (request instanceof TLRPC.TL_upload_saveFilePart) {
            TLRPC.TL_upload_saveFilePart req = (TLRPC.TL_upload_saveFilePart) request;
            if (req.file_part < 0 || req.bytes == null) {
                return StandInServer.error(400, "FILE_PART_INVALID");
            }
            fileParts.computeIfAbsent(userId + ":" + req.file_id, key -> new HashMap<>()).put(req.file_part, req.bytes);
            return StandInServer.reply(new TLRPC.TL_boolTrue());
        } else if (request instanceof TLRPC.TL_photos_uploadProfilePhoto) {
            return uploadProfilePhoto(server, account, (TLRPC.TL_photos_uploadProfilePhoto) request);
        } else if (request instanceof TL_account.getAuthorizations) {
            TL_account.authorizations result = new TL_account.authorizations();
            for (int i = 0; i < account.sessions.size(); i++) {
                TLRPC.TL_authorization session = account.sessions.get(i);
                // The newest session is marked current here; the real server marks the session of
                // the auth key that sent the request.
                session.current = i == account.sessions.size() - 1;
                session.flags = session.current ? 1 : 0;
                result.authorizations.add(session);
            }
            return StandInServer.reply(result);
        } else if (request instanceof TL_account.resetAuthorization) {
            long hash = ((TL_account.resetAuthorization) request).hash;
            for (int i = 0; i < account.sessions.size() - 1; i++) {
                if (account.sessions.get(i).hash == hash) {
                    account.sessions.remove(i);
                    return StandInServer.reply(new TLRPC.TL_boolTrue());
                }
            }
            return StandInServer.error(400, "HASH_INVALID");
        }
        return null;
    }

    private static Object[] updateProfile(StandInServer.Account account, TL_account.updateProfile req) {
        String firstName = (req.flags & 1) != 0 ? req.first_name : account.user.first_name;
        if (firstName == null || firstName.trim().isEmpty()) {
            return StandInServer.error(400, "FIRSTNAME_INVALID");
        }
        account.user.first_name = firstName.trim();
        if ((req.flags & 2) != 0) {
            account.user.last_name = req.last_name == null ? "" : req.last_name.trim();
        }
        return StandInServer.reply(copy(account.user));
    }

    /** Joins the file's parts, checks them against its part count and checksum, and makes the photo the avatar. */
    private Object[] uploadProfilePhoto(StandInServer server, StandInServer.Account account, TLRPC.TL_photos_uploadProfilePhoto req) {
        TLRPC.InputFile file = req.file;
        HashMap<Integer, byte[]> parts = file == null ? null : fileParts.remove(account.user.id + ":" + file.id);
        if (parts == null || parts.size() != file.parts) {
            return StandInServer.error(400, "FILE_PARTS_INVALID");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < file.parts; i++) {
            if (!parts.containsKey(i)) {
                return StandInServer.error(400, "FILE_PARTS_INVALID");
            }
            data.write(parts.get(i), 0, parts.get(i).length);
        }
        byte[] bytes = data.toByteArray();
        try {
            String md5 = Utilities.bytesToHex(MessageDigest.getInstance("MD5").digest(bytes));
            if (file.md5_checksum != null && !file.md5_checksum.equalsIgnoreCase(md5)) {
                return StandInServer.error(400, "MD5_CHECKSUM_INVALID");
            }
        } catch (Exception e) {
            return StandInServer.error(500, "INTERNAL");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return StandInServer.error(400, "IMAGE_PROCESS_FAILED");
        }
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = ++lastPhotoId;
        photo.date = server.now();
        photo.sizes.add(size(photo.id, 1, "s", 160, bounds, bytes.length));
        photo.sizes.add(size(photo.id, 2, "x", 800, bounds, bytes.length));
        TLRPC.TL_userProfilePhoto avatar = new TLRPC.TL_userProfilePhoto();
        avatar.photo_id = photo.id;
        // Fixed at data center 1, where the real server gives the data center that stores the
        // photo.
        avatar.dc_id = 1;
        avatar.photo_small = photo.sizes.get(0).location;
        avatar.photo_big = photo.sizes.get(1).location;
        account.user.photo = avatar;
        TLRPC.TL_photos_photo result = new TLRPC.TL_photos_photo();
        result.photo = photo;
        result.users.add(copy(account.user));
        return StandInServer.reply(result);
    }

    private static TLRPC.PhotoSize size(long photoId, int localId, String type, int side, BitmapFactory.Options bounds, int bytes) {
        float scale = Math.min(1f, side / (float) Math.max(bounds.outWidth, bounds.outHeight));
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = type;
        size.w = Math.max(1, Math.round(bounds.outWidth * scale));
        size.h = Math.max(1, Math.round(bounds.outHeight * scale));
        // Each size gets the whole upload's byte count here; the real server reports each size's
        // own bytes.
        size.size = bytes;
        size.location = new TLRPC.TL_fileLocationToBeDeprecated();
        size.location.dc_id = 1;
        size.location.volume_id = photoId;
        size.location.local_id = localId;
        return size;
    }

    private static TLRPC.User copy(TLRPC.User account) {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = account.id;
        user.access_hash = account.access_hash;
        user.first_name = account.first_name;
        user.last_name = account.last_name;
        user.username = account.username;
        user.phone = account.phone;
        user.photo = account.photo;
        user.self = true;
        return user;
    }

    /** A sign-in of the account: a new session, the newest being the device that signed in last. */
    static void signedIn(StandInServer.Account account) {
        TLRPC.TL_authorization session = new TLRPC.TL_authorization();
        session.hash = Utilities.random.nextLong() & Long.MAX_VALUE | 1;
        session.date_active = (int) (System.currentTimeMillis() / 1000);
        account.sessions.add(session);
    }
}
