/*
 * Wraps a list of AI creation results so they can be handled as one object.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import androidx.annotation.Keep

@Keep
data class AiCreationList(val imageInfo: List<AiCreationResult>)
