/*
 * Both databases go through the same private open. It makes sure the database folder exists, opens
 * or creates the SQLCipher file with the given key, and runs CREATE TABLE IF NOT EXISTS for each
 * table definition, so tables are created on the first open and left as they are afterwards. The
 * user database's key can change: rekeyDatabase reopens it with the last good password, rekeys it
 * to the stored one and hands the new password to the application to reopen. The companion also
 * holds record queries that take an already open database.
 */
package com.dalledor.apps.iform.core.database

import android.content.Context
import android.preference.PreferenceManager
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.repositories.SqlDatabaseRepository
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase

/**
 * Opens and creates the two SQLCipher databases: the user database (forms, records, users), keyed
 * with the user's password, and the company-info database, which is read before any login and so
 * has no key.
 */
class DatabaseHelper(private val context: Context) {

    /**
     * A null password is replaced with the empty string before opening.
     */
    fun openDatabase(password: String?): SQLiteDatabase =
        open(DATABASE_NAME, password ?: "", USER_TABLES)

    /**
     * No password argument: this database is opened the same way whichever user is signed in.
     */
    fun openCompanyInfoDatabase(): SQLiteDatabase = open(COMPANY_INFO_DATABASE_NAME, "", COMPANY_INFO_TABLES)

    /**
     * Rekeys the closed user database from the last good password to the stored password, then
     * reopens it with the new key.
     */
    fun rekeyDatabase() {
        val application = EMApplication.getInstance()
        // The new key is the password stored in default shared preferences, or the empty string
        // when none is stored.
        val password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "") ?: ""
        // The file is still keyed with the last good password, so it has to be opened with that
        // before it can be rekeyed.
        val database = openDatabase(application.lastGoodPassword)
        // Re-encrypts the open file under the new key; until this returns, the old key is the one
        // that opens it.
        database.changePassword(password)
        // Closed before reopening, so the handle opened with the old password is not left open
        // beside the one the application opens next.
        database.close()
        application.openDatabase(password)
    }

    private fun open(name: String, password: String, tables: Array<String>): SQLiteDatabase {
        val file = context.getDatabasePath(name)
        // openOrCreateDatabase needs the parent folder to exist, and on a first run it may not;
        // mkdirs does nothing when the folder is already there.
        file.parentFile?.mkdirs()
        val database = SQLiteDatabase.openOrCreateDatabase(file, password, null)
        // Each entry is a table name followed by its column list. IF NOT EXISTS lets every reopen
        // run without error, but it also means an existing table is never altered: a column added
        // to a definition here appears only in databases created afterwards.
        tables.forEach { database.execSQL("CREATE TABLE IF NOT EXISTS $it") }
        return database
    }

    companion object {
        /**
         * File names are resolved through getDatabasePath; renaming either one would make open
         * create a new, empty database beside the old file.
         */
        const val DATABASE_NAME = "iform.db"
        const val COMPANY_INFO_DATABASE_NAME = "companyinfo.db"

        /**
         * Child records that have a parent but lack the parent's server id while the parent has one.
         */
        @JvmStatic
        fun getOrphanedRecordUsingParentId(database: SQLiteDatabase): List<ZCDataRecord> {
            val records = mutableListOf<ZCDataRecord>()
            // A self-join of ZCDataRecord, where c is the child and p its parent. A child with
            // PARENT_ID 3 and PARENT_SERVER_ID 0 whose parent row 3 has SERVER_ID 120 is returned.
            // A child whose parent row no longer exists is not, because the join is an inner one.
            database.rawQuery(
                "SELECT c.ID FROM ZCDataRecord c JOIN ZCDataRecord p ON p.ID = c.PARENT_ID " +
                        "WHERE c.PARENT_ID <> 0 AND ifnull(c.PARENT_SERVER_ID, 0) = 0 AND ifnull(p.SERVER_ID, 0) <> 0",
                arrayOf<String>()
            ).use { while (it.moveToNext()) records.add(ZCDataRecord(it.getLong(0)).apply { load() }) }
            // One ZCDataRecord per matching child, each filled by load; the list is empty when
            // nothing matches.
            return records
        }

        /** Fills each record's parentServerId, in memory, with its parent's server id. */
        @JvmStatic
        fun setParentServerId(database: SQLiteDatabase, records: List<ZCDataRecord>) {
            // Takes the list from getOrphanedRecordUsingParentId and looks up each record's
            // parentId; a parent with SERVER_ID 120 sets parentServerId to 120. A record whose
            // parent row is missing keeps its current value.
            records.forEach { record ->
                database.rawQuery("SELECT SERVER_ID FROM ZCDataRecord WHERE ID=?", arrayOf(record.parentId.toString()))
                    .use { if (it.moveToFirst()) record.parentServerId = it.getLong(0) }
            }
        }

        @JvmStatic
        fun emptyDatabase() {
            // runBlocking keeps the calling thread waiting until the repository's suspending
            // emptyDatabase finishes.
            runBlocking { SqlDatabaseRepository().emptyDatabase() }
        }

        /**
         * Column types match what the data classes write: ZCPage stores CREATED_DATE and
         * MODIFIED_DATE as REAL for fractional seconds and LAST_RECORD_DATE as INTEGER. The ON
         * CONFLICT REPLACE constraints make a second insert for the same key, such as a page's
         * label in one language or an element's attributes, replace the earlier row instead of
         * failing.
         */
        private val USER_TABLES = arrayOf(
            "ZCPage (ID INTEGER PRIMARY KEY, NAME TEXT, DESCRIPTION TEXT, LABEL TEXT, VERSION INTEGER, " +
                    "CREATED_DATE REAL, CREATED_BY TEXT, MODIFIED_DATE REAL, MODIFIED_BY TEXT, IS_DISABLED INTEGER, " +
                    "IS_LOCKED INTEGER, REFERENCE_ID_1 TEXT, REFERENCE_ID_2 TEXT, REFERENCE_ID_3 TEXT, REFERENCE_ID_4 TEXT, " +
                    "REFERENCE_ID_5 TEXT, ICON BLOB, SORT_ORDER INTEGER, IS_SUB INTEGER, IS_LOOKUP INTEGER, " +
                    "LAST_RECORD_DATE INTEGER, PAGE_JAVASCRIPT TEXT, LABEL_ICONS_URL TEXT, STRUCTURE_STATUS INTEGER)",
            "ZCPageLabel (PAGE_ID INTEGER, LANG_CODE TEXT, LABEL TEXT, UNIQUE (PAGE_ID, LANG_CODE) ON CONFLICT REPLACE)",
            "ZCPageAttribute (PAGE_ID INTEGER PRIMARY KEY ON CONFLICT REPLACE, ATTRIBUTES TEXT)",
            "ZCElement (ID INTEGER PRIMARY KEY, PAGE_ID INTEGER, NAME TEXT, DESCRIPTION TEXT, VERSION INTEGER, " +
                    "CREATED_DATE REAL, CREATED_BY TEXT, MODIFIED_DATE REAL, MODIFIED_BY TEXT, COLUMN_NAME TEXT, " +
                    "DATA_TYPE INTEGER, DATA_SIZE INTEGER, WIDGET_TYPE TEXT, LABEL TEXT, UNIT_OF_MEASUREMENT TEXT, " +
                    "SORT_ORDER INTEGER, OPTION_LIST_ID INTEGER, DEFAULT_VALUE TEXT, LOW_VALUE TEXT, HIGH_VALUE TEXT, " +
                    "IS_NOTABLE INTEGER, IS_REQUIRED INTEGER, IS_CONDITIONAL INTEGER, CONDITIONAL_ELEMENT_ID INTEGER, " +
                    "CONDITION_VALUE TEXT, IS_SERVER_VALIDATE INTEGER, CLIENT_VALIDATION TEXT, IS_DISABLED INTEGER, " +
                    "REFERENCE_ID_1 TEXT, REFERENCE_ID_2 TEXT, REFERENCE_ID_3 TEXT, REFERENCE_ID_4 TEXT, " +
                    "REFERENCE_ID_5 TEXT, DYNAMIC_VALUE TEXT, ATTACHMENT_LINK TEXT, IS_READONLY INTEGER, " +
                    "VALIDATION_MESSAGE TEXT, SMART_TBL_SEARCH TEXT, SMART_TBL_SEARCH_COL TEXT, LABEL_ICON BLOB, " +
                    "KEYBOARD_TYPE INTEGER, DYNAMIC_LABEL TEXT, IS_ENCRYPT INTEGER, IS_HIDE_TYPING INTEGER, IS_ACTION INTEGER)",
            "ZCElementLabel (PAGE_ID INTEGER, ELEMENT_ID INTEGER, LANG_CODE TEXT, LABEL TEXT, " +
                    "UNIQUE (ELEMENT_ID, LANG_CODE) ON CONFLICT REPLACE)",
            "ZCElementAttribute (PAGE_ID INTEGER, ELEMENT_ID INTEGER, ATTRIBUTES TEXT, " +
                    "UNIQUE (PAGE_ID, ELEMENT_ID) ON CONFLICT REPLACE)",
            "ZCElementDependency (PARENT_ELEMENT_ID INTEGER, NOTIFY_ELEMENT_ID INTEGER, TYPE TEXT)",
            "ZCOptionList (OPTION_LIST_ID INTEGER PRIMARY KEY, NAME TEXT, VERSION INTEGER, CREATED_DATE INTEGER, " +
                    "CREATED_BY TEXT, MODIFIED_DATE INTEGER, MODIFIED_BY TEXT, IS_DOWNLOADABLE INTEGER, REFERENCE_ID TEXT, " +
                    "OPTION_ICONS_URL TEXT, STRUCTURE_STATUS INTEGER)",
            "ZCOptions (OPTION_ID INTEGER PRIMARY KEY, OPTION_LIST_ID INTEGER, KEY_VALUE TEXT, LABEL TEXT, " +
                    "SORT_ORDER INTEGER, CONDITION_VALUE TEXT, JUMP_OPTION_LIST_ID INTEGER, JUMP_OPTION_LIST_INDEX INTEGER, ICON BLOB)",
            "ZCOptionsLabel (OPTION_ID INTEGER, OPTION_LIST_ID INTEGER, LANG_CODE TEXT, LABEL TEXT, " +
                    "UNIQUE (OPTION_ID, LANG_CODE) ON CONFLICT REPLACE)",
            // Record and field ids are never reused: media files are named after field ids.
            "ZCDataRecord (ID INTEGER PRIMARY KEY AUTOINCREMENT, PAGE_ID INTEGER, CREATED_DATE INTEGER, " +
                    "MODIFIED_DATE INTEGER, NAME TEXT, UPLOADSTATUS INTEGER DEFAULT 0, IS_DRAFT INTEGER DEFAULT 0, " +
                    "CREATED_LOCATION TEXT, MODIFIED_LOCATION TEXT, PARENT_ID INTEGER DEFAULT 0, " +
                    "PARENT_SERVER_ID INTEGER DEFAULT 0, PARENT_ELEMENT_ID INTEGER DEFAULT 0, SERVER_ID INTEGER DEFAULT 0, " +
                    "IS_FROM_SERVER INTEGER DEFAULT 0, IS_LOOKUP INTEGER DEFAULT 0, JAVASCRIPT_STATE TEXT)",
            "ZCDataField (ID INTEGER PRIMARY KEY AUTOINCREMENT, PAGE_ID INTEGER, ELEMENT_ID INTEGER, RECORD_ID INTEGER, " +
                    "FIELD_TYPE INTEGER, VALUE_TXT TEXT, VALUE_NUM REAL)",
            "ZCDataFieldBlob (ID INTEGER PRIMARY KEY, DATA_FIELD_ID INTEGER, DOWNLOAD_URL TEXT)",
            "ZCRecordPostProcessing (RECORD_ID INTEGER, ACTION TEXT, UNIQUE (RECORD_ID, ACTION) ON CONFLICT REPLACE)",
            "ZCUser (ID INTEGER PRIMARY KEY, USERNAME TEXT, PROFILE_ID INTEGER, IS_ACTIVE INTEGER, IS_GROUP INTEGER, " +
                    "FIRSTNAME TEXT, LASTNAME TEXT, EMAIL TEXT, VERSION INTEGER)",
            "ZCUserPage (ID INTEGER PRIMARY KEY, USERID INTEGER, PAGEID INTEGER, IS_COLLECT INTEGER, IS_VIEW INTEGER, " +
                    "IS_CREATE_TICKET INTEGER, IS_SERVICE_TICKET INTEGER)",
            "ZCUserGroup (ID INTEGER PRIMARY KEY, GROUP_ID INTEGER, USER_ID INTEGER)",
            "ZCPageGroup (ID INTEGER PRIMARY KEY, GROUP_ID INTEGER, PAGE_ID INTEGER)"
        )

        // NAME, TITLE and the colours are read into non-null Strings: a NULL written there becomes ''.
        private val COMPANY_INFO_TABLES = arrayOf(
            "ZCCompanyInfo (ID INTEGER PRIMARY KEY, VERSION INTEGER, NAME TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', " +
                    "TITLE TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', FAQURL TEXT, FAQFILEPATH TEXT, HOMEMESSAGEURL TEXT, " +
                    "HOMEMESSAGEFILEPATH TEXT, BACKGROUND BLOB, BACKGROUNDLANDSCAPE BLOB, APPBACKGROUND BLOB, " +
                    "APPBACKGROUND2 BLOB, DONEBUTTON BLOB, SYNCBUTTON BLOB, " +
                    "BASE_COLOR TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', TOP_TEXT_COLOR TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', " +
                    "TEXT_COLOR TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', TEXT_HL_COLOR TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', " +
                    "APP_IDLE_TIMEOUT INTEGER, LOGIN_FAIL_COUNT INTEGER, RSA_PUB_KEY TEXT, DROPBOX_ACCESS_TOKEN TEXT, " +
                    "DROPBOX_TOKEN_SECRET TEXT, DROPBOX_USER_ID INTEGER, RECORDS_DOWNLOAD_SIZE INTEGER, " +
                    "BUTTON_TEXT_COLOR TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', SHOW_SUBMIT_BUTTON INTEGER, " +
                    "PROFILE_ID INTEGER, SERVER_ID TEXT, OLD_SERVER_ID_LIST TEXT, ENABLE_BUTTON_TEXT_COLOR INTEGER, " +
                    "SYNC_THRESHOLD INTEGER)",
            // Named as the code writes and reads them (cursor column names are matched case-sensitively).
            "ZCCompanyAttribute (Profile_Id INTEGER, Attributes TEXT)"
        )
    }
}
