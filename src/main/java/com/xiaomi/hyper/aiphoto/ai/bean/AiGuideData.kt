/*
 * Holds the content of a guide page: a title, body text and image URLs.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

data class AiGuideData(val title: String, val content: String, val imageUrl: List<String>)
