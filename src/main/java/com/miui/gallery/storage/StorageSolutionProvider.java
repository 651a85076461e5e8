/*
 * Serves storage access for the whole app as one instance made by init. Paths go to an ordered
 * list of strategies, wrapped in a multi-user proxy, and the first strategy to return a document
 * serves it. Streams and descriptors open a plain java.io.File when the document, wrapped or not,
 * is a GalleryRawDocumentFile, and otherwise go through the content resolver by URI. Permission
 * results from the system picker are turned into persisted URI grants. get throws until init has
 * run.
 */
package com.miui.gallery.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.DocumentFileHandleRecordWrapper;
import androidx.documentfile.provider.GalleryRawDocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.gallery.storage.strategies.IFilePathResolverStorageStrategyHolder;
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy;
import com.miui.gallery.storage.strategies.IStorageStrategy;
import com.miui.gallery.storage.strategies.android28.MIUIFileApiStorageStrategy;
import com.miui.gallery.storage.strategies.android30.ManageExternalStorageStrategy;
import com.miui.gallery.storage.strategies.base.IExtendedStorageOperator;
import com.miui.gallery.storage.strategies.base.MultiUserHackStorageStrategyHolderProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's storage solution: it finds documents for paths through its storage strategies and
 * opens, writes and moves them. Plain files are handled with java.io, other documents through
 * the content resolver. FileOperation reaches it through get(); init() sets it up at start.
 */
public class StorageSolutionProvider implements IExtendedStorageOperator {
    private static final String TAG = "StorageSolutionProvider";
    private static StorageSolutionProvider sInstance;

    private final Context mContext;
    private final IFilePathResolverStorageStrategyHolder mHolder;

