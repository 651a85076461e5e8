/*
 * Turns a string into a 32-character lowercase hex MD5 digest, or into the string's decimal
 * hashCode if MD5 is not available.
 */
package com.xiaomi.hyper.aiphoto.depend.util

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

abstract class Utils {
    companion object {
        fun getMd5Hash(input: String): String {
            var md5 = ""
            try {
                val md = MessageDigest.getInstance("MD5")
                val messageDigest = md.digest(input.toByteArray())
                val number = BigInteger(1, messageDigest)
                md5 = number.toString(16)
                // The hex form of BigInteger drops leading zeros, so zeros are added back in front
                // until it reaches 32 characters.
                while (md5.length < 32) {
                    md5 = "0$md5"
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                md5 = input.hashCode().toString()
            }
            return md5
        }
    }

}
