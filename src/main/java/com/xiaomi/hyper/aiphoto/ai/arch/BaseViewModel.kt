/*
 * Subclasses publish a ViewEvent into viewEvents through postValue, which works from any thread
 * but may deliver only the last of rapid posts.
 */
package com.xiaomi.hyper.aiphoto.ai.arch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {
    private val _viewEvents = MutableLiveData<ViewEvent>()
    val viewEvents: LiveData<ViewEvent>
        get() = _viewEvents

    fun ViewEvent.publish() {
        _viewEvents.postValue(this)
    }

    companion object
}
