/*
 * Reads files by path and hashes them, decrypting locally encrypted files along the way. The two
 * digest methods check the file with DocumentFile, open it with getInputStreamByPath and feed the
 * stream to DigestUtils, returning null on any failure; getSha1 and getSha256 turn those bytes
 * into hex text. getInputStreamByPath sends paths ending in lsa through
 * SecretDecryptFileInputStreamWrapper, keyed by getLocalSecretKey, and plain paths through the
 * storage check's own stream. The key is process-wide state, taken from the app's package
 * signature and cached once set.
 */
package com.xiaomi.hyper.aiphoto.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.documentfile.provider.DocumentFile;

import com.miui.gallery.storage.FileOperation;
import com.miui.gallery.storage.flow.CheckAction;
import com.miui.gallery.util.BaseFileUtils;
import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.hyper.aiphoto.util.secret.SecretDecryptFileInputStreamWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import miuix.security.DigestUtils;
import miuix.text.utilities.ExtraTextUtils;

public abstract class FileUtils extends BaseFileUtils {
    /**
     * Guards the one-time derivation of localSecretKey; the fast path reads the key without taking
     * this lock.
     */
    private static final Object localSecretKeyLock = new Object();
    private static final String TAG = "FileUtils";

    /**
     * Volatile so a thread that sees a non-null key on the unlocked check also sees the filled
     * array it points to.
     */
    private static volatile byte[] localSecretKey;


    /**
     * Returns the raw SHA-1 digest bytes. Returns null when the path is not an existing regular
     * file, when no stream opens, or when reading throws.
     */
    public static byte[] getFileSha1(String filePath) {
        final long startTime = SystemClock.uptimeMillis();

        DocumentFile file = DocumentFile.fromFile(new File(filePath));

        // Checked before opening, so a missing path or a directory returns null with a debug log
        // instead of an error log.
        if (!file.exists() || !file.isFile()) {
            DefaultLogger.d(TAG, "File [%s] doesn't exist or is not a file", filePath);
            return null;
        }

        InputStream is = null;
        try {
            is = getInputStreamByPath(filePath);
            if (is == null) {
                DefaultLogger.e(TAG, "getSha1 for [%s] fail => InputStream null", filePath);
                return null;
            }
            return DigestUtils.get(is, "SHA-1");
        } catch (Exception e) {
            DefaultLogger.e(TAG, e);
            return null;
        } finally {
            long time = SystemClock.uptimeMillis() - startTime;
            // Hashing that takes longer than 100 ms of uptime is logged as a warning and anything
            // shorter at debug level, so slow files stand out. uptimeMillis is not affected by
            // wall-clock changes.
            if (time > 100) {
                DefaultLogger.w(TAG, "getSha1 for [%s] too long, costs [%d]", filePath, time);
            } else {
                DefaultLogger.d(TAG, "getSha1 for [%s] costs [%d]", filePath, time);
            }
            // Runs on every exit after the try begins, including the null returns, so an opened
            // stream is closed; is may still be null here.
            IoUtils.Companion.closeSilently(is);
        }
    }


    /**
     * Same steps as getFileSha1, but returns the SHA-256 digest bytes.
     */
    public static byte[] getFileSha256(String filePath) {
        final long startTime = SystemClock.uptimeMillis();

        DocumentFile file = DocumentFile.fromFile(new File(filePath));

        if (!file.exists() || !file.isFile()) {
            DefaultLogger.d(TAG, "File [%s] doesn't exist or is not a file", filePath);
            return null;
        }

        InputStream is = null;
        try {
            is = getInputStreamByPath(filePath);
            if (is == null) {
                DefaultLogger.e(TAG, "getSha1 for [%s] fail => InputStream null", filePath);
                return null;
            }
            return DigestUtils.get(is, "SHA-256");
        } catch (Exception e) {
            DefaultLogger.e(TAG, e);
            return null;
        } finally {
            long time = SystemClock.uptimeMillis() - startTime;
            if (time > 100) {
                DefaultLogger.w(TAG, "getSha1 for [%s] too long, costs [%d]", filePath, time);
            } else {
                DefaultLogger.d(TAG, "getSha1 for [%s] costs [%d]", filePath, time);
            }
            IoUtils.Companion.closeSilently(is);
        }
    }


    /**
     * Opens a readable stream for path, or throws IOException when the storage check fails or the
     * path is not a file. The FileOperation is closed as this method returns, before the caller
     * reads the returned stream.
     */
    public static InputStream getInputStreamByPath(String path) throws IOException {
        try (FileOperation operation = FileOperation.begin(TAG, "getInputStreamByPath")) {
            CheckAction checkAction = operation.checkAction(path);
            // Locally encrypted files are read through a decrypting wrapper
            if (path != null && (path.endsWith(".lsa") || path.endsWith("lsa"))) {
                // An encrypted path must pass the same existence and regular-file check before its
                // descriptor is opened.
                if (!checkAction.run() || !checkAction.getDocumentFile().isFile()) {
                    DefaultLogger.e(TAG, "getLocalEncryptedFileInputStream error => path[%s]", path);
                    throw new IOException("invalidate document");
                }
                ParcelFileDescriptor parcelFileDescriptor = checkAction.openReadFileDescriptor();
                // The stored length is passed with the descriptor and the key to build the
                // decrypting stream.
                long fileLength = checkAction.getDocumentFile().length();
                return new SecretDecryptFileInputStreamWrapper.Builder(parcelFileDescriptor)
                        .fileSize(fileLength)
                        .isVideo(false)
                        .secretKey(getLocalSecretKey())
                        .build();

            }

            // Unencrypted paths are checked the same way and read through the check's own input
            // stream.
            if (!checkAction.run() || !checkAction.getDocumentFile().isFile()) {
                DefaultLogger.e(TAG, "File [%s] doesn't exist or is not a file", path);
                throw new IOException("invalidate document");
            }
            return checkAction.getInputStream();

        }
    }

    /**
     * Double-checked lazy init: the unlocked null test skips the lock once the key exists, and the
     * second test inside stops two threads from both deriving it. If the package lookup fails, the
     * key stays null and null is returned, so each later call tries again.
     */
    public static byte[] getLocalSecretKey() {
        if (localSecretKey == null) {
            synchronized (localSecretKeyLock) {
                Context context = AiPhotoApp.Companion.sGetAndroidContext();
                PackageInfo pi;
                try {
                    pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
                    if (pi != null && localSecretKey == null) {
                        // The key is the first 16 bytes of the app's signature, published only
                        // once filled
                        byte[] key = new byte[16];
                        System.arraycopy(pi.signatures[0].toByteArray(), 0, key, 0, 16);
                        localSecretKey = key;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    DefaultLogger.e(TAG, "getLocalSecretKey error, use default");
                }
            }
        }
        return localSecretKey;
    }

    public static String getSha1(String path) {
        // Hex form of the SHA-1 digest from getFileSha1.
        return ExtraTextUtils.toHexReadable(getFileSha1(path));
    }

    public static String getSha256(String path) {
        byte[] sha256 = getFileSha256(path);
        // Returns an empty string when the digest could not be computed, so callers test for
        // emptiness rather than null.
        if (sha256 == null) {
            return "";
        }
        return ExtraTextUtils.toHexReadable(sha256);
    }

}
