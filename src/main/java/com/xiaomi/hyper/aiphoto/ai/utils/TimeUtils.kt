/*
 * Turns a number of seconds into whole hours and minutes and picks a localized remaining-time
 * string from them.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R

abstract class TimeUtils {
    companion object {
        /**
         * Under an hour, minutes are truncated but never below 1: 30 → (0,1), 150 → (0,2), zero or
         * negative → (0,1). From an hour up, leftover seconds are dropped, e.g. 3725 → (1,2) and
         * 7230 → (2,0).
         */
        fun formatTime(time: Int): Pair<Int, Int> {
            // 秒转时分
            return if (time == 3600) {
                 Pair(1, 0)
            } else if (time < 3600) {
                var minute = 1
                if (time / 60 >= 1) {
                    minute = time / 60
                }
                Pair(0, minute)
            } else {
                val hours = time / 3600
                val minutes = (time - hours * 3600) / 60
                Pair(hours, minutes)
            }
        }

        fun getProgressRemainTime(time: Int): String {
            val pair = formatTime(time)
            val resources = AiPhotoApp.sGetAndroidContext().resources
            // Shows minutes only when hours are 0 and hours only when minutes are 0; otherwise
            // both plurals fill the combined template.
            return if (pair.first == 0) resources.getQuantityString(R.plurals.ai_create_remain_time_minute, pair.second, pair.second) else {
                if (pair.second == 0) resources.getQuantityString(R.plurals.ai_create_remain_time_hour, pair.first, pair.first) else
                    resources.getString(R.string.ai_create_remain_time, resources.getQuantityString(R.plurals.ai_hour, pair.first, pair.first),
                        resources.getQuantityString(R.plurals.ai_minute, pair.second, pair.second))
            }
        }
    }
}
