package com.xiaomi.hyper.aiphoto.dao.base;

/**
 * One column of an entity's table: its name and SQLite type.
 */
public class TableColumn {
    public final String name;
    public final String type;

    public TableColumn(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
