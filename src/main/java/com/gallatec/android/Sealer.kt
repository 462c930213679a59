/*
 * Seals strings with one AES key and opens them again. seal picks a new random IV each time,
 * encrypts with the label as associated data and joins IV and ciphertext into one Base64 string;
 * open splits that layout apart, so it needs the same key and label. newKey makes a random key for
 * the constructor.
 */
package com.gallatec.android

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Encrypts and authenticates strings with AES-GCM.
class Sealer(private val key: SecretKey) {
    private val random = SecureRandom()

    // Output is the IV followed by the ciphertext with its tag, in Base64.
    fun seal(plain: String, label: String): String {
        // A fresh random IV on every call means sealing the same text twice under one key never
        // reuses an IV.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // Binds the value to its label: it only opens with the same label.
        cipher.updateAAD(label.toByteArray())
        val sealed = cipher.doFinal(plain.toByteArray())
        return encode(iv + sealed)
    }

    fun open(sealed: String, label: String): String {
        val bytes = decode(sealed)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE, key,
            GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES),
        )
        cipher.updateAAD(label.toByteArray())
        // The first 12 bytes are the IV, so the rest is decrypted; a wrong key or label, or any
        // changed byte, makes doFinal throw instead of returning text.
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES))
    }

    companion object {
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        fun newKey(): SecretKey {
            // 32 random bytes give a 256-bit AES key.
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return SecretKeySpec(bytes, "AES")
        }

        fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
        fun decode(text: String) = Base64.getDecoder().decode(text)
    }
}
