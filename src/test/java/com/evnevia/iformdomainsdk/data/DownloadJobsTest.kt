/*
 * Runs each download step of SyncStepHelper against the StubServer, then checks with raw SQL what
 * landed in the user database and the company-info database. The helpers column, insert, header
 * and pages wrap the queries and the calls made with alice's credentials. pages also bumps the
 * shared done counter from its progress callback. Some tests seed rows first, so the sync has
 * stale or outdated data to drop or refresh. The assigned-records test stores pages before it
 * fetches records and then re-reads the header.
 */
package com.evnevia.iformdomainsdk.data

import androidx.core.content.contentValuesOf
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoDao
import com.dalledor.apps.iform.core.sdkimplementations.CompanyInfoSqliteRepository
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The download jobs of SyncStepHelper, each against the stand-in server, read back from the databases. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    companion object {
        private lateinit var server: String

        @BeforeClass @JvmStatic
        fun startServer() {
            server = "https://" + StubServer.start()
        }
    }

    /**
     * Both are getters, not stored values, so each use asks EMApplication for the database again.
     */
    private val db get() = EMApplication.getDatabase()
    private val companyDb get() = EMApplication.getCompanyInfoWritableDatabase()
    /**
     * Incremented by the progress callbacks passed to the download steps; JUnit makes a new test
     * instance per method, so each test counts from zero.
     */
    private val done = AtomicInteger()

    /**
     * Reads the first column of every row as a string; the list is sized from the cursor's count
     * and the cursor is closed by use. A NULL cell comes back as null. Example: one ZCUserPage row
     * with ID 21 gives listOf("21").
     */
    private fun column(sql: String): List<String?> =
        db.rawQuery(sql, arrayOf()).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * Returns the new row id; the lookup test keeps it to compare with the rows the sync lists for
     * deletion.
     */
    private fun insert(table: String, vararg values: Pair<String, Any?>) = db.insert(table, null, contentValuesOf(*values))

    /**
     * Writes the header's rows into db and companyDb; the cast fails the test on a Failure
     * response.
     */
    private suspend fun header(): ProcessedHeaderData =
        (SyncStepHelper.downloadUserHeader("alice", "secret1", server, db, companyDb) as LocalResponse.Success).data

    /**
     * The callback bumps done once per reported item, so pages(100, 200) adds 2 to it each run.
     */
    private suspend fun pages(vararg ids: Long) = SyncStepHelper.downloadPagesAndElements("alice", "secret1", server,
        "com.dalledor.apps.iform.core", ids.toList(), emptyList(), false, { done.incrementAndGet() },
        EMApplication.getAttachmentFolder(), db, companyDb)

    @Test
    fun `company info is stored and its attributes read back by the app`() = runBlocking {
        // Goes through the app's SQLite repository; the response carries the profile id the server
        // sent.
        val info = SyncStepHelper.downloadCompanyInfo(CompanyInfoSqliteRepository(), "alice", "secret1", server)
        assertEquals(1001L, (info as LocalResponse.Success).data.profileId)
        // the sync writes the company row itself; the app then reads the attributes stored beside it
        companyDb.insert("ZCCompanyInfo", null, contentValuesOf("ID" to 1, "PROFILE_ID" to 1001))
        val attributes = SqlCompanyInfoDao().getCompanyInfo().dynamicAttributes
        // The value is read with asString, so a stored 8 compares as the string "8".
        assertEquals("8", attributes.first { it.attributeName == "user_mobile_timeout_interval" }.value.asString)
    }

    @Test
    fun `user header stores assignments, drops stale rows and lists what to download`() = runBlocking {
        // Seed rows: page 100 at version 2, plus page 999 and a user-page row 99 pointing at it.
        // After the header sync, page 999 and row 99 are gone.
        insert("ZCPage", "ID" to 100, "VERSION" to 2)
        insert("ZCPage", "ID" to 999, "VERSION" to 1)
        insert("ZCUserPage", "ID" to 99, "USERID" to 5, "PAGEID" to 999)
        val data = header()
        // Each table keeps only the server's row, so the seeded row 99 was replaced rather than
        // kept beside row 21.
        assertEquals(listOf("21"), column("SELECT ID FROM ZCUserPage"))
        assertEquals(listOf("31"), column("SELECT ID FROM ZCUserGroup"))
        assertEquals(listOf("41"), column("SELECT ID FROM ZCPageGroup"))
        assertEquals(listOf("100"), column("SELECT ID FROM ZCPage"))
        // page 100 is stored at an older version: it is fetched again and stays an assigned form
        assertEquals(setOf(100L, 300L), data.pageLists.pagesToDownload.toSet())
        // The lists are separate: assigned form 100, lookup page 300, sub page 200. Page 300 is
        // also in pagesToDownload, while 200 is not.
        assertEquals(listOf(100L), data.pageLists.pageAssignments)
        assertEquals(listOf(300L), data.pageLists.lookupPagesToDownload)
        assertEquals(listOf(200L), data.pageLists.subPagesToDownload)
        assertEquals(listOf(50L), data.optionListsToDownload)
        assertTrue(data.shouldDownloadCompanyInfo)
    }

    @Test
    fun `users are stored with the current user's version and the group rows`() = runBlocking {
        // The group is passed as a User and stored in ZCUser beside the downloaded users.
        val group = User(9, "field_team", 1, "OFF", 1, "", "", "", -1L)
        // Returns 3: users 5 and 6 plus the group row. Only the current user, id 5, gets version
        // 2; the other rows get -1, and all get profile 1001.
        assertEquals(3, SyncStepHelper.downloadUsers("alice", "secret1", server, 1001, 5, 2, listOf(5L, 6L), listOf(group), db))
        assertEquals(listOf("5 alice 2 1001", "6 bob -1 1001", "9 field_team -1 1001"),
            column("SELECT ID || ' ' || USERNAME || ' ' || VERSION || ' ' || PROFILE_ID FROM ZCUser ORDER BY ID"))
    }

    @Test
    fun `pages and elements are stored with labels, attributes, dependencies, icons and attachments`() = runBlocking {
        repeat(2) { pages(100, 200) }   // the second run replaces what the first stored
        // Two pages per run and two runs: the callback fired 2 × 2 = 4 times.
        assertEquals(4, done.get())
        // After two runs, page 100 has 8 elements and page 200 has 4, not double those counts.
        assertEquals(listOf("100 8", "200 4"), column("SELECT PAGE_ID || ' ' || COUNT(*) FROM ZCElement GROUP BY PAGE_ID"))
        assertEquals(listOf("Inspeccion del sitio"), column("SELECT LABEL FROM ZCPageLabel WHERE PAGE_ID = 100"))
        assertEquals(listOf("Estado"), column("SELECT LABEL FROM ZCElementLabel WHERE ELEMENT_ID = 1003"))
        // Attributes are stored as one text value per page or element, so the test searches for a
        // key name inside it.
        assertTrue(column("SELECT ATTRIBUTES FROM ZCPageAttribute WHERE PAGE_ID = 100").single()!!.contains("map_priority"))
        assertTrue(column("SELECT ATTRIBUTES FROM ZCElementAttribute WHERE ELEMENT_ID = 1004").single()!!.contains("decimal_places"))
        // Exactly one dependency row: element 1003 notifies element 1004.
        assertEquals(listOf("1003 1004"), column("SELECT PARENT_ELEMENT_ID || ' ' || NOTIFY_ELEMENT_ID FROM ZCElementDependency"))
        // Icons are checked only for presence; SQLite gives 1 for a true IS NOT NULL.
        assertEquals(listOf("1"), column("SELECT ICON IS NOT NULL FROM ZCPage WHERE ID = 100"))
        assertEquals(listOf("1"), column("SELECT LABEL_ICON IS NOT NULL FROM ZCElement WHERE ID = 2003"))
        // The element row keeps the local path of the downloaded attachment, named after the
        // link's file.
        val attachment = File(column("SELECT ATTACHMENT_LINK FROM ZCElement WHERE ID = 2004").single()!!)
        assertEquals("faq.html", attachment.name)
        assertTrue(attachment.readText().contains("FAQ"))
    }

    @Test
    fun `option lists are stored with their options and labels`() = runBlocking {
        SyncStepHelper.downloadOptionLists("alice", "secret1", server, listOf(50L), { done.incrementAndGet() },
            EMApplication.getAttachmentFolder(), db, companyDb)
        // One option list, so one callback.
        assertEquals(1, done.get())
        assertEquals(listOf("condition 2"), column("SELECT NAME || ' ' || VERSION FROM ZCOptionList"))
        // Options come out as good, fair, poor by SORT_ORDER, and the Spanish labels, ordered by
        // OPTION_ID, follow the same order.
        assertEquals(listOf("good", "fair", "poor"), column("SELECT KEY_VALUE FROM ZCOptions ORDER BY SORT_ORDER"))
        assertEquals(listOf("Bueno", "Regular", "Malo"), column("SELECT LABEL FROM ZCOptionsLabel WHERE LANG_CODE = 'es' ORDER BY OPTION_ID"))
    }

    @Test
    fun `lookup header lists newer records to fetch and local ones the server dropped`() = runBlocking {
        // Two local lookup records for page 300: 8001 the server still lists, 8999 it does not.
        insert("ZCDataRecord", "PAGE_ID" to 300, "IS_LOOKUP" to 1, "SERVER_ID" to 8001, "MODIFIED_DATE" to 1709000000)
        val gone = insert("ZCDataRecord", "PAGE_ID" to 300, "IS_LOOKUP" to 1, "SERVER_ID" to 8999, "MODIFIED_DATE" to 1708000000)
        val result = SyncStepHelper.downloadLookupHeader(listOf(300L), "alice", "secret1", server, db)
        // One three-number list per record to fetch: server id, page id and 1. 8001, already
        // stored, is not listed; 8002 and 8003 are.
        assertEquals(listOf(listOf(8002, 300, 1), listOf(8003, 300, 1)), result.xmlrpdDownloadData.map { it.toList() })
        // The same server ids grouped by page: page 300 to 8002 and 8003.
        assertEquals(listOf(300L to listOf(8002L, 8003L)), result.apiDownloadData)
        // Only the dropped record is listed, by its local row id.
        assertEquals(listOf(gone), result.localRecordIdsToDelete)
    }

    @Test
    fun `assigned records are stored with their media, then the assignments are removed`() = runBlocking {
        pages(100, 200)
        // Logs the callbacks in order: the total as its number, and each processed record as 0.
        val counts = mutableListOf<Int>()
        val callback = object : AssignedRecordCallback {
            override fun totalDownloads(totalRecords: Int) { counts += totalRecords }
            override fun recordProcessed() { counts += 0 }
        }
        val assigned = SyncStepHelper.downloadAssignedRecords("alice", "secret1", server, callback, db, companyDb,
            EMApplication.getMediaFolder(), header().assignedRecordsApi)
        // The two assignment ids come back, while only one record, server id 7001, is stored,
        // matching a reported total of 1.
        assertEquals(listOf(61L, 62L), assigned)
        assertEquals(listOf(1, 0), counts)
        assertEquals(listOf("7001 100 1"), column("SELECT SERVER_ID || ' ' || PAGE_ID || ' ' || IS_FROM_SERVER FROM ZCDataRecord"))
        assertEquals(listOf("alice"), column("SELECT VALUE_TXT FROM ZCDataField WHERE ELEMENT_ID = 1001"))
        val photo = column("SELECT ID FROM ZCDataField WHERE ELEMENT_ID = 1006").single()
        // The media file is named media_ plus the field's row id; bytes 1 to 3 of a PNG file spell
        // PNG.
        assertEquals("PNG", String(File(EMApplication.getMediaFolder(), "media_$photo").readBytes(), 1, 3))

        SyncStepHelper.removeRecordAssignments("alice", "secret1", server, assigned)
        // Once the assignments are removed, a fresh header lists none.
        assertEquals(emptyList<Any>(), header().assignedRecordsApi)
    }
}
