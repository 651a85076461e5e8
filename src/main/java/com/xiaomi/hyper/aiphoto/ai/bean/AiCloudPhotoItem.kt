/*
 * Describes a cloud photo entry, registered as an AiSelectItem of type TYPE_CLOUD_ITEM.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

data class AiCloudPhotoItem(val id: Int, val sha256: String, val trainId: String,
                            val flag: Int) : AiSelectItem(TYPE_CLOUD_ITEM)
