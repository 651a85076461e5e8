/*
 * Formats an order's creation time for display, choosing one of two date patterns from string
 * resources depending on whether the order falls in the current calendar year.
 */
package com.xiaomi.hyper.aiphoto.ai.pay

import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

abstract class PayTimeUtils {

    companion object {
        /**
         * 判断给予的时间戳，与当前手机的系统时间，是否属于同一年（单位 -- 毫秒）
         */
        private fun isCurrentYear(timestamp: Long): Boolean {
            // Both years come from one default-time-zone Calendar, read first at now and then at
            // the given time, so the year boundary follows local time.
            val calendar: Calendar = Calendar.getInstance()
            val currentYear: Int = calendar.get(Calendar.YEAR)

            calendar.timeInMillis = timestamp
            val otherYear: Int = calendar.get(Calendar.YEAR)

            return currentYear == otherYear
        }

        /**
         * 获取订单创建时间
         */
        fun getOrderCreateTime(createTime: Long): String {
            // The cast lets applyPattern replace the default pattern.
            val simpleDateFormat = DateFormat.getDateInstance() as SimpleDateFormat
            if (isCurrentYear(createTime)) {
                simpleDateFormat.applyPattern(AiPhotoApp.sGetAndroidContext().getString(R.string.ai_current_year_date_format))
            } else {
                simpleDateFormat.applyPattern(AiPhotoApp.sGetAndroidContext().getString(R.string.ai_other_year_date_format))
            }
            // format takes the Long as milliseconds; an order from an earlier year uses
            // ai_other_year_date_format.
            return simpleDateFormat.format(createTime)
        }
    }
}
