/*
 * Packs a list of image files into an uncompressed zip under the uploadFile directory and, when
 * the zip is larger than SPLIT_BORDER, cuts it into numbered part files. compressAndSplit drives
 * the flow. It reuses an existing non-empty zip of the same name; otherwise it first swaps paths
 * of missing sources for copies in temp_pic (ensureFixUploadFilePath with fixPath), then zips with
 * doCompress, then splits with getBlockFileList. deleteUploadFileByTrainId works on a background
 * pool and deletes files in uploadFile whose names are not on a keep list built from
 * AiImageDBHelper records.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.text.TextUtils
import android.util.Log
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.IoUtils
import com.miui.gallery.util.concurrent.ThreadManager
import com.miui.gallery.util.logger.DefaultLogger
import com.miui.gallery.util.logger.logw
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseFileInfo
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.depend.util.Utils
import com.xiaomi.hyper.aiphoto.util.FileUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 文件压缩与分段工具
 */
abstract class ZipUtils {
    companion object {
        private val TAG = "ZipUtils"
        /**
         * The split size in bytes is 3 * 1024 * 1024 = 3,145,728 when
         * BaseBuildUtil.isInternational() holds, else 10,485,760. getBlockFileList allocates one
         * buffer of this full size.
         */
        private val BASE_SPLIT: Int = if (BaseBuildUtil.isInternational()) 3 else 10
        internal val SPLIT_BORDER: Int = BASE_SPLIT * 1024 * 1024

        /**
         * 压缩并分段
         *
         * @param uploadMetaDataInfoList 图片信息列表
         * @param uploadFileInfoList 压缩文件的路径列表
         * @param albumName 相册名称
         * @param uploadFileName 压缩包文件名称，为空就以当前时间戳加albumName的hash值为文件名
         * @return 压缩失败时返回null
         */
        fun compressAndSplit(
            uploadMetaDataInfoList: ArrayList<AiUploadBaseImageInfo>,
            uploadFileInfoList: ArrayList<String>,
            albumName: String,
            uploadFileName: String
        ): AiUploadFile? {
            val startTime = System.currentTimeMillis()
            // An empty name gives "<current millis>_<albumName.hashCode()>". Such a name seldom
            // matches an existing zip, so the reuse branch below mostly applies when the caller
            // passes a name.
            val zipFileName = if (TextUtils.isEmpty(uploadFileName)) System.currentTimeMillis().toString() + "_" + albumName.hashCode() else uploadFileName
            val photoZipFilePath = createAndGetPhotoZipFilePath(zipFileName)
            val zipFile = File(photoZipFilePath)
            var zipResult = false
            // A non-empty zip with this name is trusted as is. Path fixing and compression are
            // skipped, so uploadFileInfoList keeps its original paths in this branch.
            if (zipFile.exists() && zipFile.length() > 0) {
                zipResult = true
            } else {
                // ensureFixUploadFilePath edits the caller's uploadFileInfoList in place, and
                // fixPath may overwrite sha256 on the caller's metadata objects.
                ensureFixUploadFilePath(uploadFileInfoList, uploadMetaDataInfoList)
                val tempSrcFileList = ArrayList<String>()
                tempSrcFileList.addAll(uploadFileInfoList)
                zipResult = doCompress(tempSrcFileList, photoZipFilePath)
            }
            // hasFile is read after the paths are fixed. With an empty path list, the unsplit
            // branch describes the zip but gives it no part entries.
            val hasFile = uploadFileInfoList.isNotEmpty()
            if (!zipResult) {
                DefaultLogger.w(TAG, "compressAndSplit:compress fail")
                return null
            }
            val baseFile: AiUploadFile
            // The comparison is strict, so a zip of exactly SPLIT_BORDER bytes stays whole.
            // Example at 3 MB: a 7,340,032-byte zip becomes part1 and part2 of 3,145,728 bytes
            // each and part3 of 1,048,576 bytes.
            if (zipFile.length() > SPLIT_BORDER) {
                val zipFileLength = zipFile.length()
                val zipFileHash = FileUtils.getSha256(photoZipFilePath)
                // A failed split makes the whole call return null. Parts written before the
                // failure stay on disk.
                val baseFileList = getBlockFileList(zipFile) ?: return null
                baseFile = AiUploadFile(photoZipFilePath, zipFileLength, zipFileHash, uploadMetaDataInfoList, baseFileList)
            } else {
                val fileList = ArrayList<AiUploadBaseFileInfo>()
                if (hasFile) {
                    // The unsplit zip is listed as its own single part with index 1, so callers
                    // see the same part-list shape as in the split case.
                    fileList.add(AiUploadBaseFileInfo(photoZipFilePath, zipFile.length(), FileUtils.getSha256(photoZipFilePath), 1))
                }
                baseFile = AiUploadFile(photoZipFilePath, zipFile.length(), FileUtils.getSha256(photoZipFilePath), uploadMetaDataInfoList, fileList)
            }
            DefaultLogger.d(TAG, "compressAndSplit:cost time is ${System.currentTimeMillis() - startTime}")
            return baseFile
        }

        /**
         * 在使用上传功能之前检查路径是否真实存在
         * 可能出于某些原因，媒体库返回的真实路径并没有文件存在要规避这个问题
         *
         * @param uploadFileInfoList 路径列表
         * @param uploadMetaDataInfo 图片列表
         */
        private fun ensureFixUploadFilePath(
            uploadFileInfoList: ArrayList<String>,
            uploadMetaDataInfo: ArrayList<AiUploadBaseImageInfo>
        ) {
            val bitmapDirPath = createAndGetTempCompressBitmapPath()
            Log.d(TAG, "fixPath: path is $bitmapDirPath")
            for (info in uploadMetaDataInfo) {
                val pair = fixPath(info, bitmapDirPath)
                val srcPath = pair.first
                val desPath = pair.second
                // When both paths are equal, there is nothing to replace in the path list.
                if (TextUtils.equals(srcPath, desPath)) {
                    //路径没有变化不需要修复
                    continue
                }
                //替换UploadFileInfoList老的路径
                val srcPathIndex = uploadFileInfoList.indexOf(srcPath)
                // Only the first occurrence of srcPath is replaced, at the same index. This keeps
                // list order, so doCompress's entry-name prefixes stay the same. A srcPath that is
                // not in the list is ignored.
                if (srcPathIndex >= 0) {
                    uploadFileInfoList.removeAt(srcPathIndex)
                    uploadFileInfoList.add(srcPathIndex, desPath)
                }
            }
        }

        /**
         * 修复文件的完整路径，如果文件存在就直接使用，否则把图片copy到一个地方去
         *
         * @param info 图片信息
         * @param basePath 复制的目标文件夹
         * @return 返回一个pair，其中first是以前的路径，second是新的路径
         */
        private fun fixPath(info: AiUploadBaseImageInfo, basePath: String): Pair<String, String> {
            val srcPath = info.filePath
            // Any non-zero flag keeps the path unchanged without checking that the file exists.
            if (info.flag != 0) {
                return Pair(srcPath, srcPath)
            }
            if (AiFileUtils.isFileExist(srcPath)) {
                //文件存在，直接使用
                return Pair(srcPath, srcPath)
            }
            //文件不存在，重新复制到指定文件夹下，以路径的md5为文件名
            val srcFileMd5 = Utils.getMd5Hash(info.filePath)
            val fileSuffix = AiFileUtils.getFileSuffix(srcPath)
            val fileName = if (fileSuffix != null && fileSuffix.isNotEmpty()) "$srcFileMd5.$fileSuffix" else srcFileMd5
            val file = File(basePath, fileName)
            // The copy result is only logged. The new path is returned whether or not the copy
            // succeeded.
            if (!file.exists()) {
                //文件夹下没有才需要copy
                val copyResult = AiFileUtils.copyFile(AiPhotoApp.sGetAndroidContext(), info.uri ?: AiFileUtils.getGalleryFileUri(srcPath),
                    file)
                DefaultLogger.w(
                    TAG,
                    "fixPath:copy result is $copyResult"
                )
            }
            val fileHash = FileUtils.getSha256(file.path)
            // The hash is stored on info so the metadata describes the copied file that gets
            // zipped.
            info.sha256 = fileHash
            return Pair(srcPath, file.path)
        }

        /**
         * 把文件按SPLIT_BORDER大小进行分块，分块完成的文件与原文件放在同一个目录下
         *
         * @param baseFile 需要分块的文件
         * @return 分块文件信息列表，分块失败时返回null
         */
        private fun getBlockFileList(baseFile: File): List<AiUploadBaseFileInfo>? {
            val fileList = ArrayList<AiUploadBaseFileInfo>()
            var inputStream: BufferedInputStream? = null
            try {
                inputStream = BufferedInputStream(FileInputStream(baseFile))
                // Each read fills at most SPLIT_BORDER bytes, and each read becomes one part, so
                // part sizes are whatever each read returned.
                val data = ByteArray(SPLIT_BORDER)
                var index = 1
                var len: Int
                while ((inputStream.read(data).also { len = it }) > 0) {
                    // 分块文件名 xxx.zip.part1这样的文件名
                    val blockFileName = baseFile.path + ".part" + index
                    // FileOutputStream truncates an existing part of the same name, so leftovers
                    // from an earlier split are overwritten.
                    val bos = BufferedOutputStream(FileOutputStream(blockFileName))
                    try {
                        bos.write(data, 0, len)
                        bos.flush()
                    } finally {
                        IoUtils.close(bos)
                    }
                    val blockFile = File(blockFileName)
                    // The length and hash are taken from the written part on disk, not from len.
                    val blockFileLength = blockFile.length()
                    val blockFileHash = FileUtils.getSha256(blockFileName)
                    fileList.add(AiUploadBaseFileInfo(blockFileName, blockFileLength, blockFileHash, index))
                    index++
                }
            } catch (e: Exception) {
                // On an error, no part list is returned, so an incomplete one is never uploaded.
                DefaultLogger.e(TAG, "getBlockFileList:exception $e")
                return null
            } finally {
                IoUtils.close(inputStream)
            }
            return fileList
        }

        /**
         * 执行压缩动作
         *
         * @param srcFiles 需要压缩的文件路径列表
         * @param photoZipFilePath 压缩包路径
         * @return 是否压缩成功
         */
        private fun doCompress(srcFiles: List<String>, photoZipFilePath: String): Boolean {
            val zipOutputFile = File(photoZipFilePath)
            var zos: ZipOutputStream? = null
            try {
                zos = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipOutputFile), 32 * 1024))
                // Entries are stored at level 0, so the zip size is roughly the sum of the inputs
                // plus headers. This is the size compared with SPLIT_BORDER.
                zos.setLevel(Deflater.NO_COMPRESSION)
                val data = ByteArray(32 * 1024)
                srcFiles.forEachIndexed { index, s -> //遍历每一个file，压缩
                    var inputStream: BufferedInputStream? = null
                    try {
                        val file = File(s)
                        // Skipped entries still use up their index. For example, [a.jpg, missing,
                        // c.jpg] yields entries "0_a.jpg" and "2_c.jpg".
                        if (!file.exists() || file.isDirectory) {
                            return@forEachIndexed
                        }
                        inputStream = BufferedInputStream(FileInputStream(file), 32 * 1024)
                        // The index prefix keeps entry names unique when two sources share a file
                        // name.
                        zos.putNextEntry(ZipEntry("${index}_${file.name}"))
                        var len: Int
                        // read returns -1 only at end of stream, and a 0-byte read writes nothing.
                        while ((inputStream.read(data).also { len = it }) >= 0) {
                            zos.write(data, 0, len)
                        }
                    } catch (e: java.lang.Exception) {
                        "compress file maybe failed: $s".logw(TAG)
                    } finally {
                        IoUtils.close(inputStream)
                    }
                }
                // The result is true even when single files were skipped or failed. Only an
                // exception outside the per-file handling returns false, such as finishing the
                // zip on a full disk.
                zos.finish()
                return true
            } catch (e: java.lang.Exception) {
                DefaultLogger.e(TAG, e)
            } finally {
                IoUtils.close(zos)
            }
            // A partial zip is removed, so a later call with the same name does not reuse it.
            zipOutputFile.delete()
            return false
        }

        /**
         * 获取照片压缩包路径以及相关目录准备
         * 照片压缩包统一放在AiCreation目录的uploadFile目录下
         *
         * @param zipFileName 压缩文件名字
         * @return 压缩包路径
         */
        fun createAndGetPhotoZipFilePath(zipFileName: String): String {
            // The same directory path is rebuilt in deleteAllUploadFile, so both must stay in
            // sync.
            val photoZipDirPath = StorageConstants.RELATIVE_PATH_AI_CREATION + File.separator + "uploadFile"
            val photoZipDir = File(photoZipDirPath)
            if (!photoZipDir.exists()) {
                //创建上一级文件夹
                val mkParentFile = photoZipDir.mkdirs()
                DefaultLogger.i(TAG, "getPhotoZipFilePath: mkdirs result is $mkParentFile")
            }
            DefaultLogger.d(TAG, "getPhotoZipFilePath: zip parent folder is exists ${photoZipDir.exists()}")
            // For example, name "abc" gives "<AI creation dir>/uploadFile/abc.zip", and
            // getBlockFileList writes "abc.zip.part1", "abc.zip.part2", and so on beside it.
            return photoZipDirPath + File.separator + zipFileName + ".zip"
        }

        /**
         * 获取临时图片文件夹路径，不存在时创建
         *
         * @return 临时图片文件夹路径
         */
        fun createAndGetTempCompressBitmapPath(): String {
            val tempPicDirPath = StorageConstants.RELATIVE_PATH_AI_CREATION + File.separator + "temp_pic"
            val tempPicDir = File(tempPicDirPath)
            if (!tempPicDir.exists()) {
                //创建上一级文件夹
                val mkParentFile = tempPicDir.mkdirs()
                DefaultLogger.i(TAG, "createAndGetTempCompressBitmapPath: mkdirs result is $mkParentFile")
            }
            return tempPicDirPath
        }

        /**
         * 清理数据，ByTaskId就不走了，全量吧
         */
        fun deleteUploadFileByTrainId(personImageId: String? = null) {
            // The work is queued and the method returns at once. Nothing orders it against a
            // concurrent compressAndSplit writing into the same directory.
            ThreadManager.getMiscPool().asExecutorService().execute {
                val personImageFiles = ArrayList<PersonImage>()
                personImageFiles.addAll(AiImageDBHelper.queryUploadFileFailImage())
                val uploadFileNameList = ArrayList<String?>()
                for (image in personImageFiles) {
                    // Records whose imageToken equals personImageId are left off the keep list, so
                    // their files get deleted. TextUtils.equals treats two nulls as equal, so with
                    // the default null id, only records with a null token are left off.
                    if (!TextUtils.equals(image.imageToken, personImageId)) {
                        uploadFileNameList.add(AiImageDataWrapUtils.getUploadFileNameFromExtra(image.extras))
                    }
                }
                deleteAllUploadFile(uploadFileNameList)
            }
        }

        /**
         * 删除uploadFile目录下不在列表中的文件
         */
        private fun deleteAllUploadFile(uploadFileNameList: List<String?>) {
            val dirPath = StorageConstants.RELATIVE_PATH_AI_CREATION + File.separator + "uploadFile"
            val dirFile = File(dirPath)
            // Only a directory is scanned. A null from listFiles means nothing is deleted.
            if (dirFile.exists() && !dirFile.isFile) {
                val files = dirFile.listFiles()
                if (files == null) {
                    return
                }
                files.forEach {
                    // Matching is exact on File.name, so a part file survives only if its own
                    // name, such as "abc.zip.part1", is on the list.
                    if (!uploadFileNameList.contains(it.name)) {
                        AiGalleryUtil.deleteFile(it)
                    }
                }
            }
        }
    }
}
