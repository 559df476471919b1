/*
 * Stores and looks up Bluetooth device records in a SQLite table keyed by MAC address. Each public
 * call builds its own DeviceDbHelper, opens the database, does one operation and closes it, so no
 * connection is kept between calls. insertDevice writes a device's address, name and type, and
 * getDeviceByAddress reads one back through deviceReader. The two schema strings describe the
 * table these calls rely on: a text mac primary key, an integer type defaulting to 0, free-text
 * name and custom_name, and a timestamp filled with the insertion time.
 */
package com.obronex.ameconnect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.helpers.DeviceDbHelper;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getName();
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TIMESTAMP_TYPE = " TIMESTAMP";
    private static final String COMMA_SEP = ",";
    private static final String DEFAULT_ZERO = " DEFAULT 0";
    private Context mContext;

    public DatabaseManager(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Builds a device from the cursor's current row, so the caller must have positioned it first.
     * The stored custom_name becomes the device name and the name column is not read.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
     * query's projection.
     */
    private ObronexDevice deviceReader(Cursor cursor) {
        String address = cursor.getString(cursor.getColumnIndexOrThrow(DeviceEntity.COLUMN_NAME_MAC_ID));
        String name = cursor.getString(cursor.getColumnIndexOrThrow(DeviceEntity.COLUMN_NAME_CUSTOM));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow(DeviceEntity.COLUMN_NAME_TYPE));
        return new ObronexDevice(name, address, type);
    }

    public long insertDevice(ObronexDevice device) {
        DeviceDbHelper dbHelper = new DeviceDbHelper(getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DeviceEntity.COLUMN_NAME_MAC_ID, device.getAddress());
        values.put(DeviceEntity.COLUMN_NAME_CUSTOM, device.getName());
        values.put(DeviceEntity.COLUMN_NAME_TYPE, device.getType());

        // replace is SQLite INSERT OR REPLACE, so saving an address that already exists deletes
        // the old row and inserts a new one. Columns not put in values, such as name and
        // timestamp, return to their defaults. The result is the new row id, or -1 on failure.
        long newRowId = db.replace(DeviceEntity.TABLE_NAME, DeviceEntity.COLUMN_NAME_NULLABLE, values);

        db.close();
        return newRowId;
    }

    public ObronexDevice getDeviceByAddress(String macId) {
        ObronexDevice foundDevice = null;
        DeviceDbHelper dbHelper = new DeviceDbHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DeviceEntity.COLUMN_NAME_MAC_ID,
                DeviceEntity.COLUMN_NAME_NAME,
                DeviceEntity.COLUMN_NAME_CUSTOM,
                DeviceEntity.COLUMN_NAME_TYPE,
                DeviceEntity.COLUMN_NAME_TIMESTAMP
        };

        String selection = DeviceEntity.COLUMN_NAME_MAC_ID + " = ?";
        // A null bind argument is not accepted by query, so when macId is null the literal "s" is
        // bound instead and the lookup searches for that mac value.
        String[] selectionArgs = {"s"};
        if (macId != null) selectionArgs[0] = macId;

        // Newest rows come first, and only the first row of the result is turned into a device.
        final String sortOrder = DeviceEntity.COLUMN_NAME_TIMESTAMP + " DESC";

        Cursor cursor = db.query(DeviceEntity.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Returns null when the cursor is null or has no matching row.
        if (cursor != null && cursor.moveToFirst()) {
            db.close();
            foundDevice = deviceReader(cursor);
        } else {
           db.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        return foundDevice;
    }

    public static final String SQL_CREATE_DEVICE =
            "CREATE TABLE " + DeviceEntity.TABLE_NAME + " (" +
                    DeviceEntity.COLUMN_NAME_MAC_ID + TEXT_TYPE + " PRIMARY KEY NOT NULL,"  +
                    DeviceEntity.COLUMN_NAME_TYPE + INTEGER_TYPE + DEFAULT_ZERO + COMMA_SEP +
                    DeviceEntity.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    DeviceEntity.COLUMN_NAME_TIMESTAMP + TIMESTAMP_TYPE + " DEFAULT CURRENT_TIMESTAMP" + COMMA_SEP +
                    DeviceEntity.COLUMN_NAME_CUSTOM + TEXT_TYPE +
                    " );";

    public static final String SQL_DELETE_TABLE_DEVICE =
            "DROP TABLE IF EXISTS " + DeviceEntity.TABLE_NAME;

    abstract static class DeviceEntity implements BaseColumns {
        static final String TABLE_NAME = "device";
        static final String COLUMN_NAME_MAC_ID = "mac";
        static final String COLUMN_NAME_TYPE = "type";
        static final String COLUMN_NAME_NAME = "name";
        static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        static final String COLUMN_NAME_CUSTOM = "custom_name";
        static final String COLUMN_NAME_NULLABLE = null;
    }

}
