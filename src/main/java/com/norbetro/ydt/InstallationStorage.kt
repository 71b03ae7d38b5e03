/*
 * Creates, or loads, a per-pid identity JSON that holds a random identifier and a 32-byte salt,
 * kept encrypted on disk. The identity method takes a cross-process file lock in the pid's
 * directory. It then gets or creates a 256-bit key in the platform key store. On first use it
 * writes the encrypted JSON atomically; on later calls it reads the envelope back and decrypts it
 * with AES-GCM.
 */
package com.norbetro.ydt

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import apkmanager.stringen.v1.StringDecoder
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object InstallationStorage {
    @Synchronized
    fun identity(storageDirectory: File, pid: Long): JSONObject {
        val prefix = StringDecoder._se_v1("").intern()
        val alias = StringDecoder._se_v1("").intern()
        val installFile = StringDecoder._se_v1("").intern()
        // The pid must be positive and the directory absolute, so every pid maps to one fixed
        // subdirectory.
        if (pid <= 0 || !storageDirectory.isAbsolute) throw IllegalArgumentException(StringDecoder._se_v1("").intern())
        
        val userDir = File(storageDirectory, "$installFile$pid")
        // The isDirectory check comes first because mkdirs returns false for a directory that
        // already exists.
        if (!userDir.isDirectory && !userDir.mkdirs()) throw IllegalStateException(StringDecoder._se_v1("").intern())
        
        val lockPath = StringDecoder._se_v1("").intern()
        val lockFile = File(userDir, lockPath)
        return RandomAccessFile(lockFile, StringDecoder._se_v1("").intern()).use { raf ->
            raf.channel.lock().use { _ ->
                val storageName = StringDecoder._se_v1("").intern()
                val atomicFile = AtomicFile(File(userDir, storageName))
                val fallbackSeed = StringDecoder._se_v1("").intern()
                val hasSeed = atomicFile.baseFile.exists() || File(userDir, fallbackSeed).exists()
                
                val keyStore = KeyStore.getInstance(StringDecoder._se_v1("").intern()).apply { load(null) }
                // The key alias includes the pid, so each pid has its own key and data encrypted
                // under one pid cannot be read with another's key.
                val keyAlias = "$alias$pid"
                val key = keyStore.getKey(keyAlias, null) as? SecretKey ?: run {
                    // Stored data without its key cannot be decrypted any more
                    if (hasSeed) throw IllegalStateException(StringDecoder._se_v1("").intern())
                    KeyGenerator.getInstance(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).apply {
                        init(KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(StringDecoder._se_v1("").intern())
                            .setEncryptionPaddings(StringDecoder._se_v1("").intern())
                            .setKeySize(256)
                            .build())
                    }.generateKey()
                }
                
                if (!hasSeed) {
                    // After URL-safe encoding with no padding, the 32 random bytes become 43
                    // characters; the raw array is zeroed once it has been encoded.
                    val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
                    val json = try {
                        JSONObject().put(StringDecoder._se_v1("").intern(), "$prefix${UUID.randomUUID().toString().replace(StringDecoder._se_v1("").intern(), "")}").put(StringDecoder._se_v1("").intern(), Base64.encodeToString(salt, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                    } finally { salt.fill(0) }
                    val plain = json.toString().toByteArray(Charsets.UTF_8)
                    // Envelope layout: version byte 1, 12-byte IV, ciphertext
                    val envelope = try {
                        // Later reads take the IV from fixed offsets 1 to 12, so any IV length
                        // other than 12 fails here, before anything is written.
                        Cipher.getInstance(StringDecoder._se_v1("").intern()).run { init(Cipher.ENCRYPT_MODE, key); check(iv.size == 12) { StringDecoder._se_v1("").intern() }; byteArrayOf(1) + iv + doFinal(plain) }
                    } finally { plain.fill(0) }
                    val stream = atomicFile.startWrite()
                    // On any write failure the temporary file is discarded, the previous base file
                    // is left unchanged, and the error is rethrown.
                    try { stream.write(envelope); atomicFile.finishWrite(stream) } catch (e: Exception) { atomicFile.failWrite(stream); throw e }
                    return@use json
                }
                
                val envelope = atomicFile.readFully()
                // The minimum size is 1 version byte + 12 IV bytes + a 16-byte GCM tag = 29, so at
                // least one byte of ciphertext is required.
                check(envelope.size > 29 && envelope[0] == 1.toByte()) { StringDecoder._se_v1("").intern() }
                val cipher = Cipher.getInstance(StringDecoder._se_v1("").intern())
                val cipherIv = envelope.copyOfRange(1, 13)
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, cipherIv))
                // doFinal checks the 128-bit tag and throws if the envelope was changed or the key
                // is wrong.
                val decrypted = cipher.doFinal(envelope, 13, envelope.size - 13)
                try { JSONObject(String(decrypted, Charsets.UTF_8)) } finally { decrypted.fill(0) }
            }
        }
    }
}
