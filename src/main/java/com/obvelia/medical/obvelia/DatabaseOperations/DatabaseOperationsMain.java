package com.obvelia.medical.obvelia.DatabaseOperations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseOperationsMain {

    public void deleteAllContent(Context context) {
        deleteTables(context, DatabaseHandler.TABLE_USER, DatabaseHandler.TABLE_VIDEOS);
    }

    public void deleteContentWithoutVideos(Context context) {
        deleteTables(context, DatabaseHandler.TABLE_USER);
    }

    private void deleteTables(Context context, String... tables) {
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        for (String table : tables) {
            db.delete(table, null, null);
        }
        db.close();
    }
}
