/*
 * Tests RecoverDataUtils.recoverData, which does four things: it copies the gallery provider's
 * backup rows under paths 1 and 2 into ai_photo.db as PersonImage and CreationRecord rows, copies
 * the files those rows name into the local AI creation folder, sets two preference flags and
 * deletes the provider rows. Setup writes three files into the gallery folder through
 * GalleryStandIn and backs up one row of each kind for token train-1. The entity manager singleton
 * is reset both before and after each test, so every test opens the database afresh.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.miui.gallery.preference.PreferenceHelper
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.utils.RecoverDataUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.dao.base.Entity
import com.xiaomi.hyper.aiphoto.provider.GalleryContract
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.GalleryStandIn
import standin.StandIns
import java.io.File

/** J23: the gallery app's AI rows and their files move into ai_photo.db once, then leave the provider. */
@RunWith(RobolectricTestRunner::class)
class J23MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The absolute folder that the backed-up rows name their files under. Recovery must rewrite
     * these names to local paths.
     */
    private val galleryDir = "/sdcard/Android/data/com.miui.gallery/files/ai_creation/"
    /**
     * Base URI of the backups. Path 1 under it holds image rows and path 2 holds creation records.
     */
    private val backup = GalleryContract.AUTHORITY_URI.buildUpon().appendPath("ai_image").build()

    @Before fun galleryWithBackups() {
        // Resets before the test as well, in case an earlier test left the manager open.
        resetSingleton()
        StandIns.start(app)
        // the gallery's own files, served by its file provider
        val dir = GalleryStandIn.deviceFile(galleryDir).apply { mkdirs() }
        // Each file holds its own name as bytes, so a copy can be checked by its content.
        listOf("avatar.jpg", "a1.jpg", "pic.jpg").forEach { File(dir, it).writeBytes(it.toByteArray()) }
        backUp("train-1")
    }

    @After fun resetSingleton() =
        GalleryEntityManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    private fun backUp(token: String) {
        // The image row: state 90 must come back as the image status, and avatar and avatar_lists
        // are absolute gallery paths.
        app.contentResolver.insert(Uri.withAppendedPath(backup, "1"), ContentValues().apply {
            put("image_people_name", "Ann"); put("image_token", token); put("media_ids", "1,2"); put("extras", "{}")
            put("state", 90); put("people_id", "p-1"); put("avatar", galleryDir + "avatar.jpg"); put("avatar_lists", galleryDir + "a1.jpg")
        })
        app.contentResolver.insert(Uri.withAppendedPath(backup, "2"), ContentValues().apply {
            // The creation row shares the image token. Its extra JSON names pic.jpg by file name
            // only.
            put("image_token", token); put("creation_id", "c-$token"); put("theme_tag", "tag"); put("theme_info", "info")
            put("type", 1); put("extra", """{"imageInfo":[{"imageUrl":"pic.jpg"}]}"""); put("theme_id", "t-1"); put("status", 0)
        })
    }

    /**
     * Counts rows still in the provider under the given path, where 0 means recovery deleted them.
     */
    private fun backups(kind: String) = app.contentResolver.query(Uri.withAppendedPath(backup, kind), null, null, null, null)!!.use { it.count }
    private fun <T : Entity> rows(c: Class<T>) = GalleryEntityManager.getInstance().query(c, null, null)

    @Test fun recoverDataCopiesRowsAndFilesThenDeletesThem() {
        var after = 0
        // The callback counts completions, and recovery must call it exactly once before
        // returning.
        RecoverDataUtils.recoverData(app) { after++ }
        assertEquals(1, after)
        val image = rows(PersonImage::class.java).single()
        assertEquals("train-1", image.imageToken)
        assertEquals(90, image.status)
        // Paths are rebuilt under StorageConstants.RELATIVE_PATH_AI_CREATION with the same file
        // name. For example, the gallery's avatar.jpg becomes
        // RELATIVE_PATH_AI_CREATION/avatar.jpg.
        val local = File(StorageConstants.RELATIVE_PATH_AI_CREATION)
        assertEquals(File(local, "avatar.jpg").path, image.avatarName)
        assertEquals(File(local, "a1.jpg").path, image.avatarLists)
        // pic.jpg is named only inside the creation record's extra JSON, and it is still copied
        // byte for byte.
        assertArrayEquals("pic.jpg".toByteArray(), File(local, "pic.jpg").readBytes())
        assertEquals("c-train-1", rows(CreationRecord::class.java).single().creationId)
        // These two flags mark recovery as done, and recoverDataRunsOnce depends on them.
        assertTrue(PreferenceHelper.getBoolean("save_image_from_gallery", false))
        assertTrue(PreferenceHelper.getBoolean("save_creation_record_from_gallery", false))
        assertEquals(0, backups("1"))
        assertEquals(0, backups("2"))
    }

    /** Once both flags are set, later backups stay where they are. */
    @Test fun recoverDataRunsOnce() {
        // The first run moves the train-1 rows and sets both flags.
        RecoverDataUtils.recoverData(app)
        // Adds a second backup under a new token after the flags are already set.
        backUp("train-2")
        RecoverDataUtils.recoverData(app)
        assertEquals(1, rows(PersonImage::class.java).size)
        assertEquals(1, rows(CreationRecord::class.java).size)
        // The train-2 rows stay in the provider, one of each kind.
        assertEquals(1, backups("1"))
        assertEquals(1, backups("2"))
    }

    /** A database a newer version left behind opens, rows and all. */
    @Test fun newerDatabaseOpensWithItsRows() {
        RecoverDataUtils.recoverData(app)
        // Resets the manager, so the next query reopens the database file.
        resetSingleton()
        // Raises the file's version to 2 while no manager holds it, so reopening meets a version
        // newer than the one the manager creates.
        SQLiteDatabase.openDatabase(app.getDatabasePath("ai_photo.db").path, null, 0).use { it.version = 2 }
        assertEquals(1, rows(PersonImage::class.java).size)
    }
}
