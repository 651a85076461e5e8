/*
 * Backs DocumentFile with a java.io.File: each query reads the file system when called, and
 * nothing is cached. Children from createFile, createDirectory and listFiles take this document as
 * parent and share no other state with it. renameTo replaces the held File, so getOriginPath,
 * getUri and getName follow the new name afterwards.
 */
package androidx.documentfile.provider;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A DocumentFile over a plain java.io.File (the app's own copy of a raw document: it lives in this
 * package because DocumentFile's constructor is package-private). It knows the path it was made
 * for, so a file operation can scan that path when the file changes.
 */
public class GalleryRawDocumentFile extends DocumentFile {
    /**
     * Not final because a successful renameTo points it at the renamed file.
     */
    private File mFile;

    public GalleryRawDocumentFile(@Nullable DocumentFile parent, @NonNull File file) {
        super(parent);
        mFile = file;
    }

    public String getOriginPath() {
        return mFile.getAbsolutePath();
    }

    @Nullable
    @Override
    public DocumentFile createFile(@NonNull String mimeType, @NonNull String displayName) {
        // Like the platform's raw documents: the extension of the mime type is added when the name
        // lacks it.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // The check ignores case, e.g. "photo" with image/jpeg becomes "photo.jpg", while
        // "Photo.JPG" stays as it is; an unknown mime type adds nothing.
        if (extension != null && !displayName.toLowerCase(Locale.US).endsWith("." + extension)) {
            displayName += "." + extension;
        }
        File target = new File(mFile, displayName);
        try {
            // createNewFile gives false when the name is taken; an existing regular file is then
            // reused, but a directory of that name gives null.
            if (target.createNewFile() || target.isFile()) {
                return new GalleryRawDocumentFile(this, target);
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Nullable
    @Override
    public DocumentFile createDirectory(@NonNull String displayName) {
        File target = new File(mFile, displayName);
        // An existing directory is reused; mkdir creates only the last level, so a missing parent
        // gives null.
        if (target.isDirectory() || target.mkdir()) {
            return new GalleryRawDocumentFile(this, target);
        }
        return null;
    }

    @NonNull
    @Override
    public Uri getUri() {
        return Uri.fromFile(mFile);
    }

    @Override
    public String getName() {
        return mFile.getName();
    }

    @Nullable
    @Override
    public String getType() {
        // Directories have no mime type; a file without a dot, or with an unknown extension, is
        // reported as application/octet-stream.
        if (mFile.isDirectory()) {
            return null;
        }
        String name = mFile.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // The extension is lowercased first, e.g. "a.PNG" is looked up as "png".
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isFile() {
        return mFile.isFile();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return mFile.canWrite();
    }

    @Override
    public boolean delete() {
        if (mFile.isDirectory()) {
            // Children go first because File.delete fails on a directory that isn't empty; their
            // results are ignored, so the return value is that of this file's own delete.
            File[] children = mFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    new GalleryRawDocumentFile(this, child).delete();
                }
            }
        }
        return mFile.delete();
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @NonNull
    @Override
    public DocumentFile[] listFiles() {
        List<DocumentFile> results = new ArrayList<>();
        File[] files = mFile.listFiles();
        // listFiles gives null for a plain file or on an I/O error, which yields an empty array.
        if (files != null) {
            for (File file : files) {
                results.add(new GalleryRawDocumentFile(this, file));
            }
        }
        return results.toArray(new DocumentFile[0]);
    }

    @Override
    public boolean renameTo(@NonNull String displayName) {
        // The new name stays in the same parent directory.
        File target = new File(mFile.getParentFile(), displayName);
        if (mFile.renameTo(target)) {
            // The held File changes only when the rename succeeded.
            mFile = target;
            return true;
        }
        return false;
    }
}
