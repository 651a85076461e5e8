/*
 * Abstract base carrying an integer type tag, zero unless subclasses pass one.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.bean

abstract class TypeItem(
    val type: Int = 0
)
