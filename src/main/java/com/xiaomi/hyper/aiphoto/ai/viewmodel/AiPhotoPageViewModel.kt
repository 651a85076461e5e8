/*
 * Keeps the AI photo page's photo list for observers. updateList ignores null and posts any other
 * list, so it may be called off the main thread; if several posts come quickly, observers may get
 * only the last one.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 *  Explain: AndroidViewModel for AI photo album management
 */
class AiPhotoPageViewModel(application: Application) : AndroidViewModel(application) {

    private val _photos = MutableLiveData<ArrayList<*>>()
    val photos: LiveData<ArrayList<*>> = _photos

    private val _currentPosition = MutableLiveData<Any>()
    private val currentPosition: LiveData<Any> = _currentPosition

    fun updateList(list: ArrayList<*>?) {
        list?.let {
            _photos.postValue(it)
        }
    }

}
