/*
 * Exposes a LiveData of Resource that first loads cached data on the IO dispatcher and lets
 * shouldFetch decide whether to stop there or go to the cloud. The init block wraps the cached
 * value in a MutableLiveData that result observes; on a fetch, fetchFromNetwork emits loading,
 * awaits loadFromCloud, checks it with isResponseValid, then reloads the cache and emits error or
 * success. LiveData sources are added and removed on the Main dispatcher.
 */
package com.xiaomi.hyper.aiphoto.ai.arch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class NetworkBoundResource<ResultType, RequestType>(private val scope: CoroutineScope) {
    private val result: MediatorLiveData<Resource<ResultType>> = MediatorLiveData()

    init {
        scope.launch {
            withContext(Dispatchers.Main) {
                val dbSourceDeferred = async(Dispatchers.IO) { loadFromDb() }
                val dbSource = MutableLiveData(dbSourceDeferred.await())
                result.addSource(dbSource) { data ->
                    result.removeSource(dbSource)
                    if (shouldFetch(data)) {
                        fetchFromNetwork(dbSource)
                    } else {
                        result.addSource(dbSource) { newData ->
                            setValue(Resource.success(newData))
                        }
                    }
                }
            }
        }
    }

    protected open fun onFetchFailed() {}

    fun asLiveData() = result as LiveData<Resource<ResultType>>

    protected abstract fun saveCallResult(item: RequestType)

    protected abstract fun processResponse(item: RequestType): RequestType

    protected abstract fun shouldFetch(data: ResultType?): Boolean

    protected abstract fun loadFromDb(): ResultType

    protected abstract fun loadFromCloud(): RequestType

    protected abstract fun isResponseValid(response: RequestType): Boolean

    // Emits loading with the cached data, then success or error once the cloud response is handled.
    private fun fetchFromNetwork(dbSource: LiveData<ResultType>) {
        scope.launch(Dispatchers.Main) {
            val apiResponseDeferred = async(Dispatchers.IO) { loadFromCloud() }
            // dbSource already holds a value, so an active result emits loading with cached data
            // while the cloud call runs.
            result.addSource(dbSource) { newData -> setValue(Resource.loading(newData)) }
            val apiResponse = MutableLiveData(apiResponseDeferred.await())
            result.addSource(apiResponse) { response ->
                scope.launch(Dispatchers.Main) {
                    // Both sources are dropped so a later dbSource emission cannot overwrite the
                    // final error or success.
                    result.removeSource(apiResponse)
                    result.removeSource(dbSource)
                    if (!isResponseValid(response)) {
                        async(Dispatchers.IO) {
                            // Not awaited, so onFetchFailed may run alongside the cache reload
                            // below.
                            onFetchFailed()
                        }
                        val errorData = MutableLiveData(withContext(Dispatchers.IO) { loadFromDb() })
                        result.addSource(errorData) { newData ->
                            setValue(Resource.error(newData))
                        }
                    } else {
                        async(Dispatchers.IO) {
                            saveCallResult(processResponse(response))
                        }.await()
                        val successData = MutableLiveData(withContext(Dispatchers.IO) { loadFromDb() })
                        result.addSource(successData) { newData ->
                            setValue(Resource.success(newData))
                        }
                    }
                }
            }
        }
    }

    private fun setValue(newValue: Resource<ResultType>) {
        // Skips emitting when the new Resource equals the current one, so observers see no
        // duplicate updates.
        if (result.value != newValue) {
            result.value = newValue
        }
    }
}
