/*
 * Groups storage writes into a scoped operation that collects the paths it changes and requests
 * media scans for them when it closes. begin creates an operation and pushes it on a per-thread
 * stack. A nested begin takes over the enclosing operation's pending paths, and closing the nested
 * one hands them back, so only the outermost close scans. Actions, wrapped documents and the
 * storage provider call back through an ActionDependent that forwards into this operation, so
 * their writes are recorded here.
 */
package com.miui.gallery.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.DocumentFileHandleRecordWrapper;
import androidx.documentfile.provider.GalleryRawDocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.gallery.storage.flow.CheckAction;
import com.miui.gallery.storage.flow.CreateAction;
import com.miui.gallery.storage.flow.EnsureDirAction;
import com.miui.gallery.storage.flow.MoveAction;
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy;
import com.miui.gallery.storage.utils.Utils;
import com.miui.gallery.util.FileHandleRecordHelper;
import com.miui.gallery.util.StaticContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class FileOperation implements AutoCloseable {
    /**
     * Per-thread stack of open operations; the top is the innermost one, which receives changes
     * handed back on close.
     */
    private static final ThreadLocal mNesting = new ThreadLocal();
    /**
     * Shared by all operations for media scans; set through injection, which falls back to the app
     * context when given null.
     */
    private static Context mContext;
    private final ActionDependent mDependent;
    private final String mInvokerTag;
    /**
     * When true, close scans each changed path one at a time; otherwise it passes the whole set in
     * one batched call.
     */
    private final boolean mSync;

    /**
     * Origin paths written but not yet scanned; because it is a set, a file written twice is
     * scanned once.
     */
    private final Set mChanged = new HashSet();

    private FileOperation(String invokerTag, boolean sync) {
        mSync = sync;
        mInvokerTag = invokerTag;
        // Adapter handed to actions and the storage provider so their callbacks land on this
        // instance and its changed-path set.
        mDependent = new ActionDependent() {
            @Override
            public DocumentFile getDocumentFile(@NonNull String path, IStoragePermissionStrategy.Permission mode) {
                return FileOperation.this.getDocumentFile(path, mode);
            }

            @Override
            public void markDirty(@Nullable DocumentFile... file) {
                FileOperation.this.markDirty(file);
            }

            @Override
            public boolean moveFile(@NonNull String from, @NonNull String to) {
                return FileOperation.this.moveFile(from, to);
            }

            @Override
            public void notifyMediaIfNeed(@Nullable DocumentFile documentFile) {
                FileOperation.this.notifyMediaIfNeed(documentFile);
            }

            @Override
            public ParcelFileDescriptor openFileDescriptor(@NonNull DocumentFile documentFile, @NonNull String mode) {
                return FileOperation.this.openFileDescriptor(documentFile, mode);
            }

            @Override
            public InputStream openInputStream(@NonNull DocumentFile documentFile) {
                return FileOperation.this.openInputStream(documentFile);
            }

            @Override
            public OutputStream openOutputStream(@NonNull DocumentFile documentFile) {
                return FileOperation.this.openOutputStream(documentFile);
            }
        };
    }

    /**
     * Attaches the adapter to a wrapped document so later work through it reports back here; a
     * document fetched for INSERT counts as changed at once. Documents of other types pass through
     * untouched.
     */
    private void afterGetDocument(DocumentFile root, IStoragePermissionStrategy.Permission mode) {
        if (root != null && (root instanceof DocumentFileHandleRecordWrapper)) {
            DocumentFileHandleRecordWrapper wrapper = (DocumentFileHandleRecordWrapper) root;
            wrapper.injection(mDependent);
            if (mode == IStoragePermissionStrategy.Permission.INSERT) {
                markDirty(root);
            }
        }
    }

    public static FileOperation begin(String invokerTag) {
        return begin(invokerTag, false);
    }

    public static FileOperation begin(String tag, String action) {
        return begin(FileHandleRecordHelper.appendInvokerTag(tag, action));
    }

    /**
     * Example: outer begins and writes A; inner begins and takes {A}, leaving outer empty; inner
     * writes B, giving {A,B}; inner close returns {A,B} to outer; outer close scans both.
     */
    public static FileOperation begin(String invokerTag, boolean sync) {
        FileOperation operation = new FileOperation(invokerTag, sync);
        Stack stack = (Stack) mNesting.get();
        if (stack == null) {
            stack = new Stack();
            mNesting.set(stack);
        }
        // A nested operation collects the pending changes of the enclosing one
        if (!stack.empty()) {
            operation.takeOver((FileOperation) stack.peek());
        }
        stack.add(operation);
        return operation;
    }

    protected static void injection(Context context) {
        mContext = context;
        if (mContext == null) {
            mContext = StaticContext.sGetAndroidContext();
        }
    }

    /**
     * Records the origin path of each wrapped or raw gallery document; a null array and other
     * document types are ignored, so their changes are never scanned.
     */
    final void markDirty(@Nullable DocumentFile... files) {
        if (files != null) {
            for (DocumentFile file : files) {
                if ((file instanceof DocumentFileHandleRecordWrapper)) {
                    DocumentFileHandleRecordWrapper wrapperFile = (DocumentFileHandleRecordWrapper) file;
                    mChanged.add(wrapperFile.getOriginPath());
                } else if ((file instanceof GalleryRawDocumentFile)) {
                    GalleryRawDocumentFile rawFile = (GalleryRawDocumentFile) file;
                    mChanged.add(rawFile.getOriginPath());
                }
            }
        }
    }

    /**
     * Passes the adapter so the provider can report the files the move touches back to this
     * operation.
     */
    final boolean moveFile(@NonNull String from, @NonNull String to) {
        return StorageSolutionProvider.get().moveFile(from, to, mInvokerTag, mDependent);
    }

    /**
     * Scans one changed path right away and drops it from the set so close does not scan it again;
     * unrecorded paths and non-wrapped documents are skipped.
     */
    final void notifyMediaIfNeed(@Nullable DocumentFile documentFile) {
        if (documentFile != null && (documentFile instanceof DocumentFileHandleRecordWrapper)) {
            DocumentFileHandleRecordWrapper wrapperFile = (DocumentFileHandleRecordWrapper) documentFile;
            String originPath = wrapperFile.getOriginPath();
            if (mChanged.contains(originPath)) {
                Utils.triggerMediaScan(mContext, originPath);
                mChanged.remove(originPath);
            }
        }
    }

    /**
     * These three overloads only forward permission results to the storage provider, unchanged.
     */
    public static void onHandleRequestPermissionResult(@NonNull Fragment fragment, @Nullable Uri result) {
        StorageSolutionProvider.get().onHandleRequestPermissionResult(fragment, result);
    }

    public static void onHandleRequestPermissionResult(@NonNull FragmentActivity activity, int requestCode, int resultCode, @Nullable Intent data) {
        StorageSolutionProvider.get().onHandleRequestPermissionResult(activity, requestCode, resultCode, data);
    }

    public static void onHandleRequestPermissionResult(@NonNull FragmentActivity activity, @Nullable Uri result) {
        StorageSolutionProvider.get().onHandleRequestPermissionResult(activity, result);
    }

    final ParcelFileDescriptor openFileDescriptor(@NonNull DocumentFile file, @NonNull String mode) {
        ParcelFileDescriptor descriptor = StorageSolutionProvider.get().openFileDescriptor(file, mode, mDependent);
        // Any mode containing w, such as w, rw or wt, marks the file changed, even if the
        // descriptor is null; a read-only r does not.
        if (mode.contains("w")) {
            markDirty(file);
        }
        return descriptor;
    }

    final InputStream openInputStream(@NonNull DocumentFile file) {
        return StorageSolutionProvider.get().openInputStream(file, mDependent);
    }

    /**
     * Moves rather than copies: the source set is cleared, so each pending path sits in one
     * operation and is scanned once.
     */
    private void takeOver(FileOperation operation) {
        mChanged.addAll(operation.mChanged);
        operation.mChanged.clear();
    }

    /**
     * The check, create, ensure-dir and move factories all bind their action to the adapter, so
     * the action's file work is recorded by this operation.
     */
    public CheckAction checkAction(String path) {
        return new CheckAction(path, mDependent);
    }

    @Override
    public void close() {
        ((Stack) mNesting.get()).pop();
        // Only the outermost operation triggers scans; an inner one defers to its parent.
        if (((Stack) mNesting.get()).empty()) {
            if (mChanged.size() > 0) {
                if (mSync) {
                    for (String path : (Set<String>) mChanged) {
                        Utils.triggerMediaScan(mContext, path);
                    }
                } else {
                    Utils.triggerMediaScan2(mContext, mChanged);
                }
                // Clearing stops this instance from scanning the same paths again.
                mChanged.clear();
            }
        } else {
            // Hand the pending changes back to the enclosing operation
            ((FileOperation) ((Stack) mNesting.get()).peek()).takeOver(this);
        }
    }

    public CreateAction createAction(String path) {
        return new CreateAction(path, mDependent);
    }

    public EnsureDirAction ensureDirAction(String path, boolean force) {
        return new EnsureDirAction(path, force, mDependent);
    }

    @Nullable
    public DocumentFile getDocumentFile(@NonNull String path, IStoragePermissionStrategy.Permission mode) {
        // The result may be null, which afterGetDocument ignores before it is returned.
        DocumentFile root = StorageSolutionProvider.get().getDocumentFile(path, mode, mInvokerTag);
        afterGetDocument(root, mode);
        return root;
    }

    public MoveAction moveAction(String path, String destination) {
        return new MoveAction(path, destination, mDependent);
    }

    /**
     * Unlike openFileDescriptor, every output stream marks the file changed, whether or not
     * anything is written.
     */
    public OutputStream openOutputStream(@NonNull DocumentFile file) {
        OutputStream stream = StorageSolutionProvider.get().openOutputStream(file, mDependent);
        markDirty(file);
        return stream;
    }
}
