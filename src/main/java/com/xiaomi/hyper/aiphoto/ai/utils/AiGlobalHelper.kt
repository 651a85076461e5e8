package com.xiaomi.hyper.aiphoto.ai.utils

import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage

import java.util.HashMap

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder of flows through which screens signal album creation, upload state,
 * cancelled images and finishing; each notify method has a matching reset where the flow keeps its
 * value.
 */
object AiGlobalHelper {

    private val _createPersonAlbumId =  MutableStateFlow("")
    val createPersonAlbumId: StateFlow<String> get() = _createPersonAlbumId

    suspend fun notifyCreatePersonAlbum(albumId:String){
        _createPersonAlbumId.emit(albumId)
    }

    fun resetCreateValueState(){
        // A StateFlow skips a value equal to its current one, so resetting to "" lets the same
        // album id be notified again.
        _createPersonAlbumId.value = ""
    }

    /**
     * With no replay or buffer, emit suspends until every current collector takes the value, and a
     * value emitted with no collectors is lost.
     */
    private val _uploadState = MutableSharedFlow<Boolean>()
    val uploadState: SharedFlow<Boolean> get() = _uploadState

    suspend fun  notifyUploadState(state : Boolean){
        _uploadState.emit(state)
    }

    private val _cancelImage = MutableStateFlow<PersonImage?>(null)
    val cancelImage: StateFlow<PersonImage?> get() = _cancelImage
    fun notifyCancelImageSuccess(personImage : PersonImage){
        _cancelImage.value = personImage
    }
    fun resetCancelValueState(){
        _cancelImage.value = null
    }


    private val _finishFlow =MutableStateFlow(false)
    val finishFlow: StateFlow<Boolean> get() = _finishFlow
    fun notifyFinish(){
        _finishFlow.value = true
    }
    fun resetFinishState(){
        _finishFlow.value = false
    }

    private val _imageTokenOldToNew = HashMap<String, String>()
}
