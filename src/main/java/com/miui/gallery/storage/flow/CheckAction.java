package com.miui.gallery.storage.flow;

import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.miui.gallery.storage.ActionDependent;
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy;

import java.io.InputStream;

/**
 * Looks a path up for reading: run() tells whether it exists, then it can be opened.
 */
public class CheckAction {
    private final String mPath;
    private final ActionDependent mDependent;
    private DocumentFile mDocumentFile;

    public CheckAction(String path, ActionDependent dependent) {
        mPath = path;
        mDependent = dependent;
    }

    public boolean run() {
        mDocumentFile = mDependent.getDocumentFile(mPath, IStoragePermissionStrategy.Permission.QUERY);
        return mDocumentFile != null && mDocumentFile.exists();
    }

    /**
     * @return the document found by run(), null before run() or when the path can't be read
     */
    public DocumentFile getDocumentFile() {
        return mDocumentFile;
    }

    public InputStream getInputStream() {
        return mDocumentFile == null ? null : mDependent.openInputStream(mDocumentFile);
    }

    public ParcelFileDescriptor openReadFileDescriptor() {
        return mDocumentFile == null ? null : mDependent.openFileDescriptor(mDocumentFile, "r");
    }
}
