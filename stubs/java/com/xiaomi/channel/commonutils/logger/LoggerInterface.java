// Stand-in for the push SDK's LoggerInterface (com.xiaomi.channel.commonutils.logger): the sink
// PushLogger writes to (LogcatLogger implements it).
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String message);

    void log(String message, Throwable throwable);
}
