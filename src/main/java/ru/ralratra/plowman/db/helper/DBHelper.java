/*
 * Owns the SQLite schema for saved runs and the static calls that read and write it. The tracks
 * table holds one summary row per run. The points table holds each recorded position with its
 * bearing, and the area table holds the field outline; both are tied to a run only by their
 * track_id value, with no foreign key. The instance methods create or rebuild the schema when
 * SQLiteOpenHelper opens the file. Every static method works on the database returned by
 * App.getDatabase(), so that database must be open before any of them is called.
 */
package ru.ralratra.plowman.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import ru.ralratra.plowman.App;
import ru.ralratra.plowman.model.HistoryTrackModel;
import ru.ralratra.plowman.model.LatLng;

/**
 * Implementing BaseColumns supplies _ID, used as the autoincrement key of every table.
 */
public class DBHelper extends SQLiteOpenHelper implements BaseColumns {
    private static final String DATABASE_NAME = "plowman.db";
    /**
     * Raising this number makes onUpgrade run, which deletes all stored runs.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_TABLE_TRACKS = "tracks";
    public static final String DATE_COLUMN = "date";
    public static final String AREA_COLUMN = "area";
    public static final String DISTANCE_COLUMN = "distance";
    public static final String WIDTH_COLUMN = "width";

    private static final String DATABASE_TABLE_POINTS = "points";
    public static final String TRACK_ID_COLUMN = "track_id";
    public static final String LATITUDE_COLUMN = "lat";
    public static final String LONGITUDE_COLUMN = "lng";
    public static final String BEARING_COLUMN = "bearing";

    /**
     * This table name has the same text as AREA_COLUMN in tracks, but the two name different
     * things.
     */
    private static final String DATABASE_TABLE_AREA = "area"   ;

    /**
     * The date column's declared type contains INT, so SQLite gives it integer affinity. The long
     * passed to insertIntoTracks is stored as a 64-bit integer.
     */
    private static final String DATABASE_CREATE_TRACKS_TABLE_SCRIPT = "create table "
            + DATABASE_TABLE_TRACKS + " (" + _ID + " integer primary key autoincrement, "
            + DATE_COLUMN + " UNSIGNED BIG INT not null, "
            + AREA_COLUMN + " real" + ", "
            + DISTANCE_COLUMN + " real" + ", "
            + WIDTH_COLUMN + " real);";

    private static final String DATABASE_CREATE_POINTS_TABLE_SCRIPT = "create table "
            + DATABASE_TABLE_POINTS + " (" + _ID + " integer primary key autoincrement, "
            + TRACK_ID_COLUMN + " integer not null, "
            + LATITUDE_COLUMN + " real" + ", "
            + LONGITUDE_COLUMN + " real" + ", "
            + BEARING_COLUMN + " real);";

