package com.xiaomi.hyper.aiphoto.ai

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.bean.fromCursorToSelectPhotoItem
import com.xiaomi.hyper.aiphoto.depend.bean.PeopleItem
import com.xiaomi.hyper.aiphoto.provider.GalleryContract
import com.xiaomi.hyper.aiphoto.util.SafeDBUtil
import com.xiaomi.hyper.aiphoto.AiPhotoApp

/**
 * Reads the Gallery's people albums and photos through its provider (GalleryContract). Photo rows
 * carry the columns fromCursorToSelectPhotoItem reads; a person row names the album (serverId,
 * _id, name, visibility) and its cover photo with the face region in it.
 */
object AiPersonAlbumDataHelper {

    fun hasPersonAlbum(context: Context): Boolean =
        queryShownPersonAlbum(context, emptyList(), 1, false).isNotEmpty()

    /**
     * The people albums, the largest first, at most limit of them (0: all); hidden albums only with
     * includeHidden. An album whose "serverId,localId" is the people id of a stored AI image is
     * marked as having one.
     */
    @SuppressLint("Range")
    fun queryShownPersonAlbum(context: Context, faces: List<PersonImage>, limit: Int, includeHidden: Boolean): List<PeopleItem> {
        val people = SafeDBUtil.safeQuery(
            context, GalleryContract.PeopleFace.PERSONS_URI, null,
            if (includeHidden) null else "visibility = ?", if (includeHidden) null else arrayOf("1"),
            "face_count DESC"
        ) { cursor ->
            val list = ArrayList<PeopleItem>()
            while (cursor != null && cursor.moveToNext() && (limit <= 0 || list.size < limit)) {
                list.add(toPeopleItem(cursor))
            }
            list
        } ?: emptyList()
        people.forEach { item ->
            faces.find { it.peopleId == "${item.serverId},${item.localId}" }?.let {
                item.isHasAiImage = true
                item.aiImageStatus = it.status
            }
        }
        return people
    }

    /** The photos of one person, by its server id or, without one, its local id. */
    fun queryPeopleAlbumContent(context: Context, serverId: String, localId: String): List<AiSelectPhotoItem> {
        val byServerId = serverId.isNotEmpty()
        return queryPhotos(
            context, GalleryContract.PeopleFace.PERSON_ITEMS_URI,
            if (byServerId) "person_server_id = ?" else "person_local_id = ?",
            arrayOf(if (byServerId) serverId else localId)
        )
    }

    /** Photos by their ids, comma separated ("12,34"); unknown or empty ids give none. */
    fun queryPhotoByIds(ids: String): List<AiSelectPhotoItem> {
        val idList = ids.split(",").map { it.trim() }.filter { it.toLongOrNull() != null }
        if (idList.isEmpty()) {
            return emptyList()
        }
        val selection = "_id IN (" + idList.joinToString(",") { "?" } + ")"
        return queryPhotos(AiPhotoApp.sGetAndroidContext(), GalleryContract.Cloud.CLOUD_URI, selection, idList.toTypedArray())
    }

    private fun queryPhotos(context: Context, uri: android.net.Uri, selection: String, args: Array<String>): List<AiSelectPhotoItem> {
        return SafeDBUtil.safeQuery(context, uri, null, selection, args, "mixedDateTime DESC") { cursor ->
            val list = ArrayList<AiSelectPhotoItem>()
            while (cursor != null && cursor.moveToNext()) {
                list.add(fromCursorToSelectPhotoItem(cursor).apply {
                    localPath = localFile?.takeIf { it.isNotEmpty() } ?: thumbnailFile ?: ""
                })
            }
            list
        } ?: emptyList()
    }

    @SuppressLint("Range")
    private fun toPeopleItem(cursor: Cursor): PeopleItem = PeopleItem(
        serverId = cursor.getString(cursor.getColumnIndex("serverId")),
        localId = cursor.getLong(cursor.getColumnIndex("_id")),
        name = cursor.getString(cursor.getColumnIndex("name")),
        cloudId = cursor.getLong(cursor.getColumnIndex("photo_id")),
        thumbFile = cursor.getString(cursor.getColumnIndex("thumbnailFile")),
        localFile = cursor.getString(cursor.getColumnIndex("localFile")),
        microThumbFile = cursor.getString(cursor.getColumnIndex("microthumbfile")),
        size = cursor.getLong(cursor.getColumnIndex("size")),
        exifOrientation = cursor.getInt(cursor.getColumnIndex("exifOrientation")),
        faceXScale = cursor.getFloat(cursor.getColumnIndex("faceXScale")),
        faceYScale = cursor.getFloat(cursor.getColumnIndex("faceYScale")),
        faceWScale = cursor.getFloat(cursor.getColumnIndex("faceWScale")),
        faceHScale = cursor.getFloat(cursor.getColumnIndex("faceHScale"))
    )
}
