package com.xiaomi.hyper.aiphoto.ai.utils

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES in GCM mode without padding. The GCM IV must never repeat for the same key.
 */
abstract class AESUtil {
    companion object {
        private fun doEncryptOrDecrypt(input: ByteArray, key: SecretKey, spec: GCMParameterSpec, isEncrypt: Boolean): ByteArray {
            return try {
                val default: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // 1 is Cipher.ENCRYPT_MODE and 2 is DECRYPT_MODE.
                default.init(if (isEncrypt) 1 else 2, key, spec)
                return default.doFinal(input)
            } catch (e: Exception) {
                // Any crypto failure, including a GCM tag mismatch on decrypt, surfaces as an
                // unchecked exception.
                throw RuntimeException("doEncryptOrDecrypt exception $isEncrypt", e)
            }
        }

        fun encrypt(originText: ByteArray, secretKey: SecretKey, gcmParameterSpec: GCMParameterSpec): ByteArray {
            return doEncryptOrDecrypt(originText, secretKey, gcmParameterSpec, true)
        }

        fun loadGCMParameterSpec(iv: ByteArray): GCMParameterSpec {
            // The tag is 128 bits (16 bytes), appended to the ciphertext on encrypt.
            return GCMParameterSpec(128, iv)
        }

        fun loadKey(key: ByteArray): SecretKey {
            return SecretKeySpec(key, "AES")
        }
    }
}
