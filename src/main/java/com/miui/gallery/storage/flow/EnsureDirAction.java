package com.miui.gallery.storage.flow;

import androidx.documentfile.provider.DocumentFile;

import com.miui.gallery.storage.ActionDependent;
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy;

import java.io.File;

/**
 * Makes sure a directory exists, creating it and its missing parents. A file in its place fails
 * the action, unless force is set: then the file is deleted and the directory made.
 */
public class EnsureDirAction {
    private final String mPath;
    private final boolean mForce;
    private final ActionDependent mDependent;

    public EnsureDirAction(String path, boolean force, ActionDependent dependent) {
        mPath = path;
        mForce = force;
        mDependent = dependent;
    }

    public boolean run() {
        return ensure(new File(mPath));
    }

    private boolean ensure(File dir) {
        DocumentFile doc = mDependent.getDocumentFile(dir.getAbsolutePath(), IStoragePermissionStrategy.Permission.INSERT);
        if (doc == null) {
            return false;
        }
        if (doc.isDirectory()) {
            return true;
        }
        if (doc.exists() && (!mForce || !doc.delete())) {
            return false;
        }
        File parentDir = dir.getParentFile();
        if (parentDir == null || !ensure(parentDir)) {
            return false;
        }
        DocumentFile parent = mDependent.getDocumentFile(parentDir.getAbsolutePath(), IStoragePermissionStrategy.Permission.INSERT);
        return parent != null && parent.createDirectory(dir.getName()) != null;
    }
}
