/*
 * Uploads through SyncStepHelper and the REST record use cases against the StubServer. The media
 * test stores a record, a field of it and a media file named after the field's row id. It then
 * uploads the record's media and fetches the returned URL to compare bytes. The REST test creates
 * a record, updates it with another field, and downloads it to see both writes under the page's
 * field names.
 */
package com.evnevia.iformdomainsdk.data

import androidx.core.content.contentValuesOf
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.NewRecordUploadParams
import com.evnevia.iformdomainsdk.domain.UpdateRecordUploadParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.record.UploadFieldBody
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia
import com.google.gson.JsonObject
import java.io.File
import java.net.URL
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    companion object {
        private lateinit var server: String

        @BeforeClass @JvmStatic
        fun startServer() {
            server = "https://" + StubServer.start()
        }
    }

    @Test
    fun `a record's media is uploaded and served back from the returned url`() = runBlocking {
        val db = EMApplication.getDatabase()
        val record = db.insert("ZCDataRecord", null, contentValuesOf("PAGE_ID" to 100))
        val field = db.insert("ZCDataField", null,
            contentValuesOf("PAGE_ID" to 100, "ELEMENT_ID" to 1006, "RECORD_ID" to record, "FIELD_TYPE" to 3))
        // 3000 bytes of a repeating 0 to 255 pattern, since toByte wraps, so a truncated or
        // reordered upload would not match.
        val drawing = ByteArray(3000) { it.toByte() }
        // Named media_ plus the field's row id, the same naming the download test reads back.
        File(EMApplication.getMediaFolder(), "media_$field").writeBytes(drawing)

        // Returns a count and the uploaded media list; one field with one file gives 1 and a
        // single entry.
        val (count, uploaded) = SyncStepHelper.uploadMedia("alice", "secret1", server, 100, record, false,
            EMApplication.getMediaFolder(), db)
        assertEquals(1, count)
        // The entry ties the field's row id and its element id 1006 to the URL the server
        // returned.
        assertEquals(UploadedMedia(field, 1006, uploaded.single().url), uploaded.single())
        // Reading the URL back shows the server kept every byte.
        assertArrayEquals(drawing, URL(uploaded.single().url).readBytes())
    }

    @Test
    fun `a record is created and then updated over REST`() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Only the fields vary between requests; both dates are the current time.
        fun body(vararg fields: Pair<Long, String>) = RecordUploadBody(0, 0, 0, Date(), Date(), "", "", "A1B2C3D4E5", "",
            fields.map { UploadFieldBody(it.first.toString(), it.second) })
        // Unwraps a Success; a Failure fails the test with ClassCastException.
        fun LocalResponse<JsonObject>.data() = (this as LocalResponse.Success).data

        // The new record's id is the id member of the JSON the create call returns.
        val id = UseCasesFactoryImp.createCreateRecordUseCase(app, "alice", "secret1", server)
            .execute(NewRecordUploadParams(100, body(1001L to "bob", 1004L to "8.5"))).data()["id"].asLong
        // The update sends only element 1008, and the same id must come back.
        val updated = UseCasesFactoryImp.createUdateRecordUseCase(app, "alice", "secret1", server)
            .execute(UpdateRecordUploadParams(100, id, body(1008L to "Painted"))).data()
        assertEquals(id, updated["id"].asLong)

        val record = UseCasesFactoryImp.createDownloadRecordUseCase(app, "alice", "secret1", server)
            .execute(GetRecordParams(100, id)).data()
        // The record is keyed by field name: 1001 as inspector, 1004 as score, 1008 as notes. So
        // the update kept the values the create wrote.
        assertEquals(listOf("bob", "8.5", "Painted"), listOf("inspector", "score", "notes").map { record[it].asString })
    }
}