    private StorageSolutionProvider(Context context) {
        mContext = context;
        StrategyHolder holder = new StrategyHolder(context);
        // Exactly one strategy is set up, chosen by platform version: from Android R the
        // manage-external-storage strategy, below it the MIUI file API one.
        holder.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? new ManageExternalStorageStrategy(context)
                : new MIUIFileApiStorageStrategy(context));
        mHolder = new MultiUserHackStorageStrategyHolderProxy(context, holder);
    }

    public static synchronized void init(Context context) {
        // Only the first context builds the instance; later calls keep it, but each call hands its
        // context to FileOperation again.
        if (sInstance == null) {
            sInstance = new StorageSolutionProvider(context);
        }
        FileOperation.injection(context);
    }

    public static synchronized StorageSolutionProvider get() {
        if (sInstance == null) {
            throw new IllegalStateException("StorageSolutionProvider.init was not called");
        }
        return sInstance;
    }

    @Nullable
    public DocumentFile getDocumentFile(@NonNull String path, IStoragePermissionStrategy.Permission mode, String invokerTag) {
        // The caller's tag goes in as the holder's first argument, which the holder uses in its
        // log line.
        return mHolder.getDocumentFile(invokerTag, path, mode, null);
    }

    /**
     * @return the plain file behind the document, or null when it is no plain file
     */
    @Nullable
    private static File toFile(DocumentFile document) {
        // Only one layer of wrapping is removed before the raw document check.
        DocumentFile target = document instanceof DocumentFileHandleRecordWrapper
                ? ((DocumentFileHandleRecordWrapper) document).getWrapped() : document;
        return target instanceof GalleryRawDocumentFile
                ? new File(((GalleryRawDocumentFile) target).getOriginPath()) : null;
    }

    @Nullable
    @Override
    public InputStream openInputStream(@NonNull DocumentFile documentFile, @NonNull ActionDependent dependent) {
        try {
            File file = toFile(documentFile);
            // A missing file or an unopenable URI is logged and gives null; the caller sees no
            // exception.
            return file != null ? new FileInputStream(file)
                    : mContext.getContentResolver().openInputStream(documentFile.getUri());
        } catch (FileNotFoundException e) {
            Log.w(TAG, "openInputStream: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    @Override
    public OutputStream openOutputStream(@NonNull DocumentFile documentFile, @NonNull ActionDependent dependent) {
        try {
            File file = toFile(documentFile);
            return file != null ? new FileOutputStream(file)
                    : mContext.getContentResolver().openOutputStream(documentFile.getUri());
        } catch (FileNotFoundException e) {
            Log.w(TAG, "openOutputStream: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFileDescriptor(@NonNull DocumentFile documentFile, @NonNull String mode,
                                                   @NonNull ActionDependent dependent) {
        try {
            File file = toFile(documentFile);
            // parseMode turns a mode string such as "r" or "rw" into descriptor flags, matching
            // the resolver's use of the same string.
            return file != null ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
                    : mContext.getContentResolver().openFileDescriptor(documentFile.getUri(), mode);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "openFileDescriptor: " + e.getMessage());
            return null;
        }
    }

    /**
     * Moves src to dst: a rename when both are on one file system, else a copy and a delete.
     * Both paths are marked changed.
     */
    @Override
    public boolean moveFile(@NonNull String src, @NonNull String dst, @NonNull String invokerTag,
                            @NonNull ActionDependent dependent) {
        // The source is asked for with delete permission since it goes away, the destination with
        // insert permission.
        DocumentFile from = dependent.getDocumentFile(src, IStoragePermissionStrategy.Permission.DELETE);
        DocumentFile to = dependent.getDocumentFile(dst, IStoragePermissionStrategy.Permission.INSERT);
        // The source must be an existing file and the destination must not exist yet, so nothing
        // is overwritten.
        if (from == null || to == null || !from.isFile() || to.exists()) {
            Log.w(TAG, invokerTag + ": can't move " + src + " to " + dst);
            return false;
        }
        // A plain rename is tried first on the raw paths; it fails across file systems or without
        // direct file access, and then the documents are copied and the source deleted.
        boolean moved = new File(src).renameTo(new File(dst));
        if (!moved) {
            moved = copy(from, to, dependent) && from.delete();
        }
        if (moved) {
            // Both documents are reported only when the move as a whole succeeded.
            dependent.markDirty(from, to);
        }
        return moved;
    }

    private boolean copy(DocumentFile from, DocumentFile to, ActionDependent dependent) {
        // Both streams are closed on every exit, including the null check and a failed copy.
        try (InputStream in = openInputStream(from, dependent); OutputStream out = openOutputStream(to, dependent)) {
            if (in == null || out == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the source; each chunk is written with the length
            // actually read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "copy failed", e);
            return false;
        }
    }

    public void onHandleRequestPermissionResult(@NonNull Fragment fragment, @Nullable Uri result) {
        mHolder.onHandleRequestPermissionResult(fragment, result);
    }

    public void onHandleRequestPermissionResult(@NonNull FragmentActivity activity, int requestCode, int resultCode,
                                                @Nullable Intent data) {
        mHolder.onHandleRequestPermissionResult(activity, requestCode, resultCode, data);
    }

    public void onHandleRequestPermissionResult(@NonNull FragmentActivity activity, @Nullable Uri result) {
        mHolder.onHandleRequestPermissionResult(activity, result);
    }

    /**
     * The ordered strategies: a path is served by the first strategy that grants the operation.
     */
    private static class StrategyHolder implements IFilePathResolverStorageStrategyHolder {
        private final Context mContext;
        private final List<IStorageStrategy> mStrategies = new ArrayList<>();

        StrategyHolder(Context context) {
            mContext = context;
        }

        @Nullable
        @Override
        public DocumentFile getDocumentFile(@NonNull String strategyOrder, @Nullable String path,
                                            @Nullable IStoragePermissionStrategy.Permission permission,
                                            @Nullable Bundle bundle) {
            // A null path gives null without asking any strategy or logging.
            if (path == null) {
                return null;
            }
            for (IStorageStrategy strategy : mStrategies) {
                DocumentFile file = strategy.getDocumentFile(path, permission, bundle);
                if (file != null) {
                    return file;
                }
            }
            // Reached only when every strategy returned null.
            Log.w(TAG, strategyOrder + ": no permission " + permission + " for " + path);
            return null;
        }

        @Override
        public void addAt(@NonNull IStorageStrategy strategy, int index) {
            mStrategies.add(index, strategy);
        }

        @Override
        public void append(@NonNull IStorageStrategy strategy) {
            mStrategies.add(strategy);
        }

        @Override
        public void onHandleRequestPermissionResult(@NonNull Fragment fragment, @Nullable Uri uri) {
            keepTreeAccess(uri);
        }

        @Override
        public void onHandleRequestPermissionResult(@NonNull FragmentActivity activity, int requestCode, int resultCode,
                                                    @Nullable Intent intent) {
            // Only an accepted request with a result intent carries a URI to keep.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                keepTreeAccess(intent.getData());
            }
        }

        @Override
        public void onHandleRequestPermissionResult(@NonNull FragmentActivity host, @Nullable Uri uri) {
            keepTreeAccess(uri);
        }

        private void keepTreeAccess(@Nullable Uri uri) {
            if (uri == null) {
                return;
            }
            try {
                // The read and write grant is made persistent, so access to the picked tree
                // outlives the current process.
                mContext.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                // A URI granted without the persistable flag throws here; that is logged and the
                // grant stays temporary.
                Log.w(TAG, "no persistable access to " + uri, e);
            }
        }
    }
}
