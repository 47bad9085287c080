/*
 * Stores one row per user and conversation in an SQLite table, with the user fixed by the
 * constructor and bound into every select, update and delete through WHERE. One instance therefore
 * sees only its own user's rows. A caller looks a conversation up first, then inserts a new
 * record, which gets its notifyId, or updates the existing row. An update before the insert writes
 * nothing.
 */
package com.solrotra.cloud.office.busi.smartlink.pusher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notification records of one user, one row per conversation, in the app's SQLite database.
 * A record's notifyId is its row id: AUTOINCREMENT starts at 1 and never hands an id out twice,
 * so it differs between conversations (of every user) and from PusherService's
 * PUSHER_NOTIFICATION_ID (Integer.MAX_VALUE).
 */
public class ImNotificationStorage extends SQLiteOpenHelper {

    private static final String TABLE = "im_notification";
    /**
     * The two placeholders are bound in this order to userId and the conversation id.
     */
    private static final String WHERE = "user_id = ? AND conversation_id = ?";

    private final String userId;

    public ImNotificationStorage(Context context, String userId) {
        // SQLiteOpenHelper creates the database on the first getReadableDatabase or
        // getWritableDatabase call, and only then runs onCreate.
        super(context, "im_notification.db", null, 1);
        this.userId = userId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique constraint covers user_id and conversation_id: inserting twice for one
        // conversation leaves two rows, and selectByConversationId returns the first one the query
        // yields.
        db.execSQL("CREATE TABLE " + TABLE + " (notify_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,"
                + " conversation_id TEXT, conversation_name TEXT, conversation_avatars TEXT, total_count INTEGER,"
                + " message_from TEXT, message_from_name TEXT, message_text TEXT, last_message_id INTEGER,"
                + " last_message_time INTEGER, gmt_create INTEGER, gmt_modify INTEGER)");
    }

    /**
     * Empty, so raising the version above 1 would keep the old table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(ImNotification imNotification) {
        ContentValues values = toValues(imNotification);
        values.put("user_id", userId);
        values.put("conversation_id", imNotification.getConversationId());
        values.put("gmt_create", imNotification.getGmtCreate());
        // insertOrThrow throws an SQLException on failure instead of returning -1. The cast to int
        // holds while row ids stay at or below Integer.MAX_VALUE.
        imNotification.setNotifyId((int) getWritableDatabase().insertOrThrow(TABLE, null, values));
    }

    public ImNotification selectByConversationId(String conversationId) {
        // Null columns select every column, which the getters below look up by name.
        Cursor cursor = getReadableDatabase().query(TABLE, null, WHERE, new String[]{userId, conversationId}, null, null, null);
        try {
            // No matching row for this user and conversation gives null rather than an empty
            // record.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ImNotification imNotification = new ImNotification();
            imNotification.setNotifyId(cursor.getInt(cursor.getColumnIndexOrThrow("notify_id")));
            imNotification.setConversationId(cursor.getString(cursor.getColumnIndexOrThrow("conversation_id")));
            imNotification.setConversationName(cursor.getString(cursor.getColumnIndexOrThrow("conversation_name")));
            imNotification.setConversationAvatars(cursor.getString(cursor.getColumnIndexOrThrow("conversation_avatars")));
            imNotification.setTotalCount(cursor.getInt(cursor.getColumnIndexOrThrow("total_count")));
            imNotification.setMessageFrom(cursor.getString(cursor.getColumnIndexOrThrow("message_from")));
            imNotification.setMessageFromName(cursor.getString(cursor.getColumnIndexOrThrow("message_from_name")));
            imNotification.setMessageText(cursor.getString(cursor.getColumnIndexOrThrow("message_text")));
            imNotification.setLastMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("last_message_id")));
            imNotification.setLastMessageTime(cursor.getLong(cursor.getColumnIndexOrThrow("last_message_time")));
            imNotification.setGmtCreate(cursor.getLong(cursor.getColumnIndexOrThrow("gmt_create")));
            imNotification.setGmtModify(cursor.getLong(cursor.getColumnIndexOrThrow("gmt_modify")));
            return imNotification;
        } finally {
            // Runs after both the return and any exception, so the cursor never outlives the call.
            cursor.close();
        }
    }

    public void updateByConversationId(ImNotification imNotification) {
        // The count of changed rows is dropped. When no row matches, nothing is written and the
        // change is lost silently.
        getWritableDatabase().update(TABLE, toValues(imNotification), WHERE, new String[]{userId, imNotification.getConversationId()});
    }

    public void deleteByConversationId(String conversationId) {
        getWritableDatabase().delete(TABLE, WHERE, new String[]{userId, conversationId});
    }

    /**
     * Holds only the columns shared by insert and update. Leaving out notify_id, user_id,
     * conversation_id and gmt_create stops an update from moving a row to another user or
     * conversation or changing its creation time.
     */
    private static ContentValues toValues(ImNotification imNotification) {
        ContentValues values = new ContentValues();
        values.put("conversation_name", imNotification.getConversationName());
        values.put("conversation_avatars", imNotification.getConversationAvatars());
        values.put("total_count", imNotification.getTotalCount());
        values.put("message_from", imNotification.getMessageFrom());
        values.put("message_from_name", imNotification.getMessageFromName());
        values.put("message_text", imNotification.getMessageText());
        values.put("last_message_id", imNotification.getLastMessageId());
        values.put("last_message_time", imNotification.getLastMessageTime());
        values.put("gmt_modify", imNotification.getGmtModify());
        return values;
    }
}
