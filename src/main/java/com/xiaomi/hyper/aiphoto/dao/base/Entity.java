package com.xiaomi.hyper.aiphoto.dao.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.List;

/**
 * One row of a table named after the entity's class. Besides its own columns every table has the
 * row id _id. Subclasses need a public no-argument constructor.
 */
public abstract class Entity {
    private long mId;

    public long getId() {
        return mId;
    }

    protected abstract List<TableColumn> getTableColumns();

    protected abstract void onConvertToContents(ContentValues contentValues);

    protected abstract void onInitFromCursor(Cursor cursor);

    final void initFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        onInitFromCursor(cursor);
    }

    final void setId(long id) {
        mId = id;
    }

    protected static void addColumn(List<TableColumn> columns, String name, String type) {
        columns.add(new TableColumn(name, type));
    }

    protected static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    protected static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }
}
