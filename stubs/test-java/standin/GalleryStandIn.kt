// Stand-in for the host gallery app's content provider; see the class comment.
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import javax.imageio.ImageIO

/**
 * Stand-in for the host gallery app's content provider (authority of provider/GalleryContract):
 * serves the photos of a folder of images named by the setting -Dgallery.dir (default
 * stubs/test-data/gallery) as its media items (cloud), and one people album per subfolder
 * (persons, person_items: one face per photo, in the middle of it); each photo is its own
 * cluster of similar photos unless another has the same bytes (cluster_id). The rows the app
 * backs up under ai_image/1 (AI images) and ai_image/2 (creations) are kept in memory.
 * Selections of the form "a = ? AND b IN (?, ?)" and one-column orders are honoured.
 * Also the gallery's file provider ([FILES_AUTHORITY]), which opens the file at a device path.
 * Registered by [register] (the Launcher and tests, through [StandIns]).
 */
class GalleryStandIn : ContentProvider() {

    /** A photo of the folder; [album] is its subfolder's album id. */
    class Photo(val id: Long, val file: File, val album: Long, val sha1: String, val width: Int, val height: Int)

    /** A people album: one subfolder. */
    class Album(val id: Long, val name: String, val photos: List<Photo>)

    companion object {
        /** GalleryContract.AUTHORITY_URI's authority (read by reflection while that class may be out of the build). */
        @JvmStatic
        val authority: String? by lazy {
            runCatching { Class.forName("com.xiaomi.hyper.aiphoto.provider.GalleryContract") }.getOrNull()?.let { c ->
                runCatching { c.getField("AUTHORITY_URI").get(null) }.getOrNull()?.let { (it as Uri).authority }
            }
        }

        /** Test code only: runs before each query with its uri (a test may hold a query back here). */
        @JvmStatic @Volatile
        var beforeQuery: ((Uri) -> Unit)? = null

        /** The gallery's file provider (ai/utils/AiFileUtils): serves the file at the path after it. */
        const val FILES_AUTHORITY = "com.miui.gallery.search"

        @JvmStatic
        fun register() {
            authority?.let { Robolectric.setupContentProvider(GalleryStandIn::class.java, it) }
            Robolectric.setupContentProvider(GalleryStandIn::class.java, FILES_AUTHORITY)
        }

        /** A device path on this machine: the device's /sdcard is the external storage. */
        @JvmStatic
        fun deviceFile(path: String): File =
            if (path.startsWith("/sdcard/")) File(Environment.getExternalStorageDirectory(), path.removePrefix("/sdcard/")) else File(path)

        /** The albums of the folder given by -Dgallery.dir, read afresh on each call. */
        @JvmStatic
        fun albums(): List<Album> {
            val dir = File(System.getProperty("gallery.dir", "stubs/test-data/gallery"))
            var nextPhoto = 0L
            return dir.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }.mapIndexed { i, sub ->
                val albumId = i + 1L
                Album(albumId, sub.name, sub.listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }.mapNotNull { f ->
                    val img = runCatching { ImageIO.read(f) }.getOrNull() ?: return@mapNotNull null
                    val sha1 = MessageDigest.getInstance("SHA-1").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
                    Photo(++nextPhoto, f, albumId, sha1, img.width, img.height)
                })
            }
        }

        private fun photoRow(p: Photo, album: Album): Map<String, Any?> = linkedMapOf(
            "_id" to p.id, "photo_id" to p.id, "serverId" to p.id, "sha1" to p.sha1,
            "localFile" to p.file.absolutePath, "thumbnailFile" to p.file.absolutePath, "microthumbfile" to p.file.absolutePath,
            "mimeType" to "image/jpeg", "size" to p.file.length(), "mixedDateTime" to (p.file.lastModified() / 1000).toInt(),
            "exifImageWidth" to p.width, "exifImageLength" to p.height, "exifOrientation" to 0, "duration" to 0,
            "isFavorite" to 0, "location" to null, "specialTypeFlags" to 0, "title" to p.file.name,
            "faceXScale" to 0.2f, "faceYScale" to 0.2f, "faceWScale" to 0.6f, "faceHScale" to 0.6f,
            "person_server_id" to album.id.toString(), "person_local_id" to album.id
        )
    }

    /** Rows the app backed up here, by ai_image kind (1 AI images, 2 creations). */
    private val backups = HashMap<Long, MutableList<ContentValues>>()

    override fun onCreate() = true

    override fun getType(uri: Uri) = if (uri.pathSegments.firstOrNull() == "ai_image") null else "image/jpeg"

    private fun rows(uri: Uri): List<Map<String, Any?>> {
        val albums = albums()
        val photos = albums.flatMap { a -> a.photos.map { photoRow(it, a) } }
        return when (uri.pathSegments.firstOrNull()) {
            "ai_image" -> backups[uri.pathSegments.getOrNull(1)?.toLongOrNull() ?: 0L].orEmpty()
                .map { v -> v.keySet().associateWith { v.get(it) } }
            "persons" -> albums.filter { it.photos.isNotEmpty() }.map { a ->
                photoRow(a.photos.first(), a) + mapOf(
                    "_id" to a.id, "serverId" to a.id.toString(), "name" to a.name, "visibility" to 1,
                    "face_count" to a.photos.size
                )
            }
            "person_items" -> photos
            "cluster_id" -> photos.map { p ->
                mapOf("mediaId" to p["_id"], "clusterGroupId" to photos.first { it["sha1"] == p["sha1"] }["_id"])
            }
            else -> uri.pathSegments.getOrNull(1)?.toLongOrNull().let { id -> photos.filter { id == null || it["_id"] == id } }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        beforeQuery?.invoke(uri)
        var rows = select(rows(uri), selection, args)
        order?.trim()?.split(Regex("\\s+"))?.let { o ->
            rows = rows.sortedWith(compareBy { (it[o[0]] as? Comparable<*>)?.toString()?.padStart(20) })
            if (o.getOrNull(1).equals("DESC", true)) rows = rows.reversed()
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
        return MatrixCursor(columns).apply { rows.forEach { r -> addRow(columns.map { r[it] }) } }
    }

    /** The rows meeting every "column = ?" and "column IN (?, ...)" of the selection. */
    private fun select(rows: List<Map<String, Any?>>, selection: String?, args: Array<out String>?): List<Map<String, Any?>> {
        if (selection.isNullOrBlank()) return rows
        val values = ArrayDeque(args.orEmpty().toList())
        val tests = selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { part ->
            val m = Regex("(\\w+)\\s*(=|IN)\\s*\\(?([^)]*)\\)?", RegexOption.IGNORE_CASE).find(part.trim())
                ?: throw IllegalArgumentException("selection $selection")
            val wanted = m.groupValues[3].split(",").map { it.trim() }.map { if (it == "?") values.removeFirst() else it.trim('\'') }
            m.groupValues[1] to wanted.toSet()
        }
        return rows.filter { r -> tests.all { (column, wanted) -> r[column]?.toString() in wanted } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = if (uri.authority == FILES_AUTHORITY) uri.path else rows(uri).firstOrNull()?.get("localFile") as? String
        return ParcelFileDescriptor.open(deviceFile(path ?: throw FileNotFoundException(uri.toString())), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val kind = uri.pathSegments.getOrNull(1)?.toLongOrNull() ?: return null
        val rows = backups.getOrPut(kind) { ArrayList() }
        rows += ContentValues(values)
        return Uri.withAppendedPath(uri, rows.size.toString())
    }

    /** ai_image/2 and /4 drop the backed-up creations, /3 the backed-up AI images. */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val kind = if (uri.pathSegments.getOrNull(1) == "3") 1L else 2L
        return backups.remove(kind)?.size ?: 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
