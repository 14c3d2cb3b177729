/*
 * Runs the download and upload field factories under Robolectric against a SQLCipher database
 * opened with password "pw". It checks how a server JSON value becomes a typed FieldValue, and how
 * a stored text or number becomes the string sent back. The download side takes "bob" as the
 * current user and a media use case that throws, so none of these element types may start a
 * download. The upload side gets user names from the ZCUser row set up here.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.data.MediaHelperImpl
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionSqlRepository
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase
import okio.BufferedSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FieldFactoriesTest {
    private val db = SQLiteDatabase.openOrCreateDatabase(
        File(RuntimeEnvironment.getApplication().filesDir, "fields.db"), "pw", null
    ).apply {
        // IF NOT EXISTS and OR REPLACE let this setup run again on a file that already holds the
        // table and the row.
        execSQL("CREATE TABLE IF NOT EXISTS ZCUser (ID INTEGER PRIMARY KEY, USERNAME TEXT)")
        execSQL("INSERT OR REPLACE INTO ZCUser (ID, USERNAME) VALUES (7, 'alice')")
    }

    private val noDownload = object : UseCase<MediaType, LocalResponse<BufferedSource>> {
        override suspend fun execute(params: MediaType): LocalResponse<BufferedSource> =
            throw AssertionError("nothing to download")
    }
    private val downloads = DownloadFieldFactory(OptionSqlRepository(db), noDownload, MediaHelperImpl, "bob")

    private fun download(dataType: Int, value: JsonElement) = runBlocking {
        (downloads.createDownloadField(1L, dataType).getValue(value) as LocalResponse.Success).data
    }

    private fun upload(type: Int, text: String?, number: Double?, alt: String? = null) = runBlocking {
        UploadFieldFactory.createUploadField(type, 5L, text, number, alt, db).toUploadFieldBody()
    }

    @Test
    fun `downloaded values become the field's stored type`() {
        (download(10, JsonPrimitive(3.5)) as FieldValue.NumberValue).let { assertEquals(3.5, it.value, 0.0); assertEquals(1, it.fieldType) }
        assertEquals(2, download(3, JsonPrimitive("2020-01-02")).fieldType)
        assertEquals(1.0, (download(6, JsonPrimitive(true)) as FieldValue.NumberValue).value, 0.0)
        // For type 6 a text that is not a boolean gives 0.0 rather than an error.
        assertEquals(0.0, (download(6, JsonPrimitive("yes")) as FieldValue.NumberValue).value, 0.0)
        // an assignment to the current user is stored empty
        assertEquals("", (download(24, JsonPrimitive("BOB")) as FieldValue.StringValue).value)
        assertEquals("alice", (download(24, JsonPrimitive("alice")) as FieldValue.StringValue).value)
        assertSame(FieldValue.NullValue, download(11, JsonPrimitive("")))
        (download(99, JsonPrimitive("free text")) as FieldValue.StringValue).let { assertEquals("free text", it.value); assertEquals(0, it.fieldType) }
    }

    @Test
    fun `uploaded values are formatted by element type`() {
        // The body pairs the element id 5, as text, with the number as written.
        assertEquals(UploadFieldBody("5", "2.25"), upload(2, null, 2.25))
        assertEquals("2.5", upload(10, null, 2.5, "MIN=0_STEPVALUE=0.5").value)
        // For type 46 a whole number goes out without a decimal part.
        assertEquals("2", upload(46, null, 2.0, null).value)
        // For type 24 the number 7 is expected back as the USERNAME of ZCUser row 7, and no number
        // gives an empty string.
        assertEquals("alice", upload(24, null, 7.0).value)
        assertEquals("", upload(24, null, null).value)
        // For type 1 the text is sent and the number is ignored when both are given.
        assertEquals("note", upload(1, "note", 9.0).value)
        assertEquals("", upload(99, null, null).value)
    }
}
