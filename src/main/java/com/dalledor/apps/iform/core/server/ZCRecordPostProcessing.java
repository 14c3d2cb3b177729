package com.dalledor.apps.iform.core.server;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Work left over from an upload, one ZCRecordPostProcessing row (RECORD_ID, ACTION) per record
 * and action: records the server must still post-process, and records to delete locally.
 */
public class ZCRecordPostProcessing {
    public static final String ACTION_SERVER_POST_PROCESSING = "SERVER_POST_PROCESSING";
    public static final String ACTION_REMOVE = "REMOVE";

    private static final String TABLE = "ZCRecordPostProcessing";

    /**
     * Local record ids queued for the action, oldest first.
     */
    public static Long[] getRecordPostProcessingForAction(String action) {
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.query(TABLE, new String[]{"RECORD_ID"}, "ACTION=?", new String[]{action},
                null, null, "rowid");
        ArrayList<Long> ids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Queues the record once for the action; queuing it again changes nothing.
     */
    public static void insertRecordPostProcessingForRecordId(long recordId, String action) {
        removeRecordPostProcessingForRecordId(recordId, action);
        ContentValues cv = new ContentValues(2);
        cv.put("RECORD_ID", recordId);
        cv.put("ACTION", action);
        EMApplication.getWriteableDatabase().insert(TABLE, null, cv);
    }

    public static void removeRecordPostProcessingForRecordId(long recordId, String action) {
        EMApplication.getWriteableDatabase().delete(TABLE, "RECORD_ID=? AND ACTION=?",
                new String[]{String.valueOf(recordId), action});
    }
}
