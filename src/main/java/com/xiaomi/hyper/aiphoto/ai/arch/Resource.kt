package com.xiaomi.hyper.aiphoto.ai.arch

/**
 * data may be null in any status; readers must cast it themselves.
 */
data class Resource(val status: Status, val data: Any?) {
    companion object {
        fun error(data: Any?): Resource {
            return Resource(Status.ERROR, data)
        }

        fun loading(data: Any?): Resource {
            return Resource(Status.LOADING, data)
        }

        fun success(data: Any?): Resource {
            return Resource(Status.SUCCESS, data)
        }

    }

}
