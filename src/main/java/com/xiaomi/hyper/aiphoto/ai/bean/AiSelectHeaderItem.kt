/*
 * Holds one header row's data for an AI photo-selection list: album name, image source and face
 * box, auto-cancel countdown, selected photo count and selection state.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import android.net.Uri
import com.miui.gallery.util.face.FaceRegionRectF
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel.SelectState
import com.xiaomi.hyper.aiphoto.depend.ext.DownloadType

/**
 * Calls AiSelectItem() with no argument, so type takes its default TYPE_HEADER; the var fields can
 * be changed in place after construction, while the val fields stay fixed.
 */
data class AiSelectHeaderItem(
    var albumName: String? = "", // 相册名称
    val bindUrl: String? = "", // 本地路径
    val downloadUri: Uri? = Uri.EMPTY, // 下载链接
    val downloadType: DownloadType? = DownloadType.THUMBNAIL, // 下载类型 大图还是缩略图
    val faceRegionRectF: FaceRegionRectF? = null, // 用于显示的人脸包围盒
    var countDownValue: Int = 20, // 自动取消倒计时
    var selectPhotoCount: Int = 0, // 筛选的照片数量
    val fileSize: Long = 0L,
    var selectState: SelectState = SelectState.NONE, // 头部是否选中
    var isUpdateImage: Boolean = false, // 是否需要尝试更新人脸缓存
    var exifOrientation: Int = 1, // 方向
) : AiSelectItem()
