/*
 * Wraps AES in GCM mode without padding: callers build a key with loadKey and a parameter spec
 * with loadGCMParameterSpec, then pass both to encrypt, which creates and initialises a fresh
 * Cipher on every call.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

abstract class AESUtil {
    companion object {
        private fun doEncryptOrDecrypt(input: ByteArray, key: SecretKey, spec: GCMParameterSpec, isEncrypt: Boolean): ByteArray {
            // Any failure from getInstance, init or doFinal is rethrown as an unchecked
            // RuntimeException whose message carries the mode flag.
            return try {
                val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, key, spec)
                return cipher.doFinal(input)
            } catch (e: Exception) {
                throw RuntimeException("doEncryptOrDecrypt exception $isEncrypt", e)
            }
        }

        fun encrypt(originText: ByteArray, secretKey: SecretKey, gcmParameterSpec: GCMParameterSpec): ByteArray {
            return doEncryptOrDecrypt(originText, secretKey, gcmParameterSpec, true)
        }

        fun loadGCMParameterSpec(iv: ByteArray): GCMParameterSpec {
            // The tag length is 128 bits, so encrypted output is the input length plus 16 bytes of
            // tag.
            return GCMParameterSpec(128, iv)
        }

        fun loadKey(key: ByteArray): SecretKey {
            return SecretKeySpec(key, "AES")
        }
    }
}
