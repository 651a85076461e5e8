/*
 * Adapts a lambda into a LiveData Observer that forwards each onChanged value to it, exposing the
 * lambda as its FunctionAdapter delegate.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class AiCreationFragmentSamObserver (private val function: (t: Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        // Two wrappers count as equal when their wrapped functions are equal, whichever wrapper
        // instances hold them.
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode() = functionDelegate.hashCode()

    override fun onChanged(value: Any?) = function(value)
}
