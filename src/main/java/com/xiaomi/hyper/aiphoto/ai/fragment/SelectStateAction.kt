/*
 * Applies one selection state to the screen: it sets the enabled flags of the two buttons, passes
 * the state to the adapter, then may show a short toast for the finishing, no-result or timeout
 * states. SelectStateCollector invokes it once for each distinct state, and a newer state cancels
 * a call still in progress.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.widget.Toast
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel.SelectState

/** 监听选择状态，更新按钮和列表 */
internal class SelectStateAction(private val fragment: AiSelectPhotoFragment) {
    suspend operator fun invoke(value: SelectState) {
        DefaultLogger.w("TAG-AiSelectPhotoFragment", "dealSelectState:state is ${value.name}")
        // NONE is logged but leaves the buttons, the list and the toasts untouched.
        if (value == SelectState.NONE) {
            return
        }
        // The create button needs both no selection in progress and isCanCreateImage. For example,
        // isSelecting false and isCanCreateImage false leaves it disabled while the select button
        // is enabled.
        fragment.mCreateAiImageButton.isEnabled = !value.isSelecting && value.isCanCreateImage
        fragment.mSelectPhotoButton.isEnabled = !value.isSelecting
        fragment.mAdapter.notifyBySelectState(value, fragment.mRecycleView)
        when (value) {
            // 选择完成
            SelectState.COMPLETE -> {
                // COMPLETE shows a toast only when the state allows notifying and the view model
                // reports no manual-photo handling. MANUAL_SELECT_FINISH shows the same message
                // with no condition.
                if (value.canNotifyUser && !fragment.mViewModel.isDealManualPhoto()) {
                    AiToastUtils.makeText(
                        fragment.activity,
                        R.string.ai_select_photo_complete_toast,
                        Toast.LENGTH_SHORT,
                        true
                    )
                }
            }
            // 选片列表但未手动选择的状态
            SelectState.SELECT_LIST_FINISH -> {
                AiToastUtils.makeText(
                    fragment.activity,
                    R.string.ai_select_photo_need_select_manual,
                    Toast.LENGTH_SHORT,
                    true
                )
            }
            // 手动选择状态
            SelectState.MANUAL_SELECT_FINISH -> {
                AiToastUtils.makeText(
                    fragment.activity,
                    R.string.ai_select_photo_complete_toast,
                    Toast.LENGTH_SHORT,
                    true
                )
            }
            SelectState.MANUAL_SELECT_FINISH_NO_RESULT -> {
                AiToastUtils.makeText(
                    fragment.activity,
                    R.string.ai_select_photo_no_result_toast,
                    Toast.LENGTH_SHORT,
                    true
                )
            }
            SelectState.TIMEOUT -> {
                AiToastUtils.makeText(
                    fragment.activity,
                    R.string.ai_select_photo_over_time_toast,
                    Toast.LENGTH_SHORT,
                    true
                )
            }
            else -> {
                // Any remaining state still gets the button and adapter updates above; only the
                // toast is skipped.
                DefaultLogger.d("TAG-AiSelectPhotoFragment", "notifyViewBySelectState: do nothing")
            }
        }
    }
}
