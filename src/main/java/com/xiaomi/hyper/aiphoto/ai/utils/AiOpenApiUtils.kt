package com.xiaomi.hyper.aiphoto.ai.utils

import android.util.Base64
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * Creates one picture of a theme from the person's photo (POST /api/ai/create/image, see
 * docs/ai-service.md). Blocking: call off the main thread.
 */
object AiOpenApiUtils {
    private const val TAG = "AiOpenApiUtils"

    /**
     * @param file the person's photo: the AI image's head image, a local path (perhaps marked
     * "default#") or the service's http(s) URL
     * @param showMode 4 when all four pictures are made again, 1 for one picture
     * @param uuid the creation the picture belongs to
     * @return mData is the picture as base64 text
     */
    @JvmStatic
    fun doRequest(file: String, showMode: Int, uuid: String, theme: Theme): AsyncResult<String> {
        val bytes = try {
            val path = AiImageDataWrapUtils.getRealDefaultAvatar(file)
            if (path.startsWith("http")) URL(path).readBytes() else File(path).readBytes()
        } catch (e: Exception) {
            DefaultLogger.e(TAG, "doRequest: cannot read the photo", e)
            return AsyncResult.create(RequestUtils.ERROR_EXCEPTION)
        }
        val data = JSONObject()
            .put("imageData", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("showMode", showMode)
            .put("requestId", uuid)
            .put("themeId", theme.id)
            .put("sceneName", theme.sceneName)
        val result = RequestUtils.postRequest("/api/ai/create/image", data)
        val imageData = result.mData?.optString("imageData")
        return when {
            result.mError != 0 -> AsyncResult.create(result.mError)
            imageData.isNullOrEmpty() -> AsyncResult.create(RequestUtils.ERROR_NO_RESPONSE)
            else -> AsyncResult.create(0, imageData)
        }
    }
}
