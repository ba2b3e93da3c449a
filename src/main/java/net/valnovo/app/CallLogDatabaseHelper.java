/*
 * Keeps a local SQLite log of caller lookups in a single table. Each insertLog call opens the
 * writable database, adds one row, and closes the database again. SQLite fills in the id and
 * timestamp itself. A schema version change drops and recreates the table, so rows stored before
 * it are not kept.
 */
package net.valnovo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SunCallerLogs.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and that discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "call_logs";

    public CallLogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id and timestamp are filled by SQLite, and insertLog never sets them; CURRENT_TIMESTAMP
        // is recorded in UTC.
        String createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "phone TEXT, " +
                "name TEXT, " +
                "language TEXT, " +
                "notes TEXT, " +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data migration is done: the old table is dropped and onCreate rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    // دالة لإضافة سجل جديد
    public void insertLog(String phone, String name, String language, String notes) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("name", name);
        values.put("language", language);
        values.put("notes", notes);

        db.insert(TABLE_NAME, null, values);
        // The database is closed after each insert, so every call pays the cost of opening it
        // again.
        db.close();
    }
}
