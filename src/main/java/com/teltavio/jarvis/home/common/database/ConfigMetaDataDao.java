/*
 * Maps ConfigMetaData objects to rows and back, keyed by an id that the caller supplies rather
 * than one SQLite generates. Booleans are stored as 1 or 0, and a null version as '0.1' because
 * the column is NOT NULL. Lookups close their cursor in a finally block, even on an early return.
 */
package com.teltavio.jarvis.home.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of the ConfigMetaData table.
 */
public class ConfigMetaDataDao {
    /**
     * Order matters: readRow reads by position, from id at 0 through isCustom at 9.
     */
    private static final String[] COLUMNS = new String[]{"id", "isActive", "name",
        "version", "build", "comments", "sequence", "isReadonly", "isDemo", "isCustom"};

    /**
     * Returns the new row id; insertOrThrow throws SQLException when the row cannot be inserted,
     * for example when the id already exists.
     */
    public long insert(SQLiteDatabase db, ConfigMetaData cmd) {
        ContentValues values = new ContentValues();
        values.put("isActive", cmd.isActive() ? 1 : 0);
        values.put("name", cmd.getName());
        values.put("version", cmd.getVersion() != null ? cmd.getVersion() : "0.1");
        values.put("build", cmd.getBuildNumber());
        values.put("comments", cmd.getComment());
        values.put("sequence", cmd.getSequence());
        values.put("id", cmd.getId());
        values.put("isReadonly", cmd.isReadonly() ? 1 : 0);
        values.put("isDemo", cmd.isDemo() ? 1 : 0);
        values.put("isCustom", cmd.isCustom() ? 1 : 0);
        return db.insertOrThrow("ConfigMetaData", null, values);
    }

    /**
     * The id is not written and only selects the row; the return value is the number of rows
     * changed, which is 0 when the id is absent.
     */
    public int update(SQLiteDatabase db, ConfigMetaData cmd) {
        ContentValues values = new ContentValues();
        values.put("isActive", cmd.isActive() ? 1 : 0);
        values.put("name", cmd.getName());
        values.put("version", cmd.getVersion() != null ? cmd.getVersion() : "0.1");
        values.put("build", cmd.getBuildNumber());
        values.put("comments", cmd.getComment());
        values.put("sequence", cmd.getSequence());
        values.put("isReadonly", cmd.isReadonly() ? 1 : 0);
        values.put("isDemo", cmd.isDemo() ? 1 : 0);
        values.put("isCustom", cmd.isCustom() ? 1 : 0);
        return db.update("ConfigMetaData", values, "id = " + cmd.getId(), null);
    }

    /**
     * Returns the number of rows removed.
     */
    public int delete(SQLiteDatabase db, int id) {
        return db.delete("ConfigMetaData", "id = " + id, null);
    }

    /**
     * Returns null when no row has this id.
     */
    public ConfigMetaData findById(SQLiteDatabase db, int id) {
        ConfigMetaData cmd = null;
        Cursor cursor = db.query("ConfigMetaData", COLUMNS, "id = " + id, null, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return cmd;
            }

            cursor.moveToFirst();
            cmd = readRow(cursor);
        } finally {
            cursor.close();
        }

        return cmd;
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them; ConfigManager
     * sorts by sequence itself.
     */
    public List<ConfigMetaData> findAll(SQLiteDatabase db) {
        Cursor cursor = db.query("ConfigMetaData", COLUMNS, null, null, null, null,
            null);
        List<ConfigMetaData> result = new ArrayList<ConfigMetaData>();
        try {
            if (cursor.getCount() == 0) {
                return result;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ConfigMetaData cmd = readRow(cursor);
                result.add(cmd);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Reads only the current row, and any non-zero flag value becomes true.
     */
    private ConfigMetaData readRow(Cursor row) {
        ConfigMetaData cmd = new ConfigMetaData();
        cmd.setId(row.getInt(0));
        cmd.setActive(row.getShort(1) != 0);
        cmd.setName(row.getString(2));
        cmd.setVersion(row.getString(3));
        cmd.setBuildNumber(row.getInt(4));
        cmd.setComment(row.getString(5));
        cmd.setSequence(row.getInt(6));
        cmd.setReadonly(row.getShort(7) != 0);
        cmd.setDemo(row.getShort(8) != 0);
        cmd.setCustom(row.getShort(9) != 0);
        return cmd;
    }

}
