package com.obvelia.medical.obvelia.DatabaseOperations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseOperationsMain {

    public void deleteAllContent(Context context) {
        deleteContentWithoutVideos(context);
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        db.delete(DatabaseHandler.TABLE_VIDEOS, null, null);
        db.close();
    }

    public void deleteContentWithoutVideos(Context context) {
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        db.delete(DatabaseHandler.TABLE_USER, null, null);
        db.close();
    }
}
