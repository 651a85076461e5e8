package com.xiaomi.hyper.aiphoto.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.gallery.util.logger.DefaultLogger;

/**
 * Content-provider queries and deletes whose cursor is always closed. The safe forms log a failure
 * (a missing provider, a refused permission) instead of throwing it.
 */
public final class SafeDBUtil {
    private static final String TAG = "SafeDBUtil";

    private SafeDBUtil() {
    }

    /** Reads a cursor, which is null when the provider gave none. */
    public interface QueryHandler<T> {
        T handle(Cursor cursor);
    }

    /** The handler's result; on a failure the handler gets a null cursor. */
    public static <T> T safeQuery(Context context, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder, QueryHandler<T> handler) {
        try {
            return queryOrThrow(context, uri, projection, selection, selectionArgs, sortOrder, handler);
        } catch (RuntimeException e) {
            DefaultLogger.w(TAG, "safeQuery " + uri + ": " + e);
            return handler.handle(null);
        }
    }

    public static <T> T queryOrThrow(Context context, Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder, QueryHandler<T> handler) {
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder)) {
            return handler.handle(cursor);
        }
    }

    /** The number of rows deleted, or -1 on a failure. */
    public static int safeDelete(Context context, Uri uri, String where, String[] selectionArgs) {
        try {
            return context.getContentResolver().delete(uri, where, selectionArgs);
        } catch (RuntimeException e) {
            DefaultLogger.w(TAG, "safeDelete " + uri + ": " + e);
            return -1;
        }
    }
}
