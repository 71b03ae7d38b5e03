package org.telegram.ui;

import android.util.Base64;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Signed, digest-addressed package cache.  Trust order is
 * manifest signature -> archive digest -> ZIP central directory/content -> file digest ->
 * atomic current pointer.
 */
final class GatPlatformResourceBundle {
    private static final long MAX_MANIFEST = 2L * 1024L * 1024L;
    private static final long MAX_ARCHIVE = 128L * 1024L * 1024L;
    private static final long MAX_FILE = 16L * 1024L * 1024L;
    private static final long MAX_TOTAL = 256L * 1024L * 1024L;
    private static final Object ACTIVATION_LOCK = new Object();
    private static final String PUBLIC_KEY = "";

    private final File root;
    private final PublicKey publicKey;

    GatPlatformResourceBundle(File cacheRoot) throws Exception {
        this(new File(cacheRoot, StringDecoder._se_v1("").intern()),
            KeyFactory.getInstance(StringDecoder._se_v1("").intern()).generatePublic(new X509EncodedKeySpec(
                Base64.decode(StringDecoder._se_v1("").intern(), Base64.DEFAULT))));
    }

    GatPlatformResourceBundle(File cacheRoot, PublicKey key) {
        root = cacheRoot;
        publicKey = key;
    }

    /** Cooperative cancellation/deadline shared by a synchronous prepare operation. */
    static final class Cancellation {
        private final long deadline = System.nanoTime() + 15L * 60L * 1_000_000_000L;
        private volatile boolean cancelled;
        private volatile HttpsURLConnection connection;

