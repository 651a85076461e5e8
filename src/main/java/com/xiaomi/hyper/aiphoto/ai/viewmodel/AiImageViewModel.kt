package com.xiaomi.hyper.aiphoto.ai.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import com.xiaomi.hyper.aiphoto.ai.arch.BaseViewModel
import com.xiaomi.hyper.aiphoto.ai.arch.Resource
import com.xiaomi.hyper.aiphoto.ai.arch.Signal
import com.xiaomi.hyper.aiphoto.ai.arch.Status
import com.xiaomi.hyper.aiphoto.ai.data.ImageCloudDataSource
import com.xiaomi.hyper.aiphoto.ai.data.ImageLocalDataSource
import com.xiaomi.hyper.aiphoto.ai.data.ImageRepositoryImp
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiPreWorkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 *  Explain: ViewModel for AI photo album display
 */

class AiImageViewModel : BaseViewModel() {

    companion object {
        const val ALBUM_WORK_COMPLETED = 90
    }

    private val repo = ImageRepositoryImp(
        ImageLocalDataSource(), ImageCloudDataSource(), viewModelScope
    )

    /**
     * Each signal from viewEvents, such as the one refresh() publishes, starts a fresh
     * repo.queryImages() and drops the previous source.
     */
    val images: LiveData<Resource<List<AiImage>>> =
        viewEvents.switchMap { repo.queryImages() }

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Images are read once: one second after creation, the first loaded list (success or
            // error) is awaited, as it may come later (no observer or refresh signal yet).
            delay(1000)
            val resourceList = images.asFlow().first { it.status != Status.LOADING }
            resourceList.data?.forEach {
                if (AiImageStatusUtils.dealTrainState(it.status) == ALBUM_WORK_COMPLETED) {
                    AiPreWorkUtils.handleNoPreWork(it.aiImageToken)
                }
            }
        }
    }

    private val _checkImage = MutableLiveData("")
    val checkImage:LiveData<String> get() = _checkImage

    fun notifyCheckImageChange(imageToken: String) {
        // A blank token is ignored, so checkImage keeps its previous value.
        if (imageToken.isNotEmpty() && imageToken.isNotBlank()) {
            _checkImage.postValue(imageToken)
        }
    }

    fun refresh() = Signal().publish()
}
