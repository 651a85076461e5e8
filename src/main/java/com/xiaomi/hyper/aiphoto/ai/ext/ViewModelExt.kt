/*
 * Starts coroutines on viewModelScope with optional error and cleanup blocks. The short launch
 * form forwards to the full one with an empty context, so both share the same logging and finally
 * handling.
 */
package com.xiaomi.hyper.aiphoto.ai.ext

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun ViewModel.launch(
    scope: suspend CoroutineScope.() -> Unit,
    context: CoroutineContext = EmptyCoroutineContext,
    exceptionScope: suspend CoroutineScope.() -> Unit = {},
    finallyScope: suspend CoroutineScope.() -> Unit = {}) {
    viewModelScope.launch(context) {
        try {
            scope.invoke(this)
        } catch (e: Exception) {
            Log.e("ViewModelLaunch", "launch: exception is ", e)
            exceptionScope.invoke(this)
        } finally {
            finallyScope.invoke(this)
        }
    }
}

/**
 * launch { ... }: the block alone, run on viewModelScope like the form above.
 */
fun ViewModel.launch(scope: suspend CoroutineScope.() -> Unit) = launch(scope, EmptyCoroutineContext)
