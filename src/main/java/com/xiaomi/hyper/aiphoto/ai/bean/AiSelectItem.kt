/*
 * Base type for selection-list items, tagged by a mutable integer type that defaults to
 * TYPE_HEADER.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

open class AiSelectItem(var type: Int = TYPE_HEADER)
