/*
 * Exercises each repository reached through RepositoriesObject against rows written directly with
 * SQL, through the data model classes, or through Seed. Each test writes first, then reads back
 * through a repository, and compares types and values. The tests cover company info merged with
 * downloaded attributes, lookups that return -1 keys when nothing is found, typed field values,
 * single-row temp-table lookups, a full database wipe, default shared preferences and saving a
 * bitmap to MediaStore. Every suspend call runs inside runBlocking.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.preference.PreferenceManager
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.Seed
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.data.ZCPage
import com.dalledor.apps.iform.core.sdkimplementations.CompanyInfoSqliteRepository
import com.dalledor.apps.iform.core.widget.ZCTimer
import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The repositories as the app reaches them (RepositoriesObject), over the databases EMApplication
 * opens; rows are written the way the sync writes them.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoriesObjectTest {
    /**
     * A getter, so each use fetches the current writable database from EMApplication instead of
     * holding one handle.
     */
    private val db get() = EMApplication.getWriteableDatabase()

    /**
     * insertIntoDatabase assigns primaryKey, which the repository reads then look up by.
     */
    private fun saveRecord(pageId: Long, serverId: Long) = ZCDataRecord(-1).apply {
        this.pageId = pageId
        this.serverId = serverId
        insertIntoDatabase()
    }

    @Test
    fun companyInfoIsReadBackWithItsAttributes() = runBlocking {
        // Parsed with Gson into the SDK's CompanyInfo type, in the form a download delivers:
        // profile 7 with one string dynamic attribute.
        val downloaded = Gson().fromJson(
            """{"profile_id": 7, "dynamic_attributes": [{"attribute_name": "user_mobile_timeout_interval",
                "value": "2", "type": "string", "last_modified_date": "2024-01-01 00:00:00"}]}""",
            CompanyInfo::class.java
        )
        CompanyInfoSqliteRepository().save(downloaded)
        // The attributes come from the SDK repository and the name, version and colour from a
        // ZCCompanyInfo row; getCompanyInfo must return them together.
        ZCCompanyInfo(1, "Acme").apply { profileId = 7; version = 3; topTextColor = "#ff0000" }.save()

        val companyInfo = RepositoriesObject.companyInfoRepository.getCompanyInfo()

        assertEquals("Acme", companyInfo.name)
        assertEquals(3, companyInfo.version)
        // "#ff0000" comes back as an ARGB int with full alpha, 0xffff0000.
        assertEquals(0xffff0000.toInt(), companyInfo.topTextColorInt)
        assertEquals("2", companyInfo.dynamicAttributes.single { it.attributeName == "user_mobile_timeout_interval" }.value.asString)
    }

    @Test
    fun usersAreFoundByNameIgnoringCaseAndById() = runBlocking {
        // Written with raw SQL so that only the repository's read path is tested.
        db.execSQL("INSERT INTO ZCUser (ID, USERNAME, PROFILE_ID, EMAIL, VERSION) VALUES (5, 'Jane', 7, 'jane@example.com', 2)")
        val users = RepositoriesObject.userRepository

        // The stored name is 'Jane', so finding it by "jane" shows the name match ignores case.
        assertEquals(5L, users.getUser("jane").primaryKey)
        assertEquals("jane@example.com", users.getUser(5L).email)
        assertEquals(2, users.getUser(5L).version)
        // A missing user comes back as an object with primaryKey -1 (and version -1), not as null.
        assertEquals(-1L, users.getUser("john").primaryKey)
        assertEquals(-1L, users.getUser(6L).primaryKey)
        assertEquals(-1, users.getUser(6L).version)
    }

    @Test
    fun downloadedPagesElementsRecordsAndFieldsAreReadBack() = runBlocking {
        val created = TimeFormatter.parseServerDateString("2024-01-02 03:04:05")
        ZCPage(5).apply { name = "Stock"; version = 2; modifiedDate = created }.save()
        // as the SDK stores downloaded elements: dates in epoch seconds
        db.execSQL("INSERT INTO ZCElement (ID, PAGE_ID, NAME, DATA_TYPE, SORT_ORDER, CREATED_DATE) VALUES (50, 5, 'item', 1, 1, ?)",
            arrayOf<Any>(created.time / 1000.0))
        // The record goes on page 5 with server id 77; its fields point at element 50.
        val record = saveRecord(5, 77)
        val date = Date(1_700_000_000_000)
        // Fields are inserted first to get a key, then given record, element and value, then
        // saved, once for a string and once for a Date.
        listOf("bolt", date).forEach {
            ZCDataField(-1).apply { insertIntoDatabase(); recordId = record.primaryKey; elementId = 50; value = it; save() }
        }

        val storedPage = RepositoriesObject.pageRepository.getPageFromName("Stock")
        assertEquals(5L, storedPage.primaryKey)
        // The created date is stored in whole seconds (created.time / 1000.0), and reading it back
        // must rebuild the same Date.
        assertEquals(created, storedPage.modifiedDate)
        // An unknown page name gives primaryKey -1.
        assertEquals(-1L, RepositoriesObject.pageRepository.getPageFromName("Nothing").primaryKey)
        val storedElement = RepositoriesObject.elementRepository.getElementsForPage(5).single()
        assertEquals("item", storedElement.name)
        assertEquals(created, storedElement.createdDate)
        assertEquals(50L, RepositoriesObject.elementRepository.getElementIdFromElementName("item", 5))
        assertEquals(77L, RepositoriesObject.recordRepository.getRecord(record.primaryKey).serverId)
        val values = RepositoriesObject.dataFieldRepository.getDataFieldsForRecord(record.primaryKey).map { it.value }
        // Values come back in the order they were saved and keep their types: a String and a Date.
        assertEquals(listOf("bolt", date), values)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // decodes a missing image to null, as a device does
    fun fieldValuesOfEachKindAreReadBackAsSaved() = runBlocking {
        // Only element 60 is given a row; the fields for elements 61 to 64 reference no element.
        db.execSQL("INSERT INTO ZCElement (ID, PAGE_ID, NAME, DATA_TYPE) VALUES (60, 5, 'colours', 9)")
        val record = saveRecord(5, 0)
        val timer = ZCTimer(61).apply { timeInSeconds = 90.0 }
        // A map, a ZCTimer, a boolean, an int and a byte array, saved to elements 60 to 64 in that
        // order.
        val values = listOf<Any>(linkedMapOf("red" to true), timer, true, 4, byteArrayOf(1, 2, 3))
        values.forEachIndexed { i, value ->
            ZCDataField(-1).apply { insertIntoDatabase(); recordId = record.primaryKey; elementId = 60L + i; this.value = value; save() }
        }
        Seed.field(record.primaryKey, 5, 65, null, type = 3)     // an image whose media file is missing

        val read = RepositoriesObject.dataFieldRepository.getDataFieldsForRecord(record.primaryKey).map { it.value }

        assertEquals(mapOf("red" to true), read[0])
        assertEquals(90.0, (read[1] as ZCTimer).timeInSeconds, 0.0)
        // The boolean true reads back as 1.0, a Double, while the int 4 stays 4.
        assertEquals(listOf(1.0, 4), read.subList(2, 4))
        assertEquals(listOf<Byte>(1, 2, 3), (read[4] as ByteArray).toList())
        // The image field whose media file is missing reads back as null.
        assertEquals(null, read[5])
    }

    @Test
    fun tempTableLookupFindsASingleRecordOnly() = runBlocking {
        val lookup = RepositoriesObject.lookupDataRepository
        // Drops and re-creates the temp table on every call, so each call sees the page 9 records
        // that exist at that moment.
        suspend fun filteredRecordId(): Long {
            lookup.dropTempTable("lookup_tmp")
            lookup.createTempTable("CREATE TEMP TABLE lookup_tmp AS SELECT ID AS RECORD_ID FROM ZCDataRecord WHERE PAGE_ID=9")
            return lookup.getSingleFilteredRecordId("lookup_tmp")
        }

        // With no records the lookup gives -1, with one it gives that record's key, and with two
        // it gives -1 again.
        assertEquals(-1L, filteredRecordId())
        val record = saveRecord(9, 1)
        assertEquals(record.primaryKey, filteredRecordId())
        saveRecord(9, 2)
        assertEquals(-1L, filteredRecordId())
    }

    @Test
    fun emptyDatabaseClearsRecordsCompanyInfoMediaAndTimers() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val record = saveRecord(5, 77)
        // A byte-array field is saved so there is something for the wipe to remove.
        ZCDataField(-1).apply { insertIntoDatabase(); recordId = record.primaryKey; value = byteArrayOf(1, 2); save() }
        ZCCompanyInfo(1, "Acme").save()
        File(EMApplication.getAttachmentFolder(), "faq.html").writeText("faq")
        // Puts an entry in the timers preference file so the wipe has to clear it as well.
        context.getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE).edit().putLong("50", 3).commit()

        assertTrue(RepositoriesObject.databaseRepository.emptyDatabase())

        // After the wipe, getRecord on the deleted key returns an empty record with pageId 0.
        assertEquals(0L, RepositoriesObject.recordRepository.getRecord(record.primaryKey).pageId)
        assertTrue(RepositoriesObject.dataFieldRepository.getDataFieldsForRecord(record.primaryKey).isEmpty())
        // Company info comes back with an empty name once its row is gone.
        assertEquals("", RepositoriesObject.companyInfoRepository.getCompanyInfo().name)
        // The media folder, the attachment folder and the timer preferences must all be empty.
        assertTrue(EMApplication.getMediaFolder().list()!!.isEmpty())
        assertTrue(EMApplication.getAttachmentFolder().list()!!.isEmpty())
        assertTrue(context.getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun defaultPreferenceFileIsTheOneSyncHandlerUses() {
        val context = RuntimeEnvironment.getApplication()
        val preferences = RepositoriesObject.getSharedPreferenceRepository()
        preferences.savePreference("serverName", "localhost:8443")
        preferences.savePreference("downloadRecords", true)

        // A value saved through the repository is readable from the default shared preferences,
        // the file SyncHandler reads.
        assertEquals("localhost:8443", PreferenceManager.getDefaultSharedPreferences(context).getString("serverName", null))
        assertTrue(preferences.getBoolean("downloadRecords"))
        preferences.removePreference("serverName")
        // A removed string key reads back as an empty string, not null.
        assertEquals("", preferences.getString("serverName"))
        // Saving a Date is expected to fail, so only some value types are accepted.
        assertFalse(runCatching { preferences.savePreference("when", Date()) }.isSuccess)
    }

    @Test
    fun bitmapIsSavedAsPngInPictures() = runBlocking {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val written = ByteArrayOutputStream()
        // The shadow resolver gives the next insert id 1, and the stream registered for that URI
        // collects the bytes written to it.
        shadowOf(resolver).setNextDatabaseIdForInserts(1)
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(images, 1), written)

        RepositoriesObject.fileRepository.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "Drawing")

        val values = shadowOf(resolver).insertStatements.single().contentValues
        // The display name is the given title, an 8-digit and a 6-digit stamp, and .png.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Drawing_\\d{8}_\\d{6}\\.png")))
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // Some PNG bytes must have reached the stream registered for the inserted row.
        assertTrue(written.size() > 0)
    }
}
