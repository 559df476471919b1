package com.obronex.ameconnect.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obronex.ameconnect.database.DatabaseManager;

/**
 * Opens the devices database, creating the "device" table on first use.
 */
public class DeviceDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "devices.db";
    private static final int DATABASE_VERSION = 1;

    public DeviceDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseManager.SQL_CREATE_DEVICE);
    }

    /**
     * Stored devices are dropped on upgrade and the table is created anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DatabaseManager.SQL_DELETE_TABLE_DEVICE);
        onCreate(db);
    }
}
