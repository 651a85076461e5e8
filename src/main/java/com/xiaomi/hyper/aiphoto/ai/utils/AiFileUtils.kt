/*
 * File helpers for gallery images: suffix and existence checks, a content Uri built from a gallery
 * path, and a copy from a content Uri to a local file. copyFile opens the Uri read-only through
 * ContentResolver and hands its descriptor to doCopy, and any failure is logged and returns false.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.util.IoUtils

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

abstract class AiFileUtils {
    companion object {
        /**
         * get file suffix without the dot. such as: jpg png
         */
        fun getFileSuffix(filePath : String):String?{
            // Uses the last dot in the path: "x.tar.gz" gives "gz", "a." gives an empty string,
            // and a path with no dot gives null.
            val i = filePath.lastIndexOf(".")
            return if (i > -1) filePath.substring(i+1) else null
        }

        /**
         * check file is exist.
         * @param filePath : file path.
         */
        fun isFileExist(filePath : String):Boolean {
            return isFileExist(File(filePath))
        }

        /**
         * check file is exist.
         * @param file : check file.
         */
        fun isFileExist(file : File):Boolean {
            return file.exists()
        }

        /**
         * copy file to other path.
         *
         * @param context : use context
         * @param srcUri : src file Uri
         * @param targetFile : copy gallery which File object.
         */
        fun copyFile(context: Context, srcUri: Uri, targetFile: File): Boolean {
            var pfd: ParcelFileDescriptor? = null
            try {
                pfd = context.contentResolver.openFile(srcUri, "r", null)
                // A null descriptor or any exception yields false, and finally closes the
                // descriptor whether or not the copy succeeds.
                return if (pfd == null) false else this.doCopy(pfd.fileDescriptor, targetFile)
            } catch (e: Exception) {
                DefaultLogger.e("AiFileUtils", e)
            } finally {
                pfd?.close()
            }
            return false
        }

        private fun doCopy(fd: FileDescriptor, target: File): Boolean {
            // Any existing target is deleted first, so the result is the source's bytes only.
            if (target.exists()) {
                target.delete()
            }
            var fis: FileInputStream? = null
            var fos: FileOutputStream? = null
            try {
                fis = FileInputStream(fd)
                fos = FileOutputStream(target)
                val buffer = ByteArray(1024)
                var len: Int
                // Copies in 1024-byte chunks until read returns -1, writing only len bytes of each
                // chunk.
                while (fis.read(buffer).also { len = it } != -1) {
                    fos.write(buffer, 0, len)
                }
                return true
            } catch (e: Exception) {
                DefaultLogger.e("AiFileUtils", e)
            } finally {
                IoUtils.closeSilently(fos)
                IoUtils.closeSilently(fis)
            }
            return false
        }

        fun getGalleryFileUri(path: String?): Uri {
            if (path==null) return Uri.EMPTY
            // The path is appended directly after the authority, so it needs a leading slash, and
            // null maps to Uri.EMPTY.
            return Uri.parse("content://com.miui.gallery.search$path")
        }
    }
}
