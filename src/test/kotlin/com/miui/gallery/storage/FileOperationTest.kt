/*
 * Exercises FileOperation's actions on Robolectric storage: a full save round trip into a DCIM
 * subfolder, a shared-storage write refused once all-files access is denied, and ensureDirAction
 * facing a plain file. Each test opens an operation with begin and closes it through use before
 * the final assertions read the disk. setUp resets the provider's static instance by reflection.
 */
package com.miui.gallery.storage

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.os.Process
import org.robolectric.RuntimeEnvironment
import com.miui.gallery.util.StorageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileOperationTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The provider is set up once per process: give it this test's application. */
    @Before fun setUp() {
        // If the field is renamed, this reflection throws NoSuchFieldException and every test
        // fails in setUp.
        StorageSolutionProvider::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        StorageSolutionProvider.init(app)
    }

    /** The photo save: ensure DCIM/AiCreative, create the file, write it, read it back, move it. */
    @Test fun saveFlowOnSharedStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dir = StorageUtils.getPathInPriorStorage("DCIM/AiCreative")
        val path = "$dir/1.jpg"
        FileOperation.begin("Test", "save").use { op ->
            assertTrue(op.ensureDirAction(dir, false).run())
            assertTrue(op.createAction(path).run())
            // Writes through the document file of the path just created; the !! asserts that both
            // lookups gave a result.
            op.openOutputStream(op.getDocumentFile(path, null)!!).use { it!!.write("jpeg".toByteArray()) }
            val check = op.checkAction(path)
            assertTrue(check.run())
            assertEquals("jpeg", check.inputStream!!.use { String(it.readBytes()) })
            assertTrue(op.moveAction(path, "$dir/2.jpg").run())
        }
        // After the move, the old path must be gone and the new one must hold the written bytes,
        // checked with plain File calls after the operation closed.
        assertFalse(File(path).exists())
        assertEquals("jpeg", File("$dir/2.jpg").readText())
    }

    /** Without the storage permission or all-files access only the app's own directories can be written. */
    @Test fun sharedStorageNeedsPermission() {
        (app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        FileOperation.begin("Test", "denied").use { op ->
            assertFalse(op.ensureDirAction(StorageUtils.getPathInPriorStorage("DCIM/Other"), false).run())
            // The app's files directory needs no permission, and ensureDirAction creates both
            // missing levels, a and b.
            assertTrue(op.ensureDirAction(File(app.filesDir, "a/b").path, false).run())
        }
        assertTrue(File(app.filesDir, "a/b").isDirectory)
    }

    /** A file where the directory should be fails the action unless forced. */
    @Test fun ensureDirReplacesFileOnlyWhenForced() {
        // Writes a one-character file named x in the app's files directory, so the path exists but
        // is not a directory.
        val path = File(app.filesDir, "x").apply { writeText("f") }.path
        FileOperation.begin("Test", "force").use { op ->
            assertFalse(op.ensureDirAction(path, false).run())
            assertTrue(op.ensureDirAction(path, true).run())
        }
        assertTrue(File(path).isDirectory)
    }
}
