/*
 * Writes each message, with an optional throwable, to logcat at verbose priority under the
 * process-specific push tag.
 */
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

class LogcatLogger implements LoggerInterface {
    private String tag = PushLogger.tag;

    LogcatLogger() {
    }

    @Override // com.xiaomi.channel.commonutils.logger.LoggerInterface
    public void log(String msg) {
        Log.v(this.tag, msg);
    }

    @Override // com.xiaomi.channel.commonutils.logger.LoggerInterface
    public void log(String msg, Throwable th) {
        Log.v(this.tag, msg, th);
    }
}
