/*
 * The application: keeps itself for Preferences (App.get()) and opens the runs database once,
 * for every static DBHelper call (App.getDatabase()).
 */
package ru.ralratra.plowman;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import ru.ralratra.plowman.db.helper.DBHelper;

public class App extends Application {
    private static App mInstance;
    private static SQLiteDatabase mDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mDatabase = new DBHelper(this).getWritableDatabase();
    }

    public static App get() {
        return mInstance;
    }

    public static SQLiteDatabase getDatabase() {
        return mDatabase;
    }
}
