/*
 * Wipes local app data. It clears every listed table, the company info table, the files in the
 * media and attachment folders, and the timer preferences. A table constraint error or a failed
 * file delete makes it return false, but the later steps still run.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.Context
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import java.io.File
import net.sqlcipher.database.SQLiteConstraintException
import net.sqlcipher.database.SQLiteDatabase

class SqlDatabaseRepository : DatabaseRepository {

    override suspend fun emptyDatabase(): Boolean {
        // Tables are cleared in this order. A constraint failure on one table only marks the
        // result false, and the remaining tables are still cleared.
        val tables: Array<String> = arrayOf(
            "ZCDataField",
            "ZCDataFieldBlob",
            "ZCDataRecord",
            "ZCElementDependency",
            "ZCOptions",
            "ZCOptionList",
            "ZCElement",
            "ZCPage",
            "ZCRecordPostProcessing",
            "ZCUser",
            "ZCUserPage",
            "ZCPageLabel",
            "ZCElementLabel",
            "ZCOptionsLabel",
            "ZCUserGroup",
            "ZCPageGroup",
            "ZCElementAttribute",
            "ZCPageAttribute"
        )
        var success = true
        val database: SQLiteDatabase = EMApplication.getWriteableDatabase()

        // Delete all the rows contained in the tables
        for (table: String in tables) {
            try {
                database.delete(
                    table,
                    null,
                    null
                )
            } catch (e: SQLiteConstraintException) {
                // Only SQLiteConstraintException is caught; any other exception stops the method.
                success = false
            }
        }

        // Empty the company info
        EMApplication.getCompanyInfoWritableDatabase().delete("ZCCompanyInfo", null, null)

        // Empty out the media folder
        var files: Array<File>? = EMApplication.getMediaFolder().listFiles()
        // listFiles returns null when the folder is missing or unreadable, and that case counts as
        // success. Only direct children are deleted, so a non-empty subfolder fails to delete and
        // marks the result false.
        if (files != null) {
            for (file: File in files) {
                if (!file.delete()) {
                    success = false
                }
            }
        }

        // Empty out the form attachments
        files = EMApplication.getAttachmentFolder().listFiles()
        if (files != null) {
            for (file: File in files) {
                if (!file.delete()) {
                    success = false
                }
            }
        }

        // Empty out the timer preferences
        val instance = EMApplication.getInstance()
        // apply writes in the background and reports nothing, so clearing the preferences never
        // affects the return value.
        instance.applicationContext.getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        return success
    }
}
