/*
 * Filters push log messages by numeric level, formats them, and writes them through the logger
 * field (logcat by default) or directly to logcat. Each public entry point checks its level first,
 * then adds the thread id and an optional bracketed tag, and hands the result to logAtLevel. The
 * external-logger and debug-mode flags start false, so warnings take the default route until init
 * sets them. startTiming and endTiming share two maps keyed by an increasing id.
 */
package com.xiaomi.channel.commonutils.logger;

import android.content.Context;
import android.util.Log;

import com.xiaomi.push.SystemUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PushLogger {
    private static Context context;
    /**
     * A message is written only when its level is at or above this value. The default 2 admits
     * info (2) and error (4) but drops debug (1) and verbose (0).
     */
    private static int logLevel = 2;
    private static boolean isDebugMode = false;
    /**
     * Includes the process id, e.g. "XMPush-1234" for pid 1234, so each process logs under its own
     * tag.
     */
    static String tag = "XMPush-" + android.os.Process.myPid();
    /**
     * Made after tag is assigned, since it copies the tag when constructed.
     */
    private static LoggerInterface logger = new LogcatLogger();
    private static boolean useExternalLogger = false;
    /**
     * Start times and task names share one timing id, and endTiming removes the entry from both
     * maps.
     */
    private static final HashMap startTimes = new HashMap();
    private static final HashMap taskNames = new HashMap();
    private static final Integer invalidId = -1;
    /**
     * Incremented before use, so the first timing id is 2 and never equals invalidId (-1).
     */
    private static AtomicInteger idCounter = new AtomicInteger(1);

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Only turns flags on; a later call whose checks fail does not clear them.
     */
    public static void init(Context appContext) {
        context = appContext;
        if (SystemUtils.isExternalLoggerEnabled(appContext)) {
            useExternalLogger = true;
        }
        if (SystemUtils.isDebugMode()) {
            isDebugMode = true;
        }
    }

    private static boolean shouldLog(int level) {
        // Runs before any string building, so filtered messages cost no concatenation.
        return level >= logLevel || isLoggable();
    }

    private static boolean isLoggable() {
        return false;
    }

    private static String threadPrefix() {
        return "[Tid:" + Thread.currentThread().getId() + "] ";
    }

    private static String prefixTid(String msg) {
        return threadPrefix() + msg;
    }

    public static String formatWithTag(String msgTag, String msg) {
        return "[" + msgTag + "] " + msg;
    }

    private static String formatWithThread(String msgTag, String msg) {
        return threadPrefix() + formatWithTag(msgTag, msg);
    }

    /**
     * Joins args with no separator, so tag "Net" with args ("code=", 5) gives "[Tid:N] [Net]
     * code=5". Null or empty args leave only the prefixes.
     */
    private static String formatArgs(String msgTag, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Tid:");
        sb.append(Thread.currentThread().getId());
        sb.append("] ");
        sb.append("[");
        sb.append(msgTag);
        sb.append("] ");
        if (args != null && args.length > 0) {
            for (Object arg : args) {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    public static void logAtLevel(int level, String msg) {
        if (level >= logLevel) {
            logger.log(msg);
        } else if (isLoggable()) {
            Log.d("MyLog", "-->log(" + level + "): " + msg);
        }
    }

    public static void logAtLevel(int level, String msg, Throwable th) {
        if (level >= logLevel) {
            logger.log(msg, th);
        } else if (isLoggable()) {
            Log.w("MyLog", "-->log(" + level + "): " + msg, th);
        }
    }

    public static void logAtLevel(int level, Throwable th) {
        if (level >= logLevel) {
            logger.log("", th);
        } else if (isLoggable()) {
            Log.w("MyLog", "-->log(" + level + "): ", th);
        }
    }

    public static Integer startTiming(String name) {
        // Timing is recorded only at logLevel 0 or 1. Otherwise it returns invalidId, which
        // endTiming ignores.
        if (logLevel > 1) {
            return invalidId;
        }
        Integer id = Integer.valueOf(idCounter.incrementAndGet());
        startTimes.put(id, Long.valueOf(System.currentTimeMillis()));
        taskNames.put(id, name);
        logger.log(name + " starts");
        return id;
    }

    public static void endTiming(Integer id) {
        // Unknown, invalid or already-ended ids return quietly, so a second endTiming call does
        // nothing.
        if (logLevel > 1 || !startTimes.containsKey(id)) {
            return;
        }
        // Uses wall-clock time: a start at 1000 and an end at 1250 logs "name ends in 250 ms".
        long startTime = ((Long) startTimes.remove(id)).longValue();
        String name = (String) taskNames.remove(id);
        logger.log(name + " ends in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public static void debug(String msg) {
        if (shouldLog(0)) {
            logAtLevel(1, prefixTid(msg));
        }
    }

    public static void verbose(String msg) {
        if (shouldLog(0)) {
            logAtLevel(0, prefixTid(msg));
        }
    }

    public static void debugWithTag(String msgTag, String msg) {
        if (shouldLog(1)) {
            logAtLevel(1, formatWithThread(msgTag, msg));
        }
    }

    public static void warn(String msg) {
        // Without an external logger, the warning always goes to logcat, and in debug mode it
        // stops there. Otherwise it also goes through info at level 2.
        if (!useExternalLogger) {
            Log.w(tag, prefixTid(msg));
            if (isDebugMode) {
                return;
            }
        }
        info(msg);
    }

    public static void warnWithTag(String msgTag, String msg) {
        if (!useExternalLogger) {
            Log.w(tag, formatWithThread(msgTag, msg));
            if (isDebugMode) {
                return;
            }
        }
        infoWithTag(msgTag, msg);
    }

    public static void error(String msg) {
        if (shouldLog(4)) {
            logAtLevel(4, prefixTid(msg));
        }
    }

    public static void errorWithTag(String msgTag, String msg) {
        if (shouldLog(4)) {
            logAtLevel(4, formatWithThread(msgTag, msg));
        }
    }

    public static void info(String msg) {
        if (shouldLog(2)) {
            logAtLevel(2, prefixTid(msg));
        }
    }

    public static void infoWithTag(String msgTag, String msg) {
        if (shouldLog(2)) {
            logAtLevel(2, formatWithThread(msgTag, msg));
        }
    }

    public static void infoFormat(String msgTag, Object... args) {
        if (shouldLog(2)) {
            logAtLevel(2, formatArgs(msgTag, args));
        }
    }

    public static void debugFormat(String msgTag, Object... args) {
        if (shouldLog(1)) {
            logAtLevel(1, formatArgs(msgTag, args));
        }
    }

    public static void error(Throwable th) {
        if (shouldLog(4)) {
            logAtLevel(4, th);
        }
    }

    /**
     * Unlike error(Throwable), which logs an empty message, this overload keeps the
     * thread-prefixed text beside the throwable.
     */
    public static void error(String msg, Throwable th) {
        if (shouldLog(4)) {
            logAtLevel(4, prefixTid(msg), th);
        }
    }
}
