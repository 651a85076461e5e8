/*
 * Copies AI creation images from the gallery's content provider into a local directory.
 * copyCreationPic and recoveryAvatarListFromProvider both pass each path to
 * recoverAvatarFromProvider. That method creates the directory, builds a content Uri from the
 * path, and then opens the Uri read-only in copyFile and streams the bytes in doCopy. A failed
 * copy is logged, and the caller gets back the original path instead of the local one.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.util.IoUtils

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

import org.json.JSONObject

abstract class AiCreationRecordPicWrapUtils {
    companion object {
        /**
         * Expects an object whose "imageInfo" array holds objects with an "imageUrl" string, and
         * null or empty input does nothing. A missing key or malformed JSON throws into the empty
         * catch, which also skips any items not yet copied.
         */
        fun copyCreationPic(style: String?) {
            if (style.isNullOrEmpty()) return
            try {
                val jsonObject = JSONObject(style!!)
                val jsonArray = jsonObject.getJSONArray("imageInfo")
                val length: Int? = jsonArray?.length()
                for (i in 0 until length!!) {
                    val imageUrlObj = jsonArray.getJSONObject(i)
                    val imageUrl = imageUrlObj.getString("imageUrl")
                    copyCreationPicByName(imageUrl)
                }
            } catch (e: Exception) {
            }
        }

        private fun copyCreationPicByName(imageUrl: String) {
            // Each imageUrl is used as a file name under this directory, and the copy result is
            // dropped.
            val picPath: String = "/sdcard//Android/data/com.miui.gallery/files/ai_creation/"
            recoverAvatarFromProvider(AiPhotoApp.sGetAndroidContext(), picPath + imageUrl)
        }
        /**
         * 从图库的provider中读取copy头像
         * 多个路径以逗号分隔
         */
        fun recoveryAvatarListFromProvider(context: Context, imgList: String?): String {
            // Paths are recovered in order and rejoined with commas: for "a.jpg,b.jpg", each entry
            // becomes its local copy path if copied or stays as written if not. Any exception
            // returns the input unchanged.
            if (imgList.isNullOrEmpty()) return imgList ?: ""
            try {
                val split = imgList.split(",")
                if (split.isEmpty()) return imgList
                val buffer = StringBuilder()
                val iterator = split.listIterator()
                if (iterator.hasNext()) {
                    var item: String?
                    buffer.append(recoverAvatarFromProvider(context, iterator.next()))
                    while (iterator.hasNext()) {
                        item = iterator.next()
                        buffer.append(",")
                        buffer.append(recoverAvatarFromProvider(context, item))
                    }
                    return buffer.toString()
                }
                return imgList
            } catch (e: Exception) {
                return imgList
            }
        }

        /**
         * 从图库provider复制图片到本地目录，失败时返回原路径
         */
        fun recoverAvatarFromProvider(context: Context, avatarPath: String): String {
            // The directory must exist before doCopy opens a FileOutputStream in it.
            ensureMkdirs()
            // Only the last path segment is kept, so /x/y/a.jpg is copied to
            // RELATIVE_PATH_AI_CREATION/a.jpg, replacing any earlier file of that name.
            val copyFile = File(StorageConstants.RELATIVE_PATH_AI_CREATION, File(avatarPath).name)
            val avatarUri = Uri.parse("content://com.miui.gallery.search" + avatarPath)
            val copyFileStatus = this.copyFile(context, avatarUri, copyFile)
            DefaultLogger.w("AiCreationRecordPicWrapUtils", "recoverAvatarFromProvider: result is $copyFileStatus")
            return if (copyFileStatus) copyFile.path else avatarPath
        }

        /**
         * copy文件
         */
        private fun copyFile(context: Context, srcUri: Uri, targetFile: File): Boolean {
            var pfd: ParcelFileDescriptor? = null
            try {
                // A null descriptor or any thrown exception yields false, and finally closes the
                // descriptor on every path.
                pfd = context.contentResolver.openFile(srcUri, "r", null)
                return if (pfd == null) false else this.doCopy(pfd.fileDescriptor, targetFile)
            } catch (e: Exception) {
                DefaultLogger.e("AiCreationRecordPicWrapUtils", e)
            } finally {
                pfd?.close()
            }
            return false
        }

        /**
         * 执行copy操作
         *
         * @param fd 源文件的fd
         * @param target 存储文件
         */
        private fun doCopy(fd: FileDescriptor, target: File): Boolean {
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
                // Reads 1024 bytes at a time until read returns -1, and writes only len bytes so a
                // short last chunk adds no stale buffer bytes.
                while (fis.read(buffer).also { len = it } != -1) {
                    fos.write(buffer, 0, len)
                }
                return true
            } catch (e: Exception) {
                DefaultLogger.e("AiCreationRecordPicWrapUtils", e)
            } finally {
                IoUtils.closeSilently(fos)
                IoUtils.closeSilently(fis)
            }
            return false
        }

        private fun ensureMkdirs(): File {
            val dirFile = File(StorageConstants.RELATIVE_PATH_AI_CREATION)
            if (!dirFile.exists()) {
                // mkdirs also creates missing parents, and its result is only logged, so a failure
                // surfaces later as a failed copy.
                val status = dirFile.mkdirs()
                DefaultLogger.w("AiCreationRecordPicWrapUtils", "getPicturePath: mkdirs result is $status")
            }
            return dirFile
        }
    }
}
