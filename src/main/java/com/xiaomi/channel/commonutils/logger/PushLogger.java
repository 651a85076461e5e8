package com.xiaomi.channel.commonutils.logger;

import android.content.Context;
import android.util.Log;

import com.xiaomi.push.SystemUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Levels used here are 0 verbose, 1 debug, 2 info and 4 error. A message is emitted when its level
 * is at least logLevel.
 */
public abstract class PushLogger {
    private static Context context;
    /**
     * The default of 2 emits info and error but drops debug and verbose.
     */
    private static int logLevel = 2;
    private static boolean isDebugMode = false;
    /**
     * Holds the current process id, read once when the class loads.
     */
    static String tag = "XMPush-" + android.os.Process.myPid();
    /**
     * Made after tag is assigned, since it copies the tag when constructed.
     */
    private static LoggerInterface logger = new LogcatLogger();
    private static boolean useExternalLogger = false;
    private static final HashMap startTimes = new HashMap();
    private static final HashMap taskNames = new HashMap();
    private static final Integer invalidId = -1;
    private static AtomicInteger idCounter = new AtomicInteger(1);

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * These flags are only ever set to true here, so a later init never clears them.
     */
    public static void init(Context context2) {
        context = context2;
        if (SystemUtils.isExternalLoggerEnabled(context2)) {
            useExternalLogger = true;
        }
        if (SystemUtils.isDebugMode()) {
            isDebugMode = true;
        }
    }

    private static boolean shouldLog(int i) {
        return i >= logLevel || isLoggable();
    }

    private static boolean isLoggable() {
        return false;
    }

    private static String threadPrefix() {
        return "[Tid:" + Thread.currentThread().getId() + "] ";
    }

    private static String prefixTid(String str) {
        return threadPrefix() + str;
    }

    public static String formatWithTag(String str, String str2) {
        return "[" + str + "] " + str2;
    }

    private static String formatWithThread(String str, String str2) {
        return threadPrefix() + formatWithTag(str, str2);
    }

    /**
     * Arguments are appended with no separator: formatArgs("Net", "a", 1) on thread 7 gives
     * "[Tid:7] [Net] a1". Null or empty args leave just the prefix.
     */
    private static String formatArgs(String str, Object... objArr) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Tid:");
        sb.append(Thread.currentThread().getId());
        sb.append("] ");
        sb.append("[");
        sb.append(str);
        sb.append("] ");
        if (objArr != null && objArr.length > 0) {
            for (Object obj : objArr) {
                sb.append(obj);
            }
        }
        return sb.toString();
    }

    public static void logAtLevel(int i, String str) {
        if (i >= logLevel) {
            logger.log(str);
        } else if (isLoggable()) {
            Log.d("MyLog", "-->log(" + i + "): " + str);
        }
    }

    public static void logAtLevel(int i, String str, Throwable th) {
        if (i >= logLevel) {
            logger.log(str, th);
        } else if (isLoggable()) {
            Log.w("MyLog", "-->log(" + i + "): " + str, th);
        }
    }

    public static void logAtLevel(int i, Throwable th) {
        if (i >= logLevel) {
            logger.log("", th);
        } else if (isLoggable()) {
            Log.w("MyLog", "-->log(" + i + "): ", th);
        }
    }

    /**
     * Timing runs only when logLevel is 0 or 1; otherwise this returns -1, which endTiming
     * ignores. Real ids start at 2 because the counter begins at 1 and is incremented before use.
     */
    public static Integer startTiming(String str) {
        if (logLevel > 1) {
            return invalidId;
        }
        Integer valueOf = Integer.valueOf(idCounter.incrementAndGet());
        startTimes.put(valueOf, Long.valueOf(System.currentTimeMillis()));
        taskNames.put(valueOf, str);
        logger.log(str + " starts");
        return valueOf;
    }

    public static void endTiming(Integer num) {
        // Unknown or already ended ids, including -1, return here, so each id is reported at most
        // once.
        if (logLevel > 1 || !startTimes.containsKey(num)) {
            return;
        }
        long longValue = ((Long) startTimes.remove(num)).longValue();
        String str = (String) taskNames.remove(num);
        logger.log(str + " ends in " + (System.currentTimeMillis() - longValue) + " ms");
    }

    public static void debug(String str) {
        if (shouldLog(0)) {
            logAtLevel(1, prefixTid(str));
        }
    }

    public static void verbose(String str) {
        if (shouldLog(0)) {
            logAtLevel(0, prefixTid(str));
        }
    }

    public static void debugWithTag(String str, String str2) {
        if (shouldLog(1)) {
            logAtLevel(1, formatWithThread(str, str2));
        }
    }

    /**
     * Without an external logger the message goes straight to logcat at warn priority, and outside
     * debug mode it is also passed to info. With an external logger, only info sees it.
     */
    public static void warn(String str) {
        if (!useExternalLogger) {
            Log.w(tag, prefixTid(str));
            if (isDebugMode) {
                return;
            }
        }
        info(str);
    }

    public static void warnWithTag(String str, String str2) {
        if (!useExternalLogger) {
            Log.w(tag, formatWithThread(str, str2));
            if (isDebugMode) {
                return;
            }
        }
        infoWithTag(str, str2);
    }

    public static void error(String str) {
        if (shouldLog(4)) {
            logAtLevel(4, prefixTid(str));
        }
    }

    public static void errorWithTag(String str, String str2) {
        if (shouldLog(4)) {
            logAtLevel(4, formatWithThread(str, str2));
        }
    }

    public static void info(String str) {
        if (shouldLog(2)) {
            logAtLevel(2, prefixTid(str));
        }
    }

    public static void infoWithTag(String str, String str2) {
        if (shouldLog(2)) {
            logAtLevel(2, formatWithThread(str, str2));
        }
    }

    public static void infoFormat(String str, Object... objArr) {
        if (shouldLog(2)) {
            logAtLevel(2, formatArgs(str, objArr));
        }
    }

    public static void debugFormat(String str, Object... objArr) {
        if (shouldLog(1)) {
            logAtLevel(1, formatArgs(str, objArr));
        }
    }

    public static void error(Throwable th) {
        if (shouldLog(4)) {
            logAtLevel(4, th);
        }
    }

    public static void error(String str, Throwable th) {
        if (shouldLog(4)) {
            logAtLevel(4, prefixTid(str), th);
        }
    }
}