        void cancel() {
            cancelled = true;
            HttpsURLConnection connection = this.connection;
            if (connection != null) connection.disconnect();
        }

        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException(StringDecoder._se_v1("").intern());
            }
            if (System.nanoTime() > deadline) throw new IOException(StringDecoder._se_v1("").intern());
        }
    }

    interface Progress {
        void changed(String phase, long processed, long total);
    }

    static final class Resource {
        final String blob, mime;
        final long bytes;
        Resource(String blob, long bytes, String mime) {
            this.blob = blob;
            this.bytes = bytes;
            this.mime = mime;
        }
        /** Returns a fixed content encoding for matching MIME types, otherwise null. */
        String encoding() {
            if (mime.startsWith(StringDecoder._se_v1("").intern()) || mime.contains(StringDecoder._se_v1("").intern())
                || mime.equals(StringDecoder._se_v1("").intern()) || mime.equals(StringDecoder._se_v1("").intern())) {
                return StringDecoder._se_v1("").intern();
            }
            return null;
        }
    }

    static final class Manifest {
        final byte[] envelope;
        final String id, version;
        final long sequence;
        final String archivePath, archiveHash;
        final long archiveBytes;
        final Map<String, Resource> files = new HashMap<>();
        final Map<String, Long> blobs = new HashMap<>();

        Manifest(byte[] data, PublicKey key) throws Exception {
            if (data.length == 0 || data.length > MAX_MANIFEST) throw new IOException("");
            envelope = data;
            JSONObject envelope = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (!StringDecoder._se_v1("").intern().equals(envelope.getString(""))) throw new IOException("");
            byte[] canonical = Base64.decode(envelope.getString(""), Base64.DEFAULT);
            Signature v = Signature.getInstance(StringDecoder._se_v1("").intern());
            v.initVerify(key);
            v.update(canonical);
            if (!v.verify(Base64.decode(envelope.getString(""), Base64.DEFAULT))) {
                throw new IOException("");
            }
            id = hash(canonical);

            JSONObject m = new JSONObject(new String(canonical, StandardCharsets.UTF_8));
            if (strictLong(m, StringDecoder._se_v1("").intern(), 1, 1) != 1
                || !StringDecoder._se_v1("").intern().equals(m.getString(""))
                || !StringDecoder._se_v1("").intern().equals(m.getString(""))) {
                throw new IOException("");
            }
            version = m.getString("");
            sequence = strictLong(m, StringDecoder._se_v1("").intern(), 1L, Long.MAX_VALUE);
            if (!version.matches(StringDecoder._se_v1("").intern())) throw new IOException("");
            JSONObject archive = m.getJSONObject("");
            archivePath = archive.getString(StringDecoder._se_v1("").intern());
            if (!archivePath.matches(StringDecoder._se_v1("").intern())) throw new IOException("");
            archiveBytes = strictLong(archive, StringDecoder._se_v1("").intern(), 1, MAX_ARCHIVE);
            archiveHash = digestString(archive.getString(StringDecoder._se_v1("").intern()));

            JSONObject fileObject = m.getJSONObject("");
            if (fileObject.length() == 0 || fileObject.length() > 4096) throw new IOException("");
            Iterator<String> names = fileObject.keys();
            long total = 0;
            while (names.hasNext()) {
                String path = names.next();
                if (!safeStaticPath(path)) throw new IOException("");
                JSONObject f = fileObject.getJSONObject(path);
                String blob = digestString(f.getString(StringDecoder._se_v1("").intern()));
                long size = strictLong(f, StringDecoder._se_v1("").intern(), 0, MAX_FILE);
                String mime = f.getString(StringDecoder._se_v1("").intern());
                if (!mime.matches(StringDecoder._se_v1("").intern()) || mime.length() > 96) {
                    throw new IOException("");
                }
                Long old = blobs.put(blob, size);
                if (old != null && old != size) throw new IOException("");
                if (old == null) total += size;
                if (total > MAX_TOTAL) throw new IOException("");
                files.put(path, new Resource(blob, size, mime));
            }
            Resource index = files.get(StringDecoder._se_v1("").intern());
            Resource root = files.get(StringDecoder._se_v1("").intern());
            if (index == null || root == null || !index.blob.equals(root.blob)
                || !StringDecoder._se_v1("").intern().equals(index.mime)
                || !StringDecoder._se_v1("").intern().equals(root.mime)) {
                throw new IOException("");
            }
        }
    }

    /**
     * A verified immutable publication.  Route resolution is an exact lookup of the signed path.
     */
    static final class Snapshot {
        final String origin;
        final String id;
        final String version;
        final long sequence;
        final Map<String, Resource> files;
        final File directory;
        private final Set<String> unverifiedBlobs = new HashSet<>();

        Snapshot(String origin, Manifest m, File directory) {
            this(origin, m, directory, true);
        }

        Snapshot(String origin, Manifest m, File directory, boolean verified) {
            this.origin = origin;
            this.id = m.id;
            this.version = m.version;
            this.sequence = m.sequence;
            this.directory = directory;
            files = Collections.unmodifiableMap(m.files);
            if (!verified) unverifiedBlobs.addAll(m.blobs.keySet());
        }

        Resource find(String method, String url) {
            if (!StringDecoder._se_v1("").intern().equals(method)) return null;
            try {
                URI uri = new URI(url);
                if (!origin.equals(origin(url))) return null;
                String path = uri.getPath();
                if (path == null || path.isEmpty()) path = StringDecoder._se_v1("").intern();
                if (!safeStaticPath(path)) return null;
                return files.get(path);
            } catch (Exception ignored) {
                return null;
            }
        }

        InputStream open(Resource resource) throws IOException {
            File source = new File(directory, StringDecoder._se_v1("").intern() + resource.blob);
            if (!source.isFile() || source.length() != resource.bytes) {
                throw new IOException(StringDecoder._se_v1("").intern());
            }
            synchronized (unverifiedBlobs) {
                if (unverifiedBlobs.contains(resource.blob)) {
                    try {
                        if (!hash(source, null).equals(resource.blob)) throw new IOException(StringDecoder._se_v1("").intern());
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(StringDecoder._se_v1("").intern(), e);
                    }
                    unverifiedBlobs.remove(resource.blob);
                }
            }
            return new FileInputStream(source);
        }
    }

    /** Revalidate and return only the currently selected bundle; never starts a download. */
    Snapshot cached(String selectedUrl, String manifestUrl, Cancellation cancellation) throws Exception {
        String selectedOrigin = origin(selectedUrl);
        File originRoot = new File(root, hash(origin(manifestUrl).getBytes(StandardCharsets.UTF_8)));
        synchronized (ACTIVATION_LOCK) {
            cancellation.check();
            File current = new File(originRoot, StringDecoder._se_v1("").intern());
            if (!current.isFile()) return null;
            Manifest manifest = new Manifest(readFile(current, MAX_MANIFEST), publicKey);
            File directory = new File(originRoot, manifest.id);
            if (!verifyInstalled(directory, manifest, cancellation, false)) return null;
            return new Snapshot(selectedOrigin, manifest, directory, false);
        }
    }

    /** May touch the network. */
    Snapshot prepare(String selectedUrl, Cancellation cancellation, Progress progress) throws Exception {
        return prepare(selectedUrl, selectedUrl, cancellation, progress);
    }

    Snapshot prepare(String selectedUrl, String manifestUrl, Cancellation cancellation,
                     Progress progress) throws Exception {
        String bundleOrigin = origin(manifestUrl);
        String artifactOrigin = origin(selectedUrl);
        cancellation.check();
        progress.changed(StringDecoder._se_v1("").intern(), 0, 0);
        ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
        download(artifactOrigin + StringDecoder._se_v1("").intern(), manifestBytes, MAX_MANIFEST, -1,
            cancellation, null);
        Manifest manifest = new Manifest(manifestBytes.toByteArray(), publicKey);

        File originRoot = new File(root, hash(bundleOrigin.getBytes(StandardCharsets.UTF_8)));
        if (!originRoot.isDirectory() && !originRoot.mkdirs()) throw new IOException(StringDecoder._se_v1("").intern());
        checkSequence(originRoot, manifest);
        File directory = new File(originRoot, manifest.id);
        if (verifyInstalled(directory, manifest, cancellation)) {
            activate(originRoot, manifest, cancellation);
            return new Snapshot(artifactOrigin, manifest, directory);
        }

        String work = UUID.randomUUID().toString();
        File archive = new File(originRoot, work + StringDecoder._se_v1("").intern());
        File stage = new File(originRoot, work + StringDecoder._se_v1("").intern());
        try {
            progress.changed(StringDecoder._se_v1("").intern(), 0, manifest.archiveBytes);
            try (FileOutputStream out = new FileOutputStream(archive)) {
                download(artifactOrigin + manifest.archivePath, out, manifest.archiveBytes,
                    manifest.archiveBytes, cancellation, progress);
                out.getFD().sync();
            }
            cancellation.check();
            progress.changed(StringDecoder._se_v1("").intern(), 0, 0);
            if (!hash(archive, cancellation).equals(manifest.archiveHash)) {
                throw new IOException(StringDecoder._se_v1("").intern());
            }
            extract(archive, stage, manifest, cancellation);
            writeSynced(new File(stage, StringDecoder._se_v1("").intern()), manifest.envelope);
            cancellation.check();

            synchronized (ACTIVATION_LOCK) {
                checkSequence(originRoot, manifest);
                if (!directory.exists() || !verifyInstalled(directory, manifest, cancellation)) {
                    File discarded = new File(originRoot, work + StringDecoder._se_v1("").intern());
                    if (directory.exists()) {
                        if (!directory.renameTo(discarded)) throw new IOException(StringDecoder._se_v1("").intern());
                        if (!stage.renameTo(directory)) {
                            discarded.renameTo(directory);
                            throw new IOException(StringDecoder._se_v1("").intern());
                        }
                        deleteTree(discarded);
                    } else if (!stage.renameTo(directory)) {
                        throw new IOException(StringDecoder._se_v1("").intern());
                    }
                }
                activate(originRoot, manifest, cancellation);
            }
            return new Snapshot(artifactOrigin, manifest, directory);
        } finally {
            archive.delete();
            deleteTree(stage);
        }
    }

    /** Atomic same-directory current -> manifest transition under a process-wide lock. */
    private void activate(File originRoot, Manifest manifest, Cancellation cancellation) throws Exception {
        synchronized (ACTIVATION_LOCK) {
            cancellation.check();
            checkSequence(originRoot, manifest);
            File temporary = new File(originRoot, UUID.randomUUID() + StringDecoder._se_v1("").intern());
            try {
                writeSynced(temporary, manifest.envelope);
                cancellation.check();
                if (!temporary.renameTo(new File(originRoot, StringDecoder._se_v1("").intern()))) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
            } finally {
                temporary.delete();
            }
        }
    }

    private void checkSequence(File originRoot, Manifest incoming) throws Exception {
        File current = new File(originRoot, StringDecoder._se_v1("").intern());
        if (!current.isFile()) return;
        Manifest installed = new Manifest(readFile(current, MAX_MANIFEST), publicKey);
        if (incoming.sequence < installed.sequence
            || (incoming.sequence == installed.sequence && !incoming.id.equals(installed.id))) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    private static String digestString(String value) throws IOException {
        if (!value.matches(StringDecoder._se_v1("").intern())) throw new IOException(StringDecoder._se_v1("").intern());
        return value;
    }

    private static void download(String url, OutputStream output, long maximum,
                                 long expected, Cancellation cancellation, Progress progress) throws Exception {
        String prefix = StringDecoder._se_v1("").intern();
        cancellation.check();
        HttpsURLConnection connection = (HttpsURLConnection) new URI(url).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        connection.setRequestProperty(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        cancellation.connection = connection;
        try {
            cancellation.check();
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException(prefix + code);
            long contentLength = connection.getContentLength();
            if (contentLength > maximum || (expected >= 0 && contentLength >= 0
                && contentLength != expected)) {
                throw new IOException(StringDecoder._se_v1("").intern());
            }

            byte[] buffer = new byte[32 * 1024];
            long copied = 0;
            long lastProgress = 0;
            try (InputStream input = connection.getInputStream()) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    cancellation.check();
                    copied += read;
                    if (copied > maximum) throw new IOException(StringDecoder._se_v1("").intern());
                    output.write(buffer, 0, read);
                    long now = System.nanoTime();
                    if (progress != null
                        && (now - lastProgress > 100_000_000L || copied == expected)) {
                        progress.changed(StringDecoder._se_v1("").intern(), copied, expected);
                        lastProgress = now;
                    }
                }
            }
            if (expected >= 0 && copied != expected) throw new IOException(StringDecoder._se_v1("").intern());
            cancellation.check();
        } finally {
            cancellation.connection = null;
            connection.disconnect();
        }
    }

    /** Extract exactly the manifest's entry set; no aliases, extra files, or decompression beyond length. */
    static void extract(File archive, File directory, Manifest m, Cancellation cancellation) throws Exception {
        verifyZipDirectory(archive, m);
        if (!directory.mkdir() || !new File(directory, StringDecoder._se_v1("").intern()).mkdir()) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }
        Set<String> seen = new HashSet<>();
        byte[] buffer = new byte[32 * 1024];
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                cancellation.check();
                String name = entry.getName();
                if (!name.matches(StringDecoder._se_v1("").intern()) || entry.isDirectory() || !seen.add(name)) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                String digest = name.substring(6);
                Long expected = m.blobs.get(digest);
                if (expected == null) throw new IOException(StringDecoder._se_v1("").intern());
                long copied = 0;
                MessageDigest sha = MessageDigest.getInstance(StringDecoder._se_v1("").intern());
                try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        cancellation.check();
                        copied += read;
                        if (copied > expected) throw new IOException(StringDecoder._se_v1("").intern());
                        sha.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                if (copied != expected || !hex(sha.digest()).equals(digest)) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                input.closeEntry();
            }
        }
        if (seen.size() != m.blobs.size()) throw new IOException(StringDecoder._se_v1("").intern());
    }

    /** Parse the ZIP central directory before allocating from any advertised entry size. */
    private static void verifyZipDirectory(File archive, Manifest m) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive, StringDecoder._se_v1("").intern())) {
            long length = file.length();
            if (length < 22 || length > MAX_ARCHIVE) throw new IOException(StringDecoder._se_v1("").intern());
            long eocdOffset = length - 22;
            file.seek(eocdOffset);
            byte[] eocd = new byte[22];
            file.readFully(eocd);
            if (readU32(eocd, 0) != 0x06054b50L || readU16(eocd, 4) != 0
                || readU16(eocd, 6) != 0 || readU16(eocd, 20) != 0
                || readU16(eocd, 8) != readU16(eocd, 10)
                || readU16(eocd, 10) != m.blobs.size()) {
                throw new IOException(StringDecoder._se_v1("").intern());
            }
            long centralOffset = readU32(eocd, 16);
            long centralSize = readU32(eocd, 12);
            long centralEnd = centralOffset + centralSize;
            if (centralEnd != eocdOffset) throw new IOException(StringDecoder._se_v1("").intern());
            file.seek(centralOffset);
            Set<String> names = new HashSet<>();
            Set<Long> locals = new HashSet<>();
            for (int i = 0; i < m.blobs.size(); i++) {
                byte[] header = new byte[46];
                file.readFully(header);
                int flags = readU16(header, 8);
                int method = readU16(header, 10);
                long external = readU32(header, 38);
                int mode = (int)(external >>> 16) & 0xffff;
                int type = mode & 0xf000;
                int nameLength = readU16(header, 28);
                int extraLength = readU16(header, 30);
                int commentLength = readU16(header, 32);
                long localOffset = readU32(header, 42);
                if (readU32(header, 0) != 0x02014b50L || (flags & ~0x808) != 0
                    || (method != 0 && method != 8) || (type != 0 && type != 0x8000)
                    || readU16(header, 34) != 0 || localOffset >= centralOffset
                    || !locals.add(localOffset)
                    || nameLength != 70 || extraLength > 4096 || commentLength != 0) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                byte[] rawName = new byte[nameLength];
                file.readFully(rawName);
                String name = new String(rawName, StandardCharsets.UTF_8);
                if (!name.matches(StringDecoder._se_v1("").intern()) || !names.add(name)) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                Long expected = m.blobs.get(name.substring(6));
                if (expected == null || readU32(header, 24) != expected
                    || readU32(header, 20) > MAX_ARCHIVE) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                file.seek(file.getFilePointer() + extraLength);
                if (file.getFilePointer() > centralEnd) throw new IOException(StringDecoder._se_v1("").intern());
            }
            if (file.getFilePointer() != centralEnd) throw new IOException(StringDecoder._se_v1("").intern());
        }
    }

    private boolean verifyInstalled(File directory, Manifest manifest, Cancellation cancellation) throws Exception {
        return verifyInstalled(directory, manifest, cancellation, true);
    }

    private boolean verifyInstalled(File directory, Manifest manifest, Cancellation cancellation,
                                    boolean verifyDigests) throws Exception {
        if (!directory.isDirectory()) return false;
        File metadata = new File(directory, StringDecoder._se_v1("").intern());
        if (!metadata.isFile()) return false;
        Manifest installed;
        try {
            installed = new Manifest(readFile(metadata, MAX_MANIFEST), publicKey);
        } catch (Exception ignored) {
            return false;
        }
        if (!installed.id.equals(manifest.id)) return false;
        File files = new File(directory, StringDecoder._se_v1("").intern());
        File[] children = files.listFiles();
        if (children == null || children.length != manifest.blobs.size()) return false;
        for (Map.Entry<String, Long> expected : manifest.blobs.entrySet()) {
            cancellation.check();
            File child = new File(directory, StringDecoder._se_v1("").intern() + expected.getKey());
            if (!child.isFile() || child.length() != expected.getValue()
                || (verifyDigests && !hash(child, cancellation).equals(expected.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String hash(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance(StringDecoder._se_v1("").intern()).digest(data));
    }

    private static String hash(File file, Cancellation cancellation) throws Exception {
        MessageDigest sha = MessageDigest.getInstance(StringDecoder._se_v1("").intern());
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (cancellation != null) cancellation.check();
                sha.update(buffer, 0, read);
            }
        }
        return hex(sha.digest());
    }

    private static String hex(byte[] value) {
        char[] hex = StringDecoder._se_v1("").intern().toCharArray();
        char[] output = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int b = value[i] & 0xff;
            output[i * 2] = hex[b >>> 4];
            output[i * 2 + 1] = hex[b & 15];
        }
        return new String(output);
    }

    /** True only when the value equals its own canonical manifest URL and has no query or fragment. */
    static boolean isManifestLocation(String value) {
        try {
            URI uri = new URI(value);
            return value.equals(manifestUrl(value)) && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String manifestUrl(String selectedUrl) throws Exception {
        return origin(selectedUrl) + StringDecoder._se_v1("").intern();
    }

    static String origin(String value) throws Exception {
        URI uri = new URI(value);
        if (!StringDecoder._se_v1("").intern().equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
            || uri.getRawUserInfo() != null
            || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }
        return StringDecoder._se_v1("").intern() + uri.getHost().toLowerCase(Locale.US);
    }

    private static byte[] readFile(File file, long maximum) throws IOException {
        if (file.length() > maximum) throw new IOException(StringDecoder._se_v1("").intern());
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if ((long) output.size() + read > maximum) throw new IOException(StringDecoder._se_v1("").intern());
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** Rejects backslashes, NULs, query and fragment markers, percent escapes, control characters and overlong paths. */
    private static boolean safeStaticPath(String path) {
        if (path == null || !path.startsWith(StringDecoder._se_v1("").intern()) || path.startsWith(StringDecoder._se_v1("").intern())) return false;
        if (path.indexOf('\\') >= 0 || path.indexOf('\u0000') >= 0
            || path.indexOf('?') >= 0 || path.indexOf('#') >= 0
            || path.indexOf('%') >= 0 || path.contains(StringDecoder._se_v1("").intern()) || path.length() > 1024) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char value = path.charAt(i);
            if (value < 0x20 || value == 0x7f) return false;
        }
        for (String segment : path.split(StringDecoder._se_v1("").intern())) {
            if (segment.equals(StringDecoder._se_v1("").intern()) || segment.equals(StringDecoder._se_v1("").intern())) return false;
        }
        String lower = path.toLowerCase(Locale.US);
        return !lower.equals(StringDecoder._se_v1("").intern())
            && !lower.startsWith(StringDecoder._se_v1("").intern())
            && !lower.equals(StringDecoder._se_v1("").intern())
            && !lower.startsWith(StringDecoder._se_v1("").intern())
            && !lower.startsWith(StringDecoder._se_v1("").intern())
            && !lower.startsWith(StringDecoder._se_v1("").intern())
            && !lower.startsWith(StringDecoder._se_v1("").intern());
    }

    /** Validates the actual URL against the manifest origin and rebuilds its path and query on the selected origin. */
    static String selectedSsoUrl(String actual, String manifestOrigin,
                                 String selectedUrl) throws Exception {
        URI uri = new URI(actual);
        if (!origin(actual).equals(manifestOrigin) || !origin(selectedUrl).equals(selectedUrl)
            || (!StringDecoder._se_v1("").intern().equals(uri.getRawPath()) && !StringDecoder._se_v1("").intern().equals(uri.getRawPath()))
            || uri.getRawFragment() != null
            || uri.getRawQuery() == null
            || !uri.getRawQuery().matches(StringDecoder._se_v1("").intern())) {
            throw new IOException(StringDecoder._se_v1("").intern());
        }
        return selectedUrl + uri.getRawPath() + StringDecoder._se_v1("").intern() + uri.getRawQuery();
    }

    private static long strictLong(JSONObject object, String name, long minimum, long maximum)
        throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException(StringDecoder._se_v1("").intern());
        long result = ((Number)value).longValue();
        if (result < minimum || result > maximum) throw new IOException(StringDecoder._se_v1("").intern());
        return result;
    }

    private static int readU16(byte[] value, int pos) {
        return (value[pos] & 0xff) | ((value[pos + 1] & 0xff) << 8);
    }

    private static long readU32(byte[] value, int pos) {
        return (readU16(value, pos) & 0xffffffffL) | ((long)readU16(value, pos + 2) << 16);
    }

    private static void writeSynced(File file, byte[] data) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
            output.getFD().sync();
        }
    }

}
