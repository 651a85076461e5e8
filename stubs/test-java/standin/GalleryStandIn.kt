package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO

/**
 * Stand-in for the host gallery app's content provider (authority of provider/GalleryContract):
 * serves the photos and the people albums of a folder of images named by the setting
 * -Dgallery.dir (default stubs/test-data/gallery), one people album per subfolder, and keeps the
 * rows the app backs up under ai_image/1 (AI images) and ai_image/2 (creations) in memory.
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
                runCatching { c.getField("AUTHORITY_URI").get(null) }
                    .recoverCatching { c.getMethod("getAUTHORITY_URI").invoke(c.getField("INSTANCE").get(null)) }
                    .getOrNull()?.let { (it as Uri).authority }
            }
        }

        @JvmStatic
        fun register() {
            authority?.let { Robolectric.setupContentProvider(GalleryStandIn::class.java, it) }
        }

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
    }

    /** Rows the app backed up here, by ai_image kind (1 AI images, 2 creations). */
    private val backups = HashMap<Long, MutableList<ContentValues>>()

    override fun onCreate() = true

    override fun getType(uri: Uri) = if (uri.pathSegments.firstOrNull() == "ai_image") null else "image/jpeg"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val segments = uri.pathSegments
        val albums = albums()
        val photos = albums.flatMap { it.photos }
        return when {
            segments.firstOrNull() == "ai_image" -> {
                val rows = backups[segments.getOrNull(1)?.toLongOrNull() ?: 0L].orEmpty()
                val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
                MatrixCursor(columns).apply { rows.forEach { r -> addRow(columns.map { r.get(it) }) } }
            }
            // photos that look alike share a cluster: here, the photos with the same bytes
            segments.firstOrNull() == "cluster_id" -> cursor(projection, select(photos, selection, args)) { p, c ->
                if (c.equals("clusterGroupId", true)) photos.first { it.sha1 == p.sha1 }.id else photoValue(p, c)
            }
            segments.any { it.contains("people", true) || it.contains("person", true) || it.contains("face", true) } -> {
                val albumId = segments.mapNotNull { it.toLongOrNull() }.firstOrNull()
                if (albumId == null) cursor(projection, albums) { a, c -> albumValue(a, c) }
                else cursor(projection, select(albums.firstOrNull { it.id == albumId }?.photos.orEmpty(), selection, args)) { p, c -> photoValue(p, c) }
            }
            else -> {
                val id = segments.lastOrNull()?.toLongOrNull()
                cursor(projection, select(photos.filter { id == null || it.id == id }, selection, args)) { p, c -> photoValue(p, c) }
            }
        }
    }

    /** Photos named by an "_id IN (...)" / "_id = ?" selection, else all. */
    private fun select(photos: List<Photo>, selection: String?, args: Array<out String>?): List<Photo> {
        if (selection == null || !selection.contains("_id", true)) return photos
        val ids = (Regex("\\d+").findAll(selection.substringAfter("(", "")).map { it.value.toLong() } +
            args.orEmpty().mapNotNull { it.toLongOrNull() }).toSet()
        return photos.filter { it.id in ids }
    }

    private fun <T> cursor(projection: Array<out String>?, rows: List<T>, value: (T, String) -> Any?): Cursor {
        val columns = projection ?: arrayOf("_id")
        return MatrixCursor(columns).apply { rows.forEach { r -> addRow(columns.map { value(r, it) }) } }
    }

    private fun photoValue(p: Photo, column: String): Any? = when (column.lowercase()) {
        "_id", "id", "cloudid", "cloud_id", "serverid", "server_id" -> p.id
        "localfile", "_data", "local_file", "thumbnailfile", "thumbnail_file", "microthumbfile", "micro_thumbnail", "filepath" -> p.file.absolutePath
        "sha1" -> p.sha1
        "size", "filesize", "_size" -> p.file.length()
        "mimetype", "mime_type" -> "image/jpeg"
        "mixeddatetime", "datetaken", "date_taken", "datemodified", "date_modified" -> p.file.lastModified()
        "exifimagewidth", "width" -> p.width
        "exifimagelength", "height" -> p.height
        "localgroupid", "albumid", "album_id", "bucket_id", "groupid" -> p.album
        "title", "filename", "_display_name" -> p.file.name
        // the face: the middle of the picture
        "facexscale", "facescalex", "faceyscale", "facescaley" -> 0.2f
        "facewscale", "facescalew", "facehscale", "facescaleh" -> 0.6f
        "exiforientation", "orientation", "duration", "isfavorite", "specialtypeflags", "specialflag" -> 0
        else -> null
    }

    private fun albumValue(a: Album, column: String): Any? = when (column.lowercase()) {
        "_id", "id", "localid", "local_id", "serverid", "server_id", "peopleid", "people_id" -> a.id
        "name", "peoplename", "people_name", "album_name", "title" -> a.name
        "count", "facecount", "photocount", "imagecount", "face_count" -> a.photos.size
        "coverid", "cover_id" -> a.photos.firstOrNull()?.id
        else -> a.photos.firstOrNull()?.let { photoValue(it, column) }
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
