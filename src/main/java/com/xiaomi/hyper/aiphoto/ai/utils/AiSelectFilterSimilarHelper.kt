/*
 * Flags a media item as similar when another item of the same cluster was seen earlier. Each
 * cluster group id is looked up through the gallery provider, and the first item of a cluster
 * records that id in a per-instance list. removeItem takes the cluster out of the list again.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.database.Cursor
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.provider.GalleryContract
import com.xiaomi.hyper.aiphoto.util.SafeDBUtil

class AiSelectFilterSimilarHelper {
    private val similarClusterList = ArrayList<Long>()

    private fun getClusterId(mediaId: Long): Long {
        return SafeDBUtil.safeQuery(
            AiPhotoApp.sGetAndroidContext(),
            GalleryContract.AUTHORITY_URI.buildUpon().appendPath("cluster_id").build(),
            arrayOf("clusterGroupId"),
            "mediaId=?",
            arrayOf(mediaId.toString()),
            null,
            object : SafeDBUtil.QueryHandler<Long> {
                override fun handle(cursor: Cursor?): Long? {
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            return cursor.getLong(cursor.getColumnIndexOrThrow("clusterGroupId"))
                        }
                    }
                    // No cursor or no matching row gives -1, which hasSimilarPhoto treats as
                    // having no cluster.
                    return -1
                }
            }
        )
    }

    fun hasSimilarPhoto(mediaId: Long): Boolean {
        val clusterId = getClusterId(mediaId)
        if (clusterId != -1L && clusterId != 0L) {
            // Example: the first item of cluster 7 records 7 and gets false, and the next item of
            // cluster 7 gets true.
            if (!similarClusterList.contains(clusterId)) {
                similarClusterList.add(clusterId)
            } else {
                return true
            }
        }
        return false
    }

    fun removeItem(mediaId: Long) {
        similarClusterList.remove(getClusterId(mediaId))
    }
}
