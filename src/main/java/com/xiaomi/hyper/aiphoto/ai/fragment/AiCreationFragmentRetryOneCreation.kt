/*
 * Re-sends the creation request for one image slot, but only while the stored creation record
 * still exists with a nonzero status. The record is looked up by mCreationId on the IO dispatcher,
 * and then doRequest is called with 1 and the given index.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AiCreationFragment.retryOneCreationRequest(theme: Theme, image: AiImage, index: Int) {
    val doAction = suspend {
        val creationList =
            withContext(Dispatchers.IO) {
                GalleryEntityManager.getInstance()
                    .query(CreationRecord::class.java, "creation_id = ? ", arrayOf(mCreationId))
            }
        // An empty query result, or a first record whose status is 0, ends the retry without a
        // request or a toast.
        if (creationList.isEmpty() || creationList[0].status == 0) {
            return@suspend
        }
        try {
            doRequest(theme, image, 1, index)
        } catch (e: Exception) {
            AiToastUtils.makeText(context, activity?.getString(R.string.ai_network_failed))
        }
    }
    try {
        doAction()
    } catch (e: Exception) {
        // A failed record lookup is ignored; only a failed request shows a toast
    }
}
