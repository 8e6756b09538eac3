/*
 * Stores each client's screen list in one SQLite table, keyed by content_id, with a position
 * column that keeps the list order. Both operations are static and synchronized on the class, and
 * each opens its own helper and closes it when done. Calls from different threads therefore run
 * one at a time, and no connection outlives a call. saveScreens rewrites a client's rows as a
 * whole; loadScreens reads them back sorted by position.
 */
package cn.melvevia.homecenter.service.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import cn.melvevia.homecenter.service.ScreenClient;

/**
 * Stored screens, kept in SQLite under each client's contentId in the order they were fetched.
 */
public class ScreenDatabase extends SQLiteOpenHelper {
    private static final String NAME = "screens.db";
    private static final String TABLE = "screens";

    private ScreenDatabase(Context context) {
        // Schema version 1; raising it would run onUpgrade, which does nothing.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key: (content_id, position) is unique only because saveScreens deletes a
        // client's rows before inserting new ones.
        db.execSQL("CREATE TABLE " + TABLE + " (content_id TEXT NOT NULL, position INTEGER NOT NULL,"
                + " title TEXT, image_url TEXT, image BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the client's rows with the list; a null list clears them.
     */
    public static synchronized void saveScreens(Context context, List<ScreenItem> screens, ScreenClient client) {
        Log.i("ScreenDatabase", "saveScreens " + client.getContentId() + ": "
                + (screens == null ? "null" : screens.size()));
        ScreenDatabase helper = new ScreenDatabase(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The delete and the inserts share one transaction, so a failure midway rolls back and the
        // previous list stays; a null or empty list commits with no rows for the client.
        db.beginTransaction();
        try {
            db.delete(TABLE, "content_id = ?", new String[]{client.getContentId()});
            for (int i = 0; screens != null && i < screens.size(); i++) {
                ScreenItem item = screens.get(i);
                ContentValues values = new ContentValues();
                values.put("content_id", client.getContentId());
                // Position is the list index: a list of three gives 0, 1 and 2, which loadScreens
                // sorts on.
                values.put("position", i);
                values.put("title", item.getTitle());
                values.put("image_url", item.getImageUrl());
                values.put("image", item.getImage());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closing the helper after each call means every save opens the database file anew.
            helper.close();
        }
    }

    /**
     * The client's rows in order, never null.
     */
    public static synchronized List<ScreenItem> loadScreens(Context context, ScreenClient client) {
        List<ScreenItem> screens = new ArrayList<ScreenItem>();
        ScreenDatabase helper = new ScreenDatabase(context);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"title", "image_url", "image"},
                "content_id = ?", new String[]{client.getContentId()}, null, null, "position");
        try {
            while (cursor.moveToNext()) {
                ScreenItem item = new ScreenItem(cursor.getString(0), cursor.getString(1));
                item.setImage(cursor.getBlob(2));
                screens.add(item);
            }
        } finally {
            cursor.close();
            helper.close();
        }
        return screens;
    }
}
