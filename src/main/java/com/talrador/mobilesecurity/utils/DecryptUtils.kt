package com.talrador.mobilesecurity.utils

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the downloaded config file: Base64 of a 12-byte IV and AES-GCM ciphertext, under the
 * SHA-256 of the key setting ("talrador.config.key").
 */
object DecryptUtils {
    const val KEY_SETTING = "talrador.config.key"

    @JvmStatic
    fun decryptedString(encrypted: String): String {
        val keySetting = java.lang.System.getProperty(KEY_SETTING)
            ?: java.lang.System.getenv("TALRADOR_CONFIG_KEY")
            ?: throw IllegalStateException("no config key setting")
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keySetting.toByteArray()), "AES")
        val data = Base64.decode(encrypted.trim(), Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        return String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
    }
}
