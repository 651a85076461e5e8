/*
 * Looks the path up through ActionDependent with INSERT permission, then either accepts what is
 * already there or asks the parent directory's document to create the file under the path's last
 * name.
 */
package com.miui.gallery.storage.flow;

import androidx.documentfile.provider.DocumentFile;

import com.miui.gallery.storage.ActionDependent;
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy;
import com.miui.gallery.util.BaseFileMimeUtil;

import java.io.File;

/**
 * Creates an empty file at a path whose directory exists; an existing file counts as created.
 */
public class CreateAction {
    private final String mPath;
    private final ActionDependent mDependent;

    public CreateAction(String path, ActionDependent dependent) {
        mPath = path;
        mDependent = dependent;
    }

    public boolean run() {
        DocumentFile file = mDependent.getDocumentFile(mPath, IStoragePermissionStrategy.Permission.INSERT);
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            // A directory already at the path gives false, since only a regular file satisfies the
            // action.
            return file.isFile();
        }
        File target = new File(mPath);
        // A bare name such as "a.jpg" has no parent directory to create in, so it fails.
        DocumentFile parent = target.getParent() == null ? null
                : mDependent.getDocumentFile(target.getParent(), IStoragePermissionStrategy.Permission.INSERT);
        if (parent == null || !parent.isDirectory()) {
            return false;
        }
        String mimeType = BaseFileMimeUtil.getMimeType(mPath);
        // An unknown extension falls back to a generic binary type, and a null from createFile
        // becomes false.
        return parent.createFile(mimeType != null ? mimeType : "application/octet-stream", target.getName()) != null;
    }
}
