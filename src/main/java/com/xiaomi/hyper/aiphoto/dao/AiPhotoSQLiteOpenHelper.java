/*
 * Wraps SQLiteOpenHelper and passes its create, upgrade and downgrade callbacks to an
 * IAiPhotoSQLiteAction given at construction. Without an action, all three callbacks do nothing,
 * so the database opens with no tables and no migration.
 */
package com.xiaomi.hyper.aiphoto.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AiPhotoSQLiteOpenHelper extends SQLiteOpenHelper {
    private final IAiPhotoSQLiteAction mSqliteAction;

    public AiPhotoSQLiteOpenHelper(Context context, String name, int version, IAiPhotoSQLiteAction sqliteAction) {
        // Passes a null cursor factory, so SQLite uses its default cursors.
        super(context, name, null, version);
        this.mSqliteAction = sqliteAction;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        IAiPhotoSQLiteAction sqliteAction = this.mSqliteAction;
        if (sqliteAction != null) {
            sqliteAction.onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        IAiPhotoSQLiteAction sqliteAction = this.mSqliteAction;
        if (sqliteAction != null) {
            sqliteAction.onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        IAiPhotoSQLiteAction sqliteAction = this.mSqliteAction;
        if (sqliteAction != null) {
            sqliteAction.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Callbacks that run inside SQLiteOpenHelper's own lifecycle when the database is first
     * created or when its stored version differs from the one requested.
     */
    public interface IAiPhotoSQLiteAction {
        void onCreate(SQLiteDatabase db);

        void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
