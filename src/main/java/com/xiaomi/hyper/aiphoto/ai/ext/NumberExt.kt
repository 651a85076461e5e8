package com.xiaomi.hyper.aiphoto.ai.ext

import android.content.Context
import com.xiaomi.hyper.aiphoto.util.CommonUtil

/**
 * Both overloads only delegate to CommonUtil, which decides rounding.
 */
fun Int.dp2px(): Int = CommonUtil.dpToPx(this)

fun Float.dp2px(): Float = CommonUtil.dpToPx(this).toFloat()

/**
 * Pixel offset of the dimension resource name in package defPackage (for example
 * "status_bar_height" of "android"), or 0 when there is no such resource.
 */
fun Context.dimenPxOffset(name: String, defPackage: String): Int {
    val id = resources.getIdentifier(name, "dimen", defPackage)
    return if (id != 0) resources.getDimensionPixelOffset(id) else 0
}
