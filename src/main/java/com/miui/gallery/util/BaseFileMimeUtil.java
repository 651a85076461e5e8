/*
 * Maps a path's extension to a mime type through Android's MimeTypeMap, and tells video mime types
 * apart.
 */
package com.miui.gallery.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class BaseFileMimeUtil {

    private BaseFileMimeUtil() {
    }

    /**
     * @return the mime type for the file's extension, or null when the extension is unknown
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // Rejects no dot, a trailing dot, or a dot only in a directory name: "/a.b/file" has a '/'
        // after its dot.
        if (dot < 0 || dot == path.length() - 1 || path.indexOf('/', dot) >= 0) {
            return null;
        }
        // A fixed locale lowercases "IMG.JPG" to "jpg" whatever the device language.
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isVideoFromMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video/");
    }
}
