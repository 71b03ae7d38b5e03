// Stand-in for the framework's file loader: attached files under the app's files dir, photo sizes, uploads sent in parts.
package org.telegram.messenger;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;

public class FileLoader {
    public static final int MEDIA_DIR_CACHE = 4;
    private static final int PART_SIZE = 512 * 1024;

    private static final FileLoader[] instances = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final HashSet<String> uploading = new HashSet<>();

    public static synchronized FileLoader getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new FileLoader(account);
        }
        return instances[account];
    }

    private FileLoader(int account) {
        currentAccount = account;
    }

    /**
     * Every type maps to the one cache folder here, while the real loader keeps a separate media
     * directory for each type.
     */
    public static File getDirectory(int type) {
        return ApplicationLoader.getFilesDirFixed("cache");
    }

    private static String extension(TLRPC.Document document) {
        String name = getDocumentFileName(document);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return name.substring(dot);
        }
        String ext = document.mime_type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(document.mime_type);
        return ext == null ? "" : "." + ext;
    }

    private static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.PhotoSize) {
            attach = ((TLRPC.PhotoSize) attach).location;
        }
        if (attach instanceof TLRPC.FileLocation) {
            TLRPC.FileLocation location = (TLRPC.FileLocation) attach;
            return location.volume_id + "_" + location.local_id + ".jpg";
        }
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            return document.dc_id + "_" + document.id + extension(document);
        }
        return null;
    }

    /** The file that holds a photo size, a file location or a document. */
    public File getPathToAttach(TLObject attach, boolean saveToCache) {
        // saveToCache is ignored here, so every attach lands in the cache folder; the real loader
        // puts media that isn't forced to cache into directories by type.
        String name = getAttachFileName(attach);
        return name == null ? null : new File(getDirectory(MEDIA_DIR_CACHE), name);
    }

    /** The file of a message's media: the file it was sent from, else the document or the largest photo size. */
    public File getPathToMessage(TLRPC.Message message) {
        if (message == null) {
            return null;
        }
        if (!TextUtils.isEmpty(message.attachPath) && new File(message.attachPath).exists()) {
            return new File(message.attachPath);
        }
        TLRPC.MessageMedia media = message.media;
        if (media instanceof TLRPC.TL_messageMediaDocument && media.document != null) {
            return getPathToAttach(media.document, true);
        }
        if (media instanceof TLRPC.TL_messageMediaPhoto && media.photo != null) {
            return getPathToAttach(getClosestPhotoSizeWithSize(media.photo.sizes, Integer.MAX_VALUE), true);
        }
        return null;
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        if (document == null) {
            return "";
        }
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeFilename) {
                String name = ((TLRPC.TL_documentAttributeFilename) attribute).file_name;
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return "";
    }

    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        return getClosestPhotoSizeWithSize(sizes, side, false, null, false);
    }

    /**
     * The size whose longer (or, by min side, shorter) edge is nearest above the side, else the largest below it;
     * sizes without a stored location (inline thumbs) are skipped when asked.
     */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side, boolean byMinSide,
                                                              TLRPC.PhotoSize toIgnore, boolean ignoreStripped) {
        if (sizes == null) {
            return null;
        }
        TLRPC.PhotoSize closest = null;
        int closestSide = 0;
        for (TLRPC.PhotoSize size : sizes) {
            // Unlike the real loader, empty and path sizes are not skipped here, and stripped
            // sizes are told apart by a null location rather than by their type.
            if (size == null || size == toIgnore || ignoreStripped && size.location == null) {
                continue;
            }
            int edge = byMinSide ? Math.min(size.w, size.h) : Math.max(size.w, size.h);
            boolean better;
            if (closest == null) {
                better = true;
            } else if (closestSide < side) {
                better = edge > closestSide;
            } else {
                better = edge >= side && edge < closestSide;
            }
            if (better) {
                closest = size;
                closestSide = edge;
            }
        }
        return closest;
    }

    /**
     * Sends the file to the server in parts, then tells observers fileUploaded (path, the input file that names it)
     * or fileUploadFailed (path, encrypted).
     */
    public void uploadFile(String path, boolean encrypted, boolean small, int type) {
        // Here small, type and encrypted change nothing: the whole file is read first and sent in
        // plain parts through saveFilePart alone, whereas the real loader encrypts on request and
        // sends large files as big parts.
        synchronized (uploading) {
            if (!uploading.add(path)) {
                return;
            }
        }
        Utilities.globalQueue.postRunnable(() -> {
            File file = new File(path);
            long id = Utilities.random.nextLong();
            int parts = (int) ((file.length() + PART_SIZE - 1) / PART_SIZE);
            ArrayList<byte[]> chunks = new ArrayList<>();
            String md5 = null;
            try (InputStream in = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                for (int part = 0; part < parts; part++) {
                    byte[] chunk = new byte[(int) Math.min(PART_SIZE, file.length() - (long) part * PART_SIZE)];
                    int read = 0;
                    while (read < chunk.length) {
                        int n = in.read(chunk, read, chunk.length - read);
                        if (n < 0) {
                            throw new IOException("file shrank while read");
                        }
                        read += n;
                    }
                    digest.update(chunk);
                    chunks.add(chunk);
                }
                md5 = Utilities.bytesToHex(digest.digest()).toLowerCase();
            } catch (Exception e) {
                FileLog.e(e);
            }
            String checksum = md5;
            AndroidUtilities.runOnUIThread(() -> {
                if (checksum == null || parts == 0) {
                    finishUpload(path, encrypted, null);
                    return;
                }
                TLRPC.TL_inputFile inputFile = new TLRPC.TL_inputFile();
                inputFile.id = id;
                inputFile.parts = parts;
                inputFile.name = file.getName();
                inputFile.md5_checksum = checksum;
                sendPart(path, encrypted, inputFile, chunks, 0);
            });
        });
    }

    private void sendPart(String path, boolean encrypted, TLRPC.TL_inputFile inputFile, ArrayList<byte[]> chunks, int part) {
        synchronized (uploading) {
            if (!uploading.contains(path)) {
                return;
            }
        }
        if (part == chunks.size()) {
            finishUpload(path, encrypted, inputFile);
            return;
        }
        TLRPC.TL_upload_saveFilePart req = new TLRPC.TL_upload_saveFilePart();
        req.file_id = inputFile.id;
        req.file_part = part;
        req.bytes = chunks.get(part);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.TL_boolTrue) {
                sendPart(path, encrypted, inputFile, chunks, part + 1);
            } else {
                finishUpload(path, encrypted, null);
            }
        });
    }

    private void finishUpload(String path, boolean encrypted, TLRPC.InputFile inputFile) {
        synchronized (uploading) {
            if (!uploading.remove(path)) {
                return;
            }
        }
        if (inputFile != null) {
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileUploaded, path, inputFile);
        } else {
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileUploadFailed, path, encrypted);
        }
    }

    public void cancelFileUpload(String path, boolean encrypted) {
        synchronized (uploading) {
            uploading.remove(path);
        }
    }
}
