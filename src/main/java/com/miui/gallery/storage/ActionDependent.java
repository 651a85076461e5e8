/*
 * Callback surface that file actions and wrapped documents use to reach storage: resolve a path to
 * a document, open streams or descriptors, move files, and record or flush changed paths for media
 * scanning. FileOperation implements it by routing each call back into itself.
 */
package com.miui.gallery.storage;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.miui.gallery.storage.strategies.IStoragePermissionStrategy;

import java.io.InputStream;
import java.io.OutputStream;

public interface ActionDependent {
    @Nullable
    DocumentFile getDocumentFile(@NonNull String path, IStoragePermissionStrategy.Permission mode);

    void markDirty(@Nullable DocumentFile... file);

    boolean moveFile(@NonNull String from, @NonNull String to);

    void notifyMediaIfNeed(@Nullable DocumentFile documentFile);

    @Nullable
    ParcelFileDescriptor openFileDescriptor(@NonNull DocumentFile documentFile, @NonNull String mode);

    @Nullable
    InputStream openInputStream(@NonNull DocumentFile documentFile);

    @Nullable
    OutputStream openOutputStream(@NonNull DocumentFile documentFile);
}
