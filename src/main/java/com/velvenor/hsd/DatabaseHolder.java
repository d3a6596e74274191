/*
 * Keeps a local SQLite record of downloads, one row per video, with rows looked up by the text id
 * in column vid. The helper creates the table on first open; when DB_VERSION rises, it drops the
 * table and creates it again. Each write method opens the writable database, changes the rows
 * matched by vid and closes the database again, so callers need no setup beyond the constructor.
 * getVideoData reads every row back into VideoDataList objects by column position.
 */
package com.velvenor.hsd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHolder extends SQLiteOpenHelper {

    private static final String DB_NAME = "BDownloader_Database";
    private static final String DB_TABLE_NAME = "VideoInformation";
    /**
     * Raising this number triggers onUpgrade, which discards every stored row.
     */
    private static final int DB_VERSION = 1;

    //Database Data
    private static final String KEY_ID = "id";
    private static final String KEY_VIDEO_NAME = "name";
    private static final String KEY_VIDEO_ID = "vid";
    private static final String KEY_VIDEO_URL = "vurl";
    private static final String KEY_VIDEO_TOTAL_PART = "vtp";
    private static final String KEY_VIDEO_DOWNLOADED_PART = "vdp";
    private static final String KEY_VIDEO_QUALITY = "vq";


    public DatabaseHolder(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // getVideoData relies on this column order, since it reads indices 1 to 6. vid is NOT NULL
        // UNIQUE, so two rows can never share the same vid.
        String CREATE_DATA_TABLE = "CREATE TABLE " + DB_TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_VIDEO_NAME + " TEXT,"
                + KEY_VIDEO_ID + " TEXT NOT NULL UNIQUE,"
                + KEY_VIDEO_URL + " TEXT,"
                + KEY_VIDEO_TOTAL_PART + " DOUBLE,"
                + KEY_VIDEO_DOWNLOADED_PART + " DOUBLE,"
                + KEY_VIDEO_QUALITY + " TEXT"
                + ")";
        sqLiteDatabase.execSQL(CREATE_DATA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public void addVideoData(String name, String vid, String vurl, double vtp, double vdp, String vq) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_NAME, name);
        values.put(KEY_VIDEO_ID, vid);
        values.put(KEY_VIDEO_URL, vurl);
        values.put(KEY_VIDEO_TOTAL_PART, vtp);
        values.put(KEY_VIDEO_DOWNLOADED_PART, vdp);
        values.put(KEY_VIDEO_QUALITY, vq);
        // insert reports a failure such as a duplicate vid by returning -1 rather than throwing,
        // and the existing row is left unchanged.
        db.insert(DB_TABLE_NAME, null, values);
        db.close();
    }

    public void deleteVideoData(String vid) {
        String deleteQuery = "DELETE FROM " + DB_TABLE_NAME + " where " + KEY_VIDEO_ID + "= ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a parameter rather than joined into the SQL text. If no row has this
        // vid, nothing is deleted.
        db.execSQL(deleteQuery, new Object[]{String.valueOf(vid)});
        db.close();
    }

    public void updateDownSize(String vid, double size) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_DOWNLOADED_PART, size);
        // Only the downloaded-parts column changes. A vid with no matching row updates zero rows
        // without error.
        db.update(DB_TABLE_NAME, values, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(vid)});
        db.close();
    }

    public void updateUrl(String vid, String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_URL, url);
        db.update(DB_TABLE_NAME, values, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(vid)});
        db.close();
    }

    public void updateTotalSize(String vid, double size) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_TOTAL_PART, size);
        db.update(DB_TABLE_NAME, values, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(vid)});
        db.close();
    }

    public List<VideoDataList> getVideoData() {
        String selectQuery = "SELECT  * FROM " + DB_TABLE_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mCursor = db.rawQuery(selectQuery, null);
        List<VideoDataList> dataLists = new ArrayList<VideoDataList>();
        // On an empty table moveToFirst returns false, and an empty list is returned.
        if (mCursor.moveToFirst()) {
            do {
                VideoDataList videoDataList = new VideoDataList();
                // Index 0, the id, is skipped. Indices 1 to 6 follow the column order from
                // onCreate, so any column added or reordered there must be matched here.
                videoDataList.setName(mCursor.getString(1));
                videoDataList.setvId(mCursor.getString(2));
                videoDataList.setvUrl(mCursor.getString(3));
                videoDataList.setVtp(mCursor.getDouble(4));
                videoDataList.setVdp(mCursor.getDouble(5));
                videoDataList.setVq(mCursor.getString(6));
                dataLists.add(videoDataList);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return dataLists;
    }
}