    private static final String DATABASE_CREATE_AREA_TABLE_SCRIPT = "create table "
            + DATABASE_TABLE_AREA + " (" + _ID + " integer primary key autoincrement, "
            + TRACK_ID_COLUMN + " integer not null, "
            + LATITUDE_COLUMN + " real" + ", "
            + LONGITUDE_COLUMN + " real);";


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet. All three tables
     * are created together.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE_TRACKS_TABLE_SCRIPT);
        sqLiteDatabase.execSQL(DATABASE_CREATE_POINTS_TABLE_SCRIPT);
        sqLiteDatabase.execSQL(DATABASE_CREATE_AREA_TABLE_SCRIPT);
    }

    /**
     * Drops all three tables and recreates them empty, so every saved run, point and outline is
     * lost on any version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w("SQLite", "Обновляемся с версии " + oldVersion + " на версию " + newVersion);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TRACKS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POINTS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_AREA);
        onCreate(sqLiteDatabase);
    }

    /**
     * The row id returned by insert is discarded, so this call does not tell the caller the new
     * run's _ID.
     */
    public static void insertIntoTracks(long date, float area, float distance, float width) {
        ContentValues contentValues = new ContentValues();

        SQLiteDatabase sqLiteDatabase = App.getDatabase();
        contentValues.put(DATE_COLUMN, date);
        contentValues.put(AREA_COLUMN, area);
        contentValues.put(DISTANCE_COLUMN, distance);
        contentValues.put(WIDTH_COLUMN, width);
        sqLiteDatabase.insert(DATABASE_TABLE_TRACKS, null, contentValues);
    }

    /**
     * Inserts one row per outline vertex, in list order. The same ContentValues is reused and
     * cleared after each insert so no column carries over. An empty list inserts nothing.
     */
    public static void insertIntoArea(int track_id, ArrayList<GeoPoint> areaCoordinates) {
        ContentValues contentValues = new ContentValues();

        SQLiteDatabase sqLiteDatabase = App.getDatabase();

        for (GeoPoint coordinate: areaCoordinates) {
            contentValues.put(LATITUDE_COLUMN,  coordinate.getLatitude());
            contentValues.put(LONGITUDE_COLUMN, coordinate.getLongitude());
            contentValues.put(TRACK_ID_COLUMN, track_id);
            sqLiteDatabase.insert(DATABASE_TABLE_AREA, null, contentValues);
            contentValues.clear();
        }
    }

    /**
     * Bearing is stored as a float in a real column and read back as a double by
     * getItemsFromPointsById.
     */
    public static void insertIntoPoints(int track_id, GeoPoint point, float bearing) {
        ContentValues contentValues = new ContentValues();

        SQLiteDatabase sqLiteDatabase = App.getDatabase();
        contentValues.put(TRACK_ID_COLUMN, track_id);
        contentValues.put(LATITUDE_COLUMN, point.getLatitude());
        contentValues.put(LONGITUDE_COLUMN, point.getLongitude());
        contentValues.put(BEARING_COLUMN, bearing);

        sqLiteDatabase.insert(DATABASE_TABLE_POINTS, null, contentValues);
    }

    /**
     * Reads every run in the order SQLite returns them, since the query has no ORDER BY.
     */
    public static ArrayList<HistoryTrackModel> getItemsFromTracks() {
        ArrayList<HistoryTrackModel> tracks = new ArrayList<>();

        String[] columns = new String[] {
                _ID, DATE_COLUMN, AREA_COLUMN, DISTANCE_COLUMN, WIDTH_COLUMN
        };

        SQLiteDatabase sqLiteDatabase = App.getDatabase();
        Cursor cursor = sqLiteDatabase.query(DATABASE_TABLE_TRACKS, columns, null, null, null, null, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(_ID));
                long date = cursor.getLong(cursor.getColumnIndex(DATE_COLUMN));
                double area = cursor.getDouble(cursor.getColumnIndex(AREA_COLUMN));
                double distance = cursor.getDouble(cursor.getColumnIndex(DISTANCE_COLUMN));
                double width = cursor.getDouble(cursor.getColumnIndex(WIDTH_COLUMN));

                // The model constructor takes distance before area, the reverse of the column list
                // above.
                HistoryTrackModel track = new HistoryTrackModel(id, date, distance, area, width);
                tracks.add(track);
            }
        }
        cursor.close();
        return tracks;
    }

    /**
     * Fetches the whole points table and keeps the rows whose track_id matches in Java, rather
     * than filtering with a WHERE clause. An unknown id yields an empty list. Point order is the
     * query's return order, which drawTrackPolygon and drawTrackLine treat as the order of travel.
     */
    public static ArrayList<LatLng> getItemsFromPointsById(int track_id) {
        ArrayList<LatLng> points = new ArrayList<>();

        String[] columns = new String[] {
                TRACK_ID_COLUMN, LATITUDE_COLUMN, LONGITUDE_COLUMN, BEARING_COLUMN
        };

        SQLiteDatabase sqLiteDatabase = App.getDatabase();
        Cursor cursor = sqLiteDatabase.query(DATABASE_TABLE_POINTS, columns, null, null, null, null, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                int rowTrackId = cursor.getInt(cursor.getColumnIndex(TRACK_ID_COLUMN));

                if (rowTrackId == track_id) {
                    double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE_COLUMN));
                    double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COLUMN));
                    double bearing = cursor.getDouble(cursor.getColumnIndex(BEARING_COLUMN));

                    LatLng point = new LatLng(latitude, longitude, bearing);

                    points.add(point);
                }
            }
        }
        cursor.close();
        return points;
    }

    /**
     * Works like getItemsFromPointsById: it scans the whole area table and keeps matching rows as
     * plain GeoPoints. It returns an empty list when the run has no outline.
     */
    public static ArrayList<GeoPoint> getItemsFromAreaById(int track_id) {
        ArrayList<GeoPoint> areaCoordinates = new ArrayList<>();

        String[] columns = new String[] {
                _ID, TRACK_ID_COLUMN, LATITUDE_COLUMN, LONGITUDE_COLUMN
        };

        SQLiteDatabase sqLiteDatabase = App.getDatabase();

        Cursor cursor = sqLiteDatabase.query(DATABASE_TABLE_AREA, columns, null, null, null, null, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                int rowTrackId = cursor.getInt(cursor.getColumnIndex(TRACK_ID_COLUMN));

                if (rowTrackId == track_id) {
                    double latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE_COLUMN));
                    double longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COLUMN));
                    GeoPoint point = new GeoPoint(latitude, longitude);
                    areaCoordinates.add(point);
                }
            }
        }
        cursor.close();
        return areaCoordinates;
    }

}
