package com.obvelia.medical.obvelia.DatabaseOperations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvelia.medical.obvelia.model.User;

public class DataHandlerUser {

    /**
     * Returns the stored user, or null when none is stored. The app stores no encrypted user
     * data, so the email is read as stored and AESKey is not used.
     */
    public User getUser(Context context, String AESKey) {
        SQLiteDatabase db = new DatabaseHandler(context).getReadableDatabase();
        Cursor cursor = db.query(DatabaseHandler.TABLE_USER, new String[]{"email"}, null, null, null, null, null, "1");
        User user = cursor.moveToFirst() ? new User(cursor.getString(0)) : null;
        cursor.close();
        db.close();
        return user;
    }
}
