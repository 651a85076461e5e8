/*
 * Encrypts and uploads the block files of an AI upload, with one pool task per block.
 * readyUploadFile decodes the Base64 key and IV from UploadMeta, submits each block to the request
 * pool and hands the futures to the caller. Each task reads its block, and doUpload encrypts it
 * with AES-GCM into a .temp file, deletes the plain block, uploads with one retry and deletes the
 * temp file on success. The caller sees results as Pair(status, bytes) through the callback.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.util.Base64
import com.miui.gallery.util.IoUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseFileInfo
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta
import com.xiaomi.hyper.aiphoto.listener.Consumer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Future
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

abstract class AiUploadFileUtil {
    companion object {

        /**
         * Reads the whole file into memory, and a missing file or any read error gives null.
         */
        private fun getFileByteArray(file: File): ByteArray? {
            if (!file.exists()) {
                return null
            }
            var fis: FileInputStream? = null
            return try {
                fis = FileInputStream(file)
                fis.readBytes()
            } catch (e: Throwable) {
                DefaultLogger.e("AiUploadFileUtil", "getFileByteArray:exception $e", e)
                null
            } finally {
                IoUtils.close(fis)
            }
        }

        /**
         * 文件准备上传
         *
         * @param uploadFile 上传的信息
         * @param uploadMeta 上传文件秘钥，iv等信息
         */
        fun readyUploadFile(
            uploadFile: AiUploadFile,
            uploadMeta: UploadMeta,
            futureList: ArrayList<Future<*>>?,
            callBack: Consumer<Pair<Int, Long>>?,
        ) {
            // 获取秘钥和向量
            val key = AESUtil.loadKey(Base64.decode(uploadMeta.key, Base64.DEFAULT))
            // The key and the GCM parameters are decoded once here and shared by every block task.
            val gcmParameterSpec =
                AESUtil.loadGCMParameterSpec(Base64.decode(uploadMeta.options.iv, Base64.DEFAULT))
            // With no blocks, success with zero bytes is reported at once and no task is
            // submitted.
            if (uploadFile.blockInfo.isNotEmpty()) {
                for (baseInfo in uploadFile.blockInfo) {
                    DefaultLogger.d("AiUploadFileUtil", "ready to upload ${baseInfo.fileIndex}")
                    // The task runs on a pool thread, so the callback is called there. A block
                    // that finishes reports once: (1, fileSize) when the upload succeeds, and (-1,
                    // 0) when the upload fails or the block file cannot be read.
                    val f = AiThreadManager.requestPool.asExecutorService().submit {
                        // 1 表示上传成功，-1 表示上传失败
                        var uploadSingleBlockResult = 0
                        val originFile = File(baseInfo.filePath)
                        val bs = getFileByteArray(originFile)
                        if (bs != null) {
                            val res =
                                doUpload(bs, key, gcmParameterSpec, baseInfo, originFile, uploadMeta)
                            DefaultLogger.w(
                                "AiUploadFileUtil",
                                "readyUploadFile: upload part is ${baseInfo.fileIndex} uploadResult is $res"
                            )
                            if (res) {
                                callBack?.consume(Pair(1, baseInfo.fileSize))
                            } else {
                                callBack?.consume(Pair(-1, 0L))
                            }
                        } else {
                            // Reached when the block file is missing or unreadable, and no upload
                            // is tried.
                            uploadSingleBlockResult = -1
                        }
                        if (uploadSingleBlockResult == -1) {
                            callBack?.consume(Pair(-1, 0L))
                        }
                    }
                    // Lets the caller wait for or cancel the block tasks; when the list is null
                    // the futures are not kept.
                    futureList?.add(f)
                }
            } else {
                callBack?.consume(Pair(1, 0L))
            }
        }

        /**
         * Returns true only if an upload attempt succeeded. The plain block is deleted only after
         * a non-empty encrypted temp file exists. The temp file stays on disk when both attempts
         * fail.
         */
        private fun doUpload(
            originBs: ByteArray,
            key: SecretKey,
            gcs: GCMParameterSpec,
            baseInfo: AiUploadBaseFileInfo,
            originFile: File,
            uploadMeta: UploadMeta,
        ): Boolean {
            var uploadResult: Boolean

            // 加密文件(单个分片)
            val encryptStart = System.currentTimeMillis()
            val encryptBytes = AESUtil.encrypt(originBs, key, gcs)
            val tempFile = saveEncryptByteToFile("${baseInfo.filePath}.temp", encryptBytes)
            if (tempFile.exists() && tempFile.length() > 0) {
                // 成功生成加密文件之后删除原文件
                AiGalleryUtil.deleteFile(originFile)
            }
            val uploadStart = System.currentTimeMillis()
            DefaultLogger.d("AiUploadFileUtil", "doUpload:encrypt cost time is ${uploadStart - encryptStart}")

            // 上传文件
            uploadResult = RequestUtils.uploadFile(tempFile, uploadMeta.trainId, baseInfo.fileIndex)
            // At most two attempts are made, both with the same temp file.
            if (!uploadResult) {
                DefaultLogger.w("AiUploadFileUtil", "doUpload:retry upload")
                uploadResult = RequestUtils.uploadFile(tempFile, uploadMeta.trainId, baseInfo.fileIndex)
            }
            val uploadEnd = System.currentTimeMillis()
            DefaultLogger.d("AiUploadFileUtil", "doUpload:upload cost time is ${uploadEnd - uploadStart}")
            DefaultLogger.w("AiUploadFileUtil", "doUpload:upload result is $uploadResult, index is ${baseInfo.fileIndex}")
            // 上传成功之后删除临时文件
            if (uploadResult) {
                tempFile.delete()
            }
            return uploadResult
        }

        /**
         * 将 ByteArray 内容存入到文件中
         *
         * @param filePath 存入到文件路径
         * @param bs 将要存入到文件中的内容
         * @return 持有数据的文件
         */
        private fun saveEncryptByteToFile(filePath: String, bs: ByteArray): File {
            // 创建一个文件
            val file = File(filePath)
            // Any old file at this path is removed first. A write error removes the partial file,
            // so the returned file is then absent and the plain block is kept.
            if (file.exists()) {
                file.delete()
            }
            var fos: FileOutputStream? = null
            // 写入字节到文件
            try {
                fos = FileOutputStream(file)
                fos.write(bs)
                fos.flush()
            } catch (e: Exception) {
                DefaultLogger.e("AiUploadFileUtil", e)
                file.delete()
            } finally {
                IoUtils.close(fos)
            }
            // The File is returned even when writing failed, and doUpload checks existence and
            // length before deleting the plain block.
            return file
        }

    }
}
