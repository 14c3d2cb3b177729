/*
 * Runs against the application's encrypted user database under Robolectric. One test stores a
 * password, closes the database and rekeys it, then checks that the password now validates, that a
 * saved record survives and that the file no longer opens with an empty key. The other test builds
 * parent and child records and checks which children DatabaseHelper reports as missing their
 * parent's server id.
 */
package com.dalledor.apps.iform.core.database

import android.preference.PreferenceManager
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.util.Util
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    /**
     * Every record goes on page 5; insertIntoDatabase gives it the primaryKey that the tests later
     * load and compare by.
     */
    private fun saveRecord(serverId: Long, parentId: Long = 0) = ZCDataRecord(-1).apply {
        pageId = 5
        this.serverId = serverId
        this.parentId = parentId
        insertIntoDatabase()
    }

    @Test
    fun rekeyMovesTheUserDatabaseToTheNewPasswordAndKeepsItsData() {
        val application = EMApplication.getInstance()
        val record = saveRecord(77)
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("password", "s3cret").commit()
        // Before the rekey, the password stored in preferences does not validate yet.
        assertFalse(Util.validatePassword("s3cret"))

        // The database is closed before rekeyDatabase runs, and closeDatabase must report that it
        // closed.
        assertTrue(application.closeDatabase())
        EMApplication.getDatabaseHelper().rekeyDatabase()

        assertTrue(Util.validatePassword("s3cret"))
        assertSame(EMApplication.getDatabase(), EMApplication.getWriteableDatabase())
        assertEquals(77L, ZCDataRecord(record.primaryKey).apply { load() }.serverId)
        val file = application.getDatabasePath(DatabaseHelper.DATABASE_NAME)
        // Opening the same file with an empty key now throws, so the data is readable only with
        // the new password.
        assertThrows(SQLiteException::class.java) { SQLiteDatabase.openOrCreateDatabase(file, "", null) }
    }

    @Test
    fun childRecordsMissingTheirParentServerIdAreFound() {
        val database = EMApplication.getWriteableDatabase()
        val parent = saveRecord(40)
        val orphan = saveRecord(0, parent.primaryKey)
        // This child's parent has server id 0 too, so it must not be reported; only the child of
        // the parent with server id 40 is.
        saveRecord(0, saveRecord(0).primaryKey)

        val orphans = DatabaseHelper.getOrphanedRecordUsingParentId(database)
        // setParentServerId fills parentServerId on the returned objects, giving 40 here from the
        // parent.
        DatabaseHelper.setParentServerId(database, orphans)

        assertEquals(listOf(orphan.primaryKey), orphans.map { it.primaryKey })
        assertEquals(40L, orphans.single().parentServerId)
    }
}
