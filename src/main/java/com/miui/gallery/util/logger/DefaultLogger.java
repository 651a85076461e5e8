/*
 * Forwards messages to android.util.Log at debug, info, warning and error level. The plain-message
 * forms log msg as given and turn null into "null". The varargs forms pass through format first.
 * The Throwable forms let Log add the stack trace.
 */
package com.miui.gallery.util.logger;

import android.util.Log;

import java.util.Locale;

/**
 * The app's logger: every message goes to android.util.Log under the caller's tag. A message
 * followed by arguments is a String.format pattern.
 */
public class DefaultLogger {

    private DefaultLogger() {
    }

    /**
     * With no arguments msg comes back untouched, so a lone % stays literal. A pattern that
     * clashes with its arguments, such as "%d" given "x", throws, and then the raw pattern is
     * logged instead. Locale.US keeps numbers written the same on every device.
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(Locale.US, msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * A single Throwable after msg picks this overload over the varargs one, so the stack trace is
     * logged instead of being formatted.
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, "", tr);
    }

    /**
     * Logs the stack of the calling thread at debug level, to show who reached this point.
     */
    public static void debugPrintStackMsg(String tag) {
        Log.d(tag, Log.getStackTraceString(new Throwable("stack of " + Thread.currentThread().getName())));
    }
}
