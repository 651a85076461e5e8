/*
 * Declares direct storage operations on a DocumentFile: opening input and output streams and file
 * descriptors, and moving a file between two path strings. Every operation takes an
 * ActionDependent.
 */
package com.miui.gallery.storage.strategies.base

import android.os.ParcelFileDescriptor

import androidx.documentfile.provider.DocumentFile

import com.miui.gallery.storage.ActionDependent

import java.io.InputStream
import java.io.OutputStream

/**
 * This class enables the ability to directly operate storage through [DocumentFile].
 */
interface IExtendedStorageOperator {

    /**
     * Holds the same four values that moveFile takes as separate parameters.
     */
    data class MultiArgs(
        val src: String,
        val dst: String,
        val invokerTag: String,
        val dependent: ActionDependent
    )

    /**
     * The open operations return nullable results, so callers must handle null before reading or
     * writing.
     */
    fun openInputStream(
        documentFile: DocumentFile,
        dependent: ActionDependent
    ): InputStream?

    fun openOutputStream(
        documentFile: DocumentFile,
        dependent: ActionDependent
    ): OutputStream?

    fun openFileDescriptor(
        documentFile: DocumentFile,
        mode: String,
        dependent: ActionDependent
    ): ParcelFileDescriptor?

    fun moveFile(src: String, dst: String, invokerTag: String, dependent: ActionDependent): Boolean
}
