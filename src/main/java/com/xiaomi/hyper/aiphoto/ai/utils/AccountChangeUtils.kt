/*
 * Groups account-change handling: data removal runs first, then the exit broadcast goes out
 * through the app-wide Android context.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.xiaomi.hyper.aiphoto.AiPhotoApp

abstract class AccountChangeUtils {

    companion object {
        //删除 AI 数据，并广播关闭所有页面
        fun deleteAccount() {
            DeleteDataUtils.deleteAIData(false)
            AiIntentUtils.broadcastToExitAllPage(AiPhotoApp.sGetAndroidContext())
        }
    }
}
