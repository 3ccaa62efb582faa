/*
 * Encrypts and decrypts strings with AES in CBC mode under one 256-bit key, stored Base64-encoded
 * in the given SharedPreferences under "enk". The key is loaded or created on the first encrypt or
 * decrypt and reused for the instance's lifetime. encrypt produces
 * "base64(IV):base64(ciphertext)", and decrypt accepts that form or a bare ciphertext. Both
 * methods catch every exception and return null.
 */
package biz.quataren.push.android.sdk.utils

import android.content.SharedPreferences
import android.util.Base64
import androidx.annotation.VisibleForTesting
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class EncryptionHelper(private val sharedPreferences: SharedPreferences) {

    /**
     * If generateEncryptionKey throws, encrypt or decrypt catches the exception and returns null,
     * and lazy tries again on the next access.
     */
    private val secretKey by lazy {
        generateEncryptionKey()
    }

    @VisibleForTesting
    fun generateEncryptionKey(): SecretKey {
        // A saved key is decoded and reused. Otherwise a new key is generated and saved with
        // apply(), which writes in the background.
        sharedPreferences.getString("enk", null)?.let { key ->
            val encodedKey = Base64.decode(key, Base64.DEFAULT)
            return SecretKeySpec(encodedKey, "AES")
        } ?: run {
            val secretKey = generateKeyForSecretKey()
            sharedPreferences.edit()
                .putString("enk", Base64.encodeToString(secretKey.encoded, Base64.DEFAULT))
                .apply()
            return secretKey
        }
    }

    private fun generateKeyForSecretKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance("AES")
        keyGenerator.init(256)
        return keyGenerator.generateKey()
    }

    /**
     * @return null if failure
     */
    fun encrypt(value: String): String? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // The IV length comes from cipher.blockSize, which is 16 bytes for AES.
            val initVector = ByteArray(cipher.blockSize).also { SecureRandom().nextBytes(it) }
            // Each value gets its own random IV, stored before a ":" so that decrypt can read it.
            val ivParameterSpec = IvParameterSpec(initVector)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The IV is encoded with NO_WRAP so no newline comes before the ":"; the ciphertext's
            // DEFAULT encoding may end in line breaks, which Base64.decode ignores.
            return Base64.encodeToString(initVector, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.DEFAULT)
        } catch (e: Exception) {
            // The exception is not passed to the log, so only this message appears.
            Logger.warn("Encryption failed.")
            return null
        }
    }

    /**
     * @return null if failure
     */
    fun decrypt(encryptedValue: String): String? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // A value with no "iv:" part, stored before IVs were random, was encrypted with the all-zero IV.
            val parts = encryptedValue.split(":")
            // The Base64 alphabet contains no ":", so exactly two parts means the "iv:ciphertext"
            // form. Any other count uses a zero IV of block size, and the ciphertext is always the
            // last part.
            val initVector = if (parts.size == 2) Base64.decode(parts[0], Base64.DEFAULT) else ByteArray(cipher.blockSize)
            val ivParameterSpec = IvParameterSpec(initVector)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
            val decrypted = cipher.doFinal(Base64.decode(parts.last(), Base64.DEFAULT))
            // String(bytes) uses the platform default charset, UTF-8 on Android, which matches the
            // UTF-8 bytes encrypt produced.
            return String(decrypted)
        } catch (e: Exception) {
            Logger.warn("Decryption failed")
            return null
        }
    }
}
