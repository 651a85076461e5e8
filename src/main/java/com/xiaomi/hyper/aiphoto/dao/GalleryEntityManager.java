/*
 * Provides the single EntityManager for the "ai_photo.db" database at version 1, which registers
 * the PersonImage and CreationRecord tables. On a version change, the upgrade and downgrade hooks
 * only log the old and new versions and do not alter the schema.
 */
package com.xiaomi.hyper.aiphoto.dao;

import android.database.sqlite.SQLiteDatabase;

import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord;
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage;
import com.xiaomi.hyper.aiphoto.dao.base.EntityManager;

public class GalleryEntityManager extends EntityManager {
    private static GalleryEntityManager instance = null;

    private GalleryEntityManager() {
        super(AiPhotoApp.Companion.sGetAndroidContext(), "ai_photo.db", 1);
    }

    /**
     * Creates the instance on first use under the class lock and turns on write-ahead logging
     * before any caller receives it.
     */
    public static synchronized GalleryEntityManager getInstance() {
        synchronized (GalleryEntityManager.class) {
            if (instance == null) {
                instance = new GalleryEntityManager();
                instance.setWriteAheadLoggingEnabled(true);
            }
        }
        return instance;
    }

    @Override
    protected int getTablesCount() {
        return 23;
    }

    @Override
    protected void onInitTableList() {
        // Each addTable call registers an entity class whose table the base EntityManager manages.
        addTable(PersonImage.class);
        addTable(CreationRecord.class);
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs. Any schema migration for a new version would need to be written here.
        DefaultLogger.i("GalleryEntityManager", "onDatabaseUpgrade: from %d to %d", oldVersion, newVersion);
    }

    @Override
    protected void onDatabaseDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DefaultLogger.w("GalleryEntityManager", "onDatabaseDowngrade from %s to %s", oldVersion, newVersion);
    }
}
