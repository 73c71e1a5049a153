/*
 * Opens the SQLite database file that holds a single ConfigMetaData table at schema version 46.
 * Any change of version, up or down, drops and recreates the table, which discards every stored
 * metadata row.
 */
package com.teltavio.jarvis.home.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.android.AndroidConfigFileManager;

public class ConfigDatabaseHelper extends SQLiteOpenHelper {
    /**
     * These column names must match COLUMNS and the ContentValues keys in ConfigMetaDataDao; flags
     * are stored as TINYINT 0 or 1.
     */
    private static final String[] CREATE_STATEMENTS = new String[] {
        "CREATE TABLE ConfigMetaData (id INTEGER PRIMARY KEY, name TEXT NOT NULL, "
            + "version TEXT NOT NULL, build INTEGER NOT NULL, comments TEXT NULL, "
            + "sequence INTEGER NOT NULL," + "isActive TINYINT NOT NULL,"
            + "isCustom TINYINT NOT NULL," + "isReadonly TINYINT NOT NULL,"
            + "isDemo TINYINT NOT NULL)" };

    public ConfigDatabaseHelper(Context context) {
        super(context, "jarvis.db", null, 46);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : CREATE_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    public SQLiteDatabase openDatabase() {
        return this.getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Platform.setInstance must already have run with a manager that is an
        // AndroidConfigFileManager, or the cast fails.
        resetTables(db, (AndroidConfigFileManager) Platform.getInstance().getConfigManager());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        resetTables(db, (AndroidConfigFileManager) Platform.getInstance().getConfigManager());
    }

    public void resetTables(SQLiteDatabase db, AndroidConfigFileManager configMan) {
        db.execSQL("DROP TABLE IF EXISTS ConfigMetaData;");
        this.onCreate(db);
    }
}
