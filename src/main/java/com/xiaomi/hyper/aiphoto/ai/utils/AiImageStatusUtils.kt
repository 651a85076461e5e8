/*
 * Classifies integer train states of AI images into display groups. Most checks first fold the raw
 * value with dealTrainState into one of 90, 91, 92, 93, 94, 95 or 101, then test that folded value
 * against one of the companion arrays or a single code. isInCloudReviewOrWaitUpload instead tests
 * the raw value directly. Two checks look beyond the state: isImageInValidInCloud queries the
 * server, and isTrainIdOverTime compares a stored timestamp with the clock.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class AiImageStatusUtils {
    companion object {
        val BANNER_TYPE: Array<Int> =
            arrayOf(
                91,
                93,
                94,
                101
            )
        val PICKER_TYPE: Array<Int> =
            arrayOf(
                90,
                95,
                92
            )

        val CREATE_TYPE: Array<Int> =
            arrayOf(
                90,
                95
            )

        val EFFECTIVE_TYPE: Array<Int> =
            arrayOf(
                90,
                95,
                91
            )

        val FAILED_TYPE: Array<Int> =
            arrayOf(
                93,
                94
            )

        val LOCAL_FAILED_TYPE: Array<Int> =
            arrayOf(
                93,
                94,
                91
            )

        // Maps a raw train state to one of the display states used by the type arrays above
        fun dealTrainState(trainState: Int): Int {
            // Raw values outside the listed cases fall to 92. For example, raw 7 becomes 92, which
            // PICKER_TYPE contains but CREATE_TYPE does not. 111 and -1 through 4 all fold to 91,
            // while 90, 95 and 101 pass through unchanged.
            return when (trainState) {
                90 -> 90
                95 -> 95
                101 -> 101
                111 -> 91
                -1, 0, 1, 2, 3, 4 -> 91
                5 -> 90
                12 -> 94
                13, 14, 15 -> 93
                else -> 92
            }
        }

        fun isEffective(trainState: Int): Boolean {
            return EFFECTIVE_TYPE.contains(dealTrainState(trainState))
        }

        /**
         * LOCAL_FAILED_TYPE also contains 91, so any raw state folding to 91, such as 2 or 111,
         * counts here as well as 93 and 94.
         */
        fun isInLocalCreatingFail(trainState: Int): Boolean {
            return LOCAL_FAILED_TYPE.contains(dealTrainState(trainState))
        }

        fun isInCloudCreating(trainState: Int): Boolean {
            // Raw 3 folds to 91 and is neither 0 nor 1, so it counts as cloud creating. Raw 0 also
            // folds to 91 but is excluded by the second test.
            return dealTrainState(trainState) == 91 &&
                    !isInCloudReviewOrWaitUpload(trainState)
        }

        fun isInCloudReviewOrWaitUpload(trainState: Int): Boolean {
            // Compares the raw state, not the folded one.
            return listOf(0, 1).contains(trainState)
        }

        fun isFailed(trainState: Int): Boolean {
            return FAILED_TYPE.contains(dealTrainState(trainState))
        }

        fun isInPickerView(trainState: Int): Boolean {
            return PICKER_TYPE.contains(dealTrainState(trainState))
        }

        fun isInLocalReCreate(trainState: Int): Boolean {
            return 101 == dealTrainState(trainState)
        }

        fun isInCloudRecreate(image: AiImage): Boolean {
            // All three must hold: a picker-view status, the isUpdate flag and a non-empty
            // afterImageToken.
            return isInPickerView(image.status) && image.isUpdate && image.afterImageToken.isNotEmpty()
        }

        fun isInBanner(trainState: Int): Boolean {
            return BANNER_TYPE.contains(dealTrainState(trainState))
        }

        fun isCreatable(trainState: Int): Boolean {
            return CREATE_TYPE.contains(dealTrainState(trainState))
        }

        /**
         * Runs the train-state query on the IO dispatcher and returns true for any response whose
         * mError differs from RequestUtils.ERROR_IMAGE_INVALID, including other error codes.
         */
        suspend fun isImageInValidInCloud(trainId: String): Boolean = withContext(Dispatchers.IO) {
            val requestState = RequestUtils.queryTrainState(trainId)
            requestState.mError != RequestUtils.ERROR_IMAGE_INVALID
        }

        fun isTrainIdOverTime(personImage: PersonImage): Boolean {
            val timeStamp = AiImageDataWrapUtils.getTimeStampFromExtra(personImage.extras)
            val currentTime = System.currentTimeMillis()
            // The check is inclusive, so a timestamp exactly 3600000 ms (one hour) old already
            // counts as over time and is logged with the image token.
            val isOverTime = currentTime - timeStamp >= 3600000L
            if (isOverTime) {
                DefaultLogger.w(
                    "AiImageStatusUtils",
                    "image is time out,train id is ${personImage.imageToken}"
                )
            }
            return isOverTime
        }
    }
}
