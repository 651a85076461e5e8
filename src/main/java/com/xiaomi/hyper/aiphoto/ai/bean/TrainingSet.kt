/*
 * Pairs a status string with the list of images that make up a training set.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class TrainingSet(
    val status: String,
    val images: List<TrainImage>
)
