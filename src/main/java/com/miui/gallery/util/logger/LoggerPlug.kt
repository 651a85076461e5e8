/*
 * Logs the receiver string at debug, info or warning level through DefaultLogger and returns it
 * unchanged for chaining.
 */
package com.miui.gallery.util.logger

/**
 * 打印接收者字符串并原样返回，便于链式调用
 */

inline fun String.logd(tag: String = "", content: String = "") = this.apply {
    "${if (tag.isEmpty()) this else "$content $this"}".run {
        // An empty tag logs the receiver alone; otherwise content is prefixed, e.g. tag "T",
        // content "x", receiver "a" logs "x a".
        DefaultLogger.d(tag, this)
    }
}

inline fun String.logi(tag: String = "", content: String = "") = this.apply {
    "${if (tag.isEmpty()) this else "$content $this"}".run {
        DefaultLogger.i(tag, this)
    }
}

inline fun String.logw(tag: String = "", content: String = "") = this.apply {
    "${if (tag.isEmpty()) this else "$content $this"}".run {
        DefaultLogger.w(tag, this)
    }
}
