/*
 * Holds the AI creation preview list and waiting-time data as LiveData, published with postValue
 * so any thread may update them. updateListFormDb reads a creation's records from the database,
 * publishes them sorted by fileNo, and starts polling when the first record's status is 0. A
 * network-failure toast is shown at most once per view model instance.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.util.NetworkUtils

class AiCreationPreViewViewModel : ViewModel() {
    companion object {
        val STATE_FAILED: Int = 90
        val STATE_SUCCESS: Int = 91
        val STATE_LOADING: Int = 92
        val STATE_ALL_FAILED: Int = 93
    }

    private var isToastMake = false // toast单次展示标志

    private val _aiImageList = MutableLiveData<List<AiCreationResult>>() // ai创作列表
    val aiImage: LiveData<List<AiCreationResult>> = _aiImageList

    private val _waitingTime = MutableLiveData<Triple<Long, Long, Int>>() // 等待时间
    val waitingTime: LiveData<Triple<Long, Long, Int>> = _waitingTime


    // 立即更新创作列表
    fun updateListRightNow(data: List<AiCreationResult>) {
        // postValue hands the value to the main thread, so if it is called several times before
        // dispatch, observers see only the last list.
        _aiImageList.postValue(data)
    }

    // 更新创作列表
    fun postImageList(result: List<AiCreationResult>) {
        _aiImageList.postValue(result)
    }

    // 更新等待时间
    fun postWaitingTime(result: Triple<Long, Long, Int>) {
        _waitingTime.postValue(result)
    }

    // 从数据库读取创作结果，按fileNo排序后更新列表；首条记录状态为0时继续轮询
    fun updateListFormDb(creationId: String, theme: Theme, count: Int) {
        val records = AiCreateQueryManager.queryCreationFromDb(creationId)
        // If conversion yields null, the published list stays unchanged, but the polling check
        // below still runs on the raw records.
        val imageResultList = AiCreateQueryManager.convertToAiCreationList(records)?.imageInfo
        imageResultList?.let { list ->
            val sorted = list.sortedBy { it.fileNo }
            _aiImageList.postValue(sorted)
        }
        // Only the first record's status decides polling, and null or empty records never start
        // it.
        if (!records.isNullOrEmpty() && records[0].status == 0) {
            val sGetAndroidContext = AiPhotoApp.sGetAndroidContext()
            // Being offline only triggers the toast; polling still starts below.
            if (!isToastMake && !NetworkUtils.isNetworkConnected()) {
                AiToastUtils.makeText(sGetAndroidContext, sGetAndroidContext.getString(R.string.ai_network_failed))
                isToastMake = true
            }
            AiCreateQueryManager.startPolling(creationId, true, theme, count, PreViewObserver(this, creationId, "AiCretionPreViewViewModel"))
        }
    }

}
