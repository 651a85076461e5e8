/*
 * Subscribes a push registration token to a server-side alias for an account, and skips the
 * request when the same token and account were registered successfully within the past week.
 * registerFCMToken first asks shouldRegister, which compares MD5 hashes of the token and account
 * with the record kept in the "fcm_register" preference. It then builds a signed JSON body through
 * getRequestParams, getAlias and generateSign, and posts it synchronously with OkHttp. Only a
 * response whose JSON errCode is 200 leads recordRegisterResult to overwrite that record with the
 * new hashes and the current time.
 */
package com.miui.gallery.net

import android.text.TextUtils
import android.util.Log
import com.miui.gallery.preference.PreferenceHelper
import com.miui.gallery.util.Encode
import com.miui.gallery.util.GaidManager
import com.miui.gallery.util.StaticContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class FCMRegisterUtils {
    companion object {
        private const val TAG = "FCMRegisterUtils"

        /**
         * The host is picked once, when the companion is initialised, from whether a file exists
         * on external storage, so creating or deleting the file later has no effect until the
         * process restarts.
         */
        private val HOST: String = if (File("/sdcard/MIUI/aipreview.txt").exists()) "https://preview-fcm.example"
                else "https://fcm.example"
        private val REGISTER_HOST: String = "$HOST/fcm/subscription"

        /**
         * The client is built lazily on the first registration attempt, with 30-second write, read
         * and connect timeouts, and it retries on connection failure.
         */
        private val okHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true).build()
        }

        /**
         * Returns the 16-byte MD5 digest of the string's bytes as 32 uppercase hex characters, or
         * an empty string if the digest throws.
         */
        private fun MD5(inStr: String): String {
            val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
            return try {
                val md: MessageDigest = MessageDigest.getInstance("MD5")
                val bytes: ByteArray = md.digest(inStr.toByteArray())
                val charArray: CharArray = CharArray(bytes.size * 2)
                var k = 0
                for (byte in bytes) {
                    // Masking turns a signed byte into the range 0..255, so byte -1 becomes 255
                    // and is written as "FF" rather than indexing out of range.
                    val intVal: Int = byte.toInt() and 0xff
                    charArray[k++] = hexDigits[intVal.ushr(4) and 0xf]
                    charArray[k++] = hexDigits[intVal and 0xf]
                }
                String(charArray)
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Writes appkey into the caller's map, sorts the keys by natural string order, joins the
         * non-null key=value pairs with '&', and returns the lowercase MD5 of that string. A null
         * or empty map returns "" without adding appkey.
         */
        private fun generateSign(params: MutableMap<String, Any?>?, appKey: String): String {
            if (params == null || params.isEmpty()) {
                return ""
            }
            // Adding appkey before sorting puts it into the signed string at its sorted place; for
            // example, the keys timeStamp, bizCode and appkey sort to appkey, bizCode, timeStamp.
            params["appkey"] = appKey
            val keys = ArrayList(params.keys)
            keys.sort()
            val stringBuilder = StringBuilder()
            for (key in keys) {
                if (params.containsKey(key) && params[key] != null) {
                    stringBuilder.append(key)
                            .append("=")
                            .append(params[key].toString())
                            .append("&")
                }
            }
            // Cuts off the trailing '&'. The appkey entry is always present and non-null here, so
            // the builder is never empty.
            val rawSign = stringBuilder.substring(0, stringBuilder.length - 1)
            val sign = MD5(rawSign).lowercase(Locale.getDefault())
            Log.d(TAG, "generateSign: sign is $sign")
            return sign
        }

        /**
         * execute() blocks the calling thread for up to the client timeouts. Exceptions are only
         * logged, so a failed attempt records nothing, and the next call tries again.
         */
        fun registerFCMToken(token: String, account: String?) {
            val entity: RequestBody
            if (account.isNullOrEmpty()) {
                Log.w(TAG, "registerFCMToken: no account")
                return
            }
            if (!shouldRegister(token, account)) {
                Log.w(TAG, "registerFCMToken: need not register too frequently")
                return
            }
            entity =
                RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    getRequestParams(token, account)
                )
            val request = Request.Builder()
                    .post(entity)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Connection", "keep-alive")
                    .url(REGISTER_HOST)
                    .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                val result = response?.body?.string()
                Log.w(TAG, "registerFCMToken: code is ${response?.code},response is $result")
                if (!result.isNullOrEmpty()) {
                    val jsonObject = JSONObject(result)
                    val errCode = jsonObject.optInt("errCode")
                    Log.i(TAG, "registerFCMToken: errCode is $errCode")
                    // Success is taken from the errCode field in the JSON body, and the HTTP
                    // status is only logged. optInt gives 0 when the field is missing, so that
                    // case is not recorded.
                    if (errCode == 200) {
                        recordRegisterResult(token, account)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "registerFCMToken: exception", e)
            }
        }

        /**
         * The JSON body and the sign map carry the same six fields and the same captured
         * timestamp, so the sign matches the body. appkey reaches the sign map through
         * generateSign.
         */
        private fun getRequestParams(token: String, account: String): String {
            val signParams = mutableMapOf<String, Any?>()
            val jsonObject = JSONObject()
            val alias: String = getAlias(account)
            val timestamp = System.currentTimeMillis()
            jsonObject.put("bizCode", "avatar")
            jsonObject.put("subOperateType", "SUBSCRIBE")
            jsonObject.put("subscriptionType", "ALIAS")
            jsonObject.put("subscriptionName", alias)
            jsonObject.put("registrationToken", token)
            jsonObject.put("timeStamp", timestamp)
            jsonObject.put("appkey", "YOUR_APP_KEY")

            signParams["bizCode"] = "avatar"
            signParams["subOperateType"] = "SUBSCRIBE"
            signParams["subscriptionType"] = "ALIAS"
            signParams["subscriptionName"] = alias
            signParams["registrationToken"] = token
            signParams["timeStamp"] = timestamp

            val sign: String = generateSign(signParams, "YOUR_APP_KEY")
            jsonObject.put("sign", sign)
            signParams["sign"] = sign
            return jsonObject.toString()
        }

        /**
         * Keeps only hashes of the token and account plus the current milliseconds, and replaces
         * any earlier record.
         */
        private fun recordRegisterResult(token: String, account: String) {
            val md5Token = MD5(token)
            val md5Account = MD5(account)
            val jsonTokenAccount = JSONObject()
            jsonTokenAccount.put("a", md5Account)
            jsonTokenAccount.put("t", md5Token)
            jsonTokenAccount.put("ti", System.currentTimeMillis())
            PreferenceHelper.putString("fcm_register", jsonTokenAccount.toString())
        }

        /**
         * Returns false only when both hashes match the stored record and the stored time is
         * within 7L*24*3600*1000 = 604,800,000 ms of now, measured in either direction. A missing,
         * unparsable or mismatched record returns true.
         */
        private fun shouldRegister(token: String, account: String): Boolean {
            val md5Token = MD5(token)
            val md5Account = MD5(account)
            val lastToken = PreferenceHelper.getString("fcm_register", "")
            if (lastToken.isNullOrEmpty()) {
                return true
            }

            try {
                val jsonObject = JSONObject(lastToken)
                val lastAccount = jsonObject.optString("a")
                val lastMD5Token = jsonObject.optString("t")
                val timestamp = jsonObject.optLong("ti")
                if (TextUtils.equals(lastAccount, md5Account) && TextUtils.equals(lastMD5Token, md5Token)) {
                    // Same token and account: register again only after a week
                    return Math.abs(timestamp - System.currentTimeMillis()) > 7L * 24 * 3600 * 1000
                }
            } catch (e: Exception) {
            }
            return true
        }

        /**
         * The alias concatenates Encode.SHA1Encode of the account bytes with that of the phone id
         * from GaidManager, so the same account on two devices gets different aliases.
         */
        private fun getAlias(account: String): String {
            val suffix: String = Encode.SHA1Encode(account.toByteArray())
            val phoneId: String =
                Encode.SHA1Encode(
                    GaidManager.getPhoneId(StaticContext.sGetAndroidContext())
                        .toByteArray()
                )
            return suffix + phoneId
        }
    }
}
