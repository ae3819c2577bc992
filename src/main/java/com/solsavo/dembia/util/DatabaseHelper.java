/*
 * Opens the single SQLite file through one process-wide SQLiteOpenHelper, which is built on the
 * first getInstance call and reused after that.
 */
package com.solsavo.dembia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of followed mobiles: one table, mobiles, whose columns are in the order of Mobile's
 * constructor, as MainActivity reads them by position.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Lives as long as the process; AppTest clears it by reflection between tests.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "mobiles.db", null, 1);
    }

    /**
     * Synchronized so that two threads cannot both build a helper. Only the application context is
     * kept, so the static field never holds an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no primary key or unique constraint, so inserting the same name and other twice
        // stores two rows.
        db.execSQL("CREATE TABLE mobiles (name TEXT, other TEXT, price TEXT, brand TEXT, "
                + "status TEXT, thumbnail TEXT, link TEXT, display1 TEXT, display2 TEXT, "
                + "camera1 TEXT, camera2 TEXT, cpu1 TEXT, cpu2 TEXT, battery1 TEXT, battery2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only the first version.
    }
}
