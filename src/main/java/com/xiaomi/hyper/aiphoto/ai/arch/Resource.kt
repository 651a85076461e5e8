/*
 * Pairs a Status with optional data. The error, loading and success factories only set the status,
 * so callers may attach partial or earlier data in any state.
 */
package com.xiaomi.hyper.aiphoto.ai.arch

/**
 * data may be null in any status.
 */
data class Resource<out T>(val status: Status, val data: T?) {
    companion object {
        fun <T> error(data: T?): Resource<T> {
            return Resource(Status.ERROR, data)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data)
        }

        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data)
        }

    }

}
