/*
 * Checks that PersonImage and CreationRecord rows survive an insert, query, update and delete
 * cycle, both through the AiImageDBHelper and AiCreateQueryManager helpers and through
 * GalleryEntityManager directly, and that both routes see the same rows. Each step asserts the
 * count or value the next step relies on. resetSingleton runs after each test so that the next one
 * does not reuse a manager from the previous test's application.
 */
package com.xiaomi.hyper.aiphoto.dao

import android.content.ContentValues
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryEntityManagerTest {

    /** The manager is a process singleton; each test gets a fresh app, so drop it. */
    @After fun resetSingleton() {
        // instance is a static field, so set gets null as its receiver.
        GalleryEntityManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test fun personImageInsertQueryUpdateDelete() {
        val image = PersonImage("train-1", "people-7", "Ann").apply { status = 101; extras = "{}" }
        assertTrue(AiImageDBHelper.insertPersonImage(image) > 0)

        val stored = AiImageDBHelper.queryByTrainId("train-1")
        assertEquals("Ann", stored.imagePeopleName)
        assertEquals("people-7", stored.peopleId)
        assertEquals(101, stored.status)
        val byId = GalleryEntityManager.getInstance().find(PersonImage::class.java, "_id = ?", arrayOf(stored.id.toString()))
        assertEquals("train-1", byId.imageToken)

        // runBlocking because updateImageLoadingState is a suspend function.
        runBlocking { AiImageDBHelper.updateImageLoadingState(5, "train-1") }
        assertEquals(5, AiImageDBHelper.queryByTrainId("train-1").status)
        stored.status = 90
        // updatePersonImage returns the number of rows changed, here exactly one.
        assertEquals(1, AiImageDBHelper.updatePersonImage(stored))
        assertEquals(90, AiImageDBHelper.queryPeopleImageList().single().status)

        assertTrue(AiImageDBHelper.deleteByTrainId("train-1"))
        // No row left: a placeholder in state 92 comes back.
        assertEquals(92, AiImageDBHelper.queryByTrainId("train-1").status)
        assertTrue(AiImageDBHelper.queryPeopleImageList().isEmpty())
    }

    @Test fun creationRecordInsertQueryUpdateDelete() {
        val manager = GalleryEntityManager.getInstance()
        // A single insert returns a positive row id; a list insert returns how many rows went in.
        assertTrue(manager.insert(CreationRecord("c-1", "train-1", "scene", "theme", 0, "", "t-9", 0)) > 0)
        assertEquals(1, manager.insert(listOf(CreationRecord("c-2", "train-2", "s", "t", 0, "", "t-1", 0))))

        val byToken = manager.query(CreationRecord::class.java, "image_token = ?", arrayOf("train-1"))
        assertEquals("c-1", byToken.single().creationId)
        val byId = AiCreateQueryManager.queryCreationFromDb("c-1").single()
        assertEquals("t-9", byId.themeId)
        assertEquals("theme", byId.themeInfo)

        val values = ContentValues().apply { put("status", 1) }
        assertEquals(1, manager.update(CreationRecord::class.java, values, "creation_id =?", arrayOf("c-1")))
        assertEquals(1, manager.find(CreationRecord::class.java, "creation_id = ?", arrayOf("c-1")).status)
        // Moves every record of train-1 to train-3; exactly one record matches.
        assertEquals(1, AiImageDBHelper.updateRecordByImage("train-1", "train-3"))
        assertEquals("c-1", manager.query(CreationRecord::class.java, "image_token = ?", arrayOf("train-3")).single().creationId)

        assertTrue(AiImageDBHelper.deleteRecordByCreationId("c-1"))
        assertNull(manager.find(CreationRecord::class.java, "creation_id = ?", arrayOf("c-1")))
        // A null selection returns all rows, and only c-2 is left.
        assertEquals(1, manager.query(CreationRecord::class.java, null, null).size)
    }
}
