/*
 * Passes file paths to the Android media scanner so that their entries get indexed, through one
 * shared instance reached by getInstance. A single path is wrapped in a one-element list and takes
 * the same route as a batch. Each path is paired with a MIME type looked up from the path itself.
 * The scan is started asynchronously, and its completion callback only logs.
 */
package com.xiaomi.hyper.aiphoto.depend.core;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.miui.gallery.util.BaseFileMimeUtil;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;

import java.util.ArrayList;
import java.util.List;

public final class ScannerEngine {
    private static final String TAG = "ScannerEngine";

    public static ScannerEngine getInstance() {
        return ScannerEngineHolder.sInstance;
    }


    public void scanPathAsync(final String path, int flag) {
        ArrayList<String> filePaths = new ArrayList<>(1);
        filePaths.add(path);
        scanPathsAsync(filePaths, flag);
    }

    public void scanPathsAsync(List<String> filePaths, int flag) {
        // Null or empty input returns before the application context is fetched or any scan is
        // requested.
        if (filePaths == null || filePaths.isEmpty()) {
            return;
        }
        Application appContext = AiPhotoApp.Companion.sGetAndroidContext();
        try {
            String[] paths = new String[filePaths.size()];
            String[] types = new String[filePaths.size()];
            // paths and types are parallel arrays, so entry i of types must describe entry i of
            // paths when both are handed to the scanner.
            for (int i = 0, len = filePaths.size(); i < len; i++) {
                paths[i] = filePaths.get(i);
                types[i] = BaseFileMimeUtil.getMimeType(filePaths.get(i));
            }

            // The scanner calls the listener once for each scanned path, off the caller's thread,
            // so nothing here waits for indexing to finish.
            MediaScannerConnection.scanFile(appContext, paths, types, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d(TAG, "onScanCompleted: complete!");
                }
            });
        } catch (Exception e) {
            // Failures in type lookup or in starting the scan are logged and swallowed, and the
            // caller gets no signal.
            Log.e(TAG, "scanPathsAsync: exception ", e);
        }
    }

}
