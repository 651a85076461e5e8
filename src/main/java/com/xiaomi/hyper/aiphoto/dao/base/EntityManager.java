/*
 * Stores Entity subclasses in SQLite tables of one database and reads them back as objects,
 * creating each entity by reflection through its no-argument constructor. The constructor builds
 * the helper with this object as its lifecycle callback, then calls onInitTableList, which
 * registers classes through addTable. onCreate later turns each registered class's getTableColumns
 * into a CREATE TABLE statement. Writes go through onConvertToContents into ContentValues, and
 * reads go through initFromCursor, one new entity per row, while version changes are passed
 * unchanged to the subclass's upgrade and downgrade hooks.
 */
package com.xiaomi.hyper.aiphoto.dao.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.xiaomi.hyper.aiphoto.dao.AiPhotoSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A SQLite database of entity tables, one per class added in onInitTableList and named after the
 * class. The database is opened through AiPhotoSQLiteOpenHelper, which hands its lifecycle here.
 */
public abstract class EntityManager implements AiPhotoSQLiteOpenHelper.IAiPhotoSQLiteAction {
    private static final String TAG = "EntityManager";
    private final AiPhotoSQLiteOpenHelper mHelper;
    private final List<Class<? extends Entity>> mTables;

    protected EntityManager(Context context, String name, int version) {
        mHelper = new AiPhotoSQLiteOpenHelper(context, name, version, this);
        mTables = new ArrayList<>(getTablesCount());
        // Runs inside the base constructor, before the subclass's own field initializers, so any
        // subclass field that onInitTableList reads still holds its default value; mTables is
        // already set at this point.
        onInitTableList();
    }

    protected abstract int getTablesCount();

    protected abstract void onInitTableList();

    protected abstract void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void onDatabaseDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    protected void addTable(Class<? extends Entity> table) {
        mTables.add(table);
    }

    public void setWriteAheadLoggingEnabled(boolean enabled) {
        mHelper.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<? extends Entity> table : mTables) {
            // Every table gets an autoincrement _id first; e.g. a class Photo with columns (path
            // TEXT) and (size INTEGER) yields CREATE TABLE IF NOT EXISTS Photo (_id INTEGER
            // PRIMARY KEY AUTOINCREMENT, path TEXT, size INTEGER).
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(table))
                    .append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            // A throwaway instance is built only to read its column list, so each registered class
            // needs a no-argument constructor this class can call, or creation fails with
            // IllegalStateException.
            for (TableColumn column : newEntity(table).getTableColumns()) {
                sql.append(", ").append(column.name).append(' ').append(column.type);
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseDowngrade(db, oldVersion, newVersion);
    }

    /** Row id of the new row, or -1. */
    public long insert(Entity entity) {
        ContentValues values = new ContentValues();
        entity.onConvertToContents(values);
        long id = mHelper.getWritableDatabase().insert(getTableName(entity.getClass()), null, values);
        // SQLiteDatabase.insert returns -1 on failure; the entity then keeps its previous id, and
        // only a stored row sets it.
        if (id >= 0) {
            entity.setId(id);
        }
        return id;
    }

    /** Inserts each entity in one transaction; returns how many rows were inserted. */
    public int insert(Collection<?> entities) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        // If a cast or an insert throws, endTransaction runs without setTransactionSuccessful and
        // every row of this call is rolled back; a row whose insert only returns -1 is skipped and
        // not counted, and the others still commit.
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                if (insert((Entity) entity) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public <T extends Entity> List<T> query(Class<T> table, String selection, String[] selectionArgs) {
        return query(table, selection, selectionArgs, null, null);
    }

    public <T extends Entity> List<T> query(Class<T> table, String selection, String[] selectionArgs,
                                            String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        // A null column list returns every column for initFromCursor to read; try-with-resources
        // closes the cursor even when an entity fails to build.
        try (Cursor cursor = mHelper.getReadableDatabase().query(getTableName(table), null, selection,
                selectionArgs, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T entity = newEntity(table);
                entity.initFromCursor(cursor);
                result.add(entity);
            }
        }
        return result;
    }

    /** The first matching row, or null. */
    public <T extends Entity> T find(Class<T> table, String selection, String[] selectionArgs) {
        // The limit "1" stops SQLite after one row, so without an order the result is an arbitrary
        // single match.
        List<T> result = query(table, selection, selectionArgs, null, "1");
        return result.isEmpty() ? null : result.get(0);
    }

    /** Writes the entity back to its row (by _id); returns the number of rows changed. */
    public int update(Entity entity) {
        ContentValues values = new ContentValues();
        entity.onConvertToContents(values);
        return update(entity.getClass(), values, BaseColumns._ID + " = ?",
                new String[]{String.valueOf(entity.getId())});
    }

    public int update(Class<? extends Entity> table, ContentValues values, String where, String[] whereArgs) {
        return mHelper.getWritableDatabase().update(getTableName(table), values, where, whereArgs);
    }

    /** True when at least one row was deleted. */
    public boolean delete(Class<? extends Entity> table, String where, String[] whereArgs) {
        return mHelper.getWritableDatabase().delete(getTableName(table), where, whereArgs) > 0;
    }

    public boolean deleteAll(Class<? extends Entity> table) {
        return mHelper.getWritableDatabase().delete(getTableName(table), null, null) >= 0;
    }

    private static String getTableName(Class<?> table) {
        // The table name is the class's simple name, so renaming an entity class points it at a
        // different, possibly missing table, and two classes sharing a simple name share one
        // table.
        return table.getSimpleName();
    }

    private static <T extends Entity> T newEntity(Class<T> table) {
        try {
            return table.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "newEntity: " + table, e);
            throw new IllegalStateException(e);
        }
    }
}
