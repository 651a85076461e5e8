@file:JvmName("NumberExtKt")

package com.xiaomi.hyper.aiphoto.ai.ext

import android.content.Context
import com.xiaomi.hyper.aiphoto.util.CommonUtil

/**
 * Both overloads only delegate to CommonUtil, which decides rounding.
 */
fun Int.dp2px(): Int = CommonUtil.dpToPx(this)

fun Float.dp2px(): Float = CommonUtil.dpToPx(this)

/**
 * Size in pixels of a dimension resource looked up by name, e.g. ("status_bar_height", "android");
 * 0 when no such resource exists.
 */
fun Context.dimenPxOffset(name: String, defPackage: String): Int {
    val id = resources.getIdentifier(name, "dimen", defPackage)
    return if (id == 0) 0 else resources.getDimensionPixelOffset(id)
}
