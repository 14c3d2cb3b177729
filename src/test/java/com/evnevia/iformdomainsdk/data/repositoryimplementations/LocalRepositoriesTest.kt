/*
 * Checks local SDK stores directly on EMApplication's user database or a temporary folder. A save
 * rejected by a malformed date must leave no transaction open. Image metadata is read from a
 * field's stored text. Saving media again for the same field id replaces the file.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations

import androidx.core.content.contentValuesOf
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield.DatafieldSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaFileSystemRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist.OptionListSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageSqlRepository
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.media.upload.SaveMediaParams
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.text.ParseException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's local stores as the download, upload and record jobs use them, on the user database. */
@RunWith(RobolectricTestRunner::class)
class LocalRepositoriesTest {
    private val db get() = EMApplication.getDatabase()

    @Test
    fun `a malformed server date fails the save and releases the database`() = runBlocking {
        // A date the server format can't parse; all three repositories get the same JSON.
        val bad = """{"id": 7, "created_date": "yesterday", "modified_date": "yesterday"}"""
        val saves = listOf<suspend () -> Unit>(
            { PageSqlRepository(db).save(listOf(Gson().fromJson(bad, Page::class.java))) },
            { OptionListSqlRepository(db).save(listOf(Gson().fromJson(bad, OptionList::class.java))) },
            { ElementSqlRepository(db).save(7L to listOf(Gson().fromJson(bad, Element::class.java))) })
        for (save in saves) {
            // runCatching keeps the loop going; if nothing was thrown, exceptionOrNull is null and
            // the check fails.
            assertTrue(runCatching { save() }.exceptionOrNull() is ParseException)
            // another thread can write again: no transaction is left open
            val write = thread { db.insert("ZCPage", null, contentValuesOf("ID" to 8)) }
            // join waits at most five seconds, so a thread still blocked on the database lock
            // fails the test instead of hanging it.
            write.join(5000)
            assertFalse(write.isAlive)
        }
    }

    @Test
    fun `image metadata of a field without stored text is empty`() = runBlocking {
        // Three fields: no VALUE_TXT, JSON without a json member, and JSON with one.
        val plain = db.insert("ZCDataField", null, contentValuesOf("FIELD_TYPE" to 10))
        val noJson = db.insert("ZCDataField", null, contentValuesOf("FIELD_TYPE" to 10, "VALUE_TXT" to "{}"))
        val tagged = db.insert("ZCDataField", null, contentValuesOf("FIELD_TYPE" to 10, "VALUE_TXT" to """{"json": {"Make": "Acme"}}"""))
        val repository = DatafieldSqlRepository(db)
        // The first two give an empty JsonObject, not null or an error.
        assertEquals(listOf(JsonObject(), JsonObject()), listOf(repository.getImageMetaData(plain), repository.getImageMetaData(noJson)))
        // The metadata is the object under the json key.
        assertEquals("Acme", repository.getImageMetaData(tagged)["Make"].asString)
    }

    @Test
    fun `media saved again for a field replaces the earlier file`() = runBlocking {
        // A fresh folder, so media_12 can only come from these saves.
        val dir = Files.createTempDirectory("media").toFile()
        val repository = MediaFileSystemRepository(dir)
        for (text in listOf("first", "second")) {
            val temp = File.createTempFile("download", null).apply { writeText(text) }
            repository.save(SaveMediaParams(12, temp, false))
            // The source file no longer exists after each save.
            assertFalse(temp.exists())
        }
        // The file name is media_ plus the id given in SaveMediaParams.
        assertEquals("second", File(dir, "media_12").readText())
    }
}
