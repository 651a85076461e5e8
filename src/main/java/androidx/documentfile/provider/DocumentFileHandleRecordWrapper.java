/*
 * Records changes made through storage documents: every query is passed straight to the wrapped
 * document, and each successful create, delete or rename is reported with markDirty to the
 * ActionDependent set by injection. Children returned by createFile, createDirectory and listFiles
 * are wrapped the same way and share the parent's dependent, so changes anywhere below a recorded
 * document reach the same operation. injection has to run before the changes it should see; until
 * then changes go unreported.
 */
package androidx.documentfile.provider;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.gallery.storage.ActionDependent;

/**
 * Wraps the DocumentFile a storage strategy found for a path, and reports every change made
 * through it (create, delete, rename) to the file operation it was injected with, so that
 * operation scans the changed paths when it closes.
 */
public class DocumentFileHandleRecordWrapper extends DocumentFile {
    private final DocumentFile mWrapped;
    private final String mOriginPath;
    private ActionDependent mDependent;

    public DocumentFileHandleRecordWrapper(@NonNull DocumentFile wrapped, @NonNull String originPath) {
        // The wrapper takes the wrapped document's parent as its own, so getParentFile gives that
        // parent unwrapped.
        super(wrapped.getParentFile());
        mWrapped = wrapped;
        mOriginPath = originPath;
    }

    /**
     * @return the path this document was looked up by
     */
    public String getOriginPath() {
        return mOriginPath;
    }

    /**
     * Sets the file operation that records this document's changes.
     */
    public void injection(ActionDependent dependent) {
        mDependent = dependent;
    }

    private DocumentFile wrapChild(@Nullable DocumentFile child) {
        if (child == null) {
            return null;
        }
        // A raw document knows its own absolute path; any other child's path is built from this
        // wrapper's path and the child's name, e.g. "/sdcard/DCIM" and "a.jpg" give
        // "/sdcard/DCIM/a.jpg".
        String path = child instanceof GalleryRawDocumentFile
                ? ((GalleryRawDocumentFile) child).getOriginPath()
                : mOriginPath + "/" + child.getName();
        DocumentFileHandleRecordWrapper wrapper = new DocumentFileHandleRecordWrapper(child, path);
        // The child gets this wrapper's dependent, so its changes land in the same operation.
        wrapper.injection(mDependent);
        return wrapper;
    }

    private void changed(DocumentFile file) {
        // Nothing is recorded before injection, and a create that returned null records nothing.
        if (mDependent != null && file != null) {
            mDependent.markDirty(file);
        }
    }

    @Nullable
    @Override
    public DocumentFile createFile(@NonNull String mimeType, @NonNull String displayName) {
        DocumentFile created = wrapChild(mWrapped.createFile(mimeType, displayName));
        changed(created);
        return created;
    }

    @Nullable
    @Override
    public DocumentFile createDirectory(@NonNull String displayName) {
        DocumentFile created = wrapChild(mWrapped.createDirectory(displayName));
        changed(created);
        return created;
    }

    @NonNull
    @Override
    public Uri getUri() {
        return mWrapped.getUri();
    }

    @Nullable
    @Override
    public String getName() {
        return mWrapped.getName();
    }

    @Nullable
    @Override
    public String getType() {
        return mWrapped.getType();
    }

    @Override
    public boolean isDirectory() {
        return mWrapped.isDirectory();
    }

    @Override
    public boolean isFile() {
        return mWrapped.isFile();
    }

    @Override
    public boolean isVirtual() {
        return mWrapped.isVirtual();
    }

    @Override
    public long lastModified() {
        return mWrapped.lastModified();
    }

    @Override
    public long length() {
        return mWrapped.length();
    }

    @Override
    public boolean canRead() {
        return mWrapped.canRead();
    }

    @Override
    public boolean canWrite() {
        return mWrapped.canWrite();
    }

    @Override
    public boolean delete() {
        boolean deleted = mWrapped.delete();
        if (deleted) {
            // Only a successful delete is reported, and the wrapper itself is passed, carrying the
            // path it was looked up by.
            changed(this);
        }
        return deleted;
    }

    @Override
    public boolean exists() {
        return mWrapped.exists();
    }

    @NonNull
    @Override
    public DocumentFile[] listFiles() {
        DocumentFile[] files = mWrapped.listFiles();
        // The result keeps the wrapped list's order and length, with each entry wrapped and
        // sharing this dependent.
        DocumentFile[] wrapped = new DocumentFile[files.length];
        for (int i = 0; i < files.length; i++) {
            wrapped[i] = wrapChild(files[i]);
        }
        return wrapped;
    }

    @Override
    public boolean renameTo(@NonNull String displayName) {
        boolean renamed = mWrapped.renameTo(displayName);
        if (renamed) {
            // Both the wrapper and the wrapped document are reported; the wrapper keeps the path
            // it was looked up by, while a wrapped raw document already points at the new name.
            changed(this);
            changed(mWrapped);
        }
        return renamed;
    }

    /**
     * @return the document this one wraps
     */
    public DocumentFile getWrapped() {
        return mWrapped;
    }
}
