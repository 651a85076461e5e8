package com.xiaomi.hyper.aiphoto.ai.utils

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

/**
 * The query pairs of a request to the services, built as createNameValuePairParams().append(..).
 */
fun createNameValuePairParams(): MutableList<NameValuePair> = ArrayList()

fun MutableList<NameValuePair>.append(name: String, value: String?): MutableList<NameValuePair> {
    add(BasicNameValuePair(name, value))
    return this
}
