/*
 * Fetches media through the download-media use case, built with alice's credentials and the
 * company-info database, for each URL scheme. The companion sets the box, Dropbox and S3 host
 * system properties to the StubServer host before any test. fetch returns the raw LocalResponse.
 * download unwraps a successful BufferedSource into bytes and closes it.
 */
package com.evnevia.iformdomainsdk.data

import androidx.core.content.contentValuesOf
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okio.BufferedSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import stubs.StubServer

// S3 transfers report on the main looper: it runs on its own thread here, as in the app, where syncs
// run off the main thread.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    companion object {
        private lateinit var host: String

        @BeforeClass @JvmStatic
        fun startServer() {
            host = StubServer.start()
            listOf("iform.box.host", "iform.dropbox.host", "iform.s3.host").forEach { System.setProperty(it, host) }
        }
    }

    private fun fetch(type: MediaType, user: String = "alice", password: String = "secret1") = runBlocking {
        UseCasesFactoryImp.createDownloadMediaUseCase(RuntimeEnvironment.getApplication(), user, password,
            "https://$host", EMApplication.getCompanyInfoReadableDatabase()).execute(type)
    }

    /**
     * A Failure or any other response becomes an AssertionError showing that response.
     */
    private fun download(type: MediaType): ByteArray = fetch(type).let { media ->
        ((media as? LocalResponse.Success<BufferedSource>)?.data ?: throw AssertionError("$media")).use { it.readByteArray() }
    }

    @Test
    fun `a refused media token fails the box download`() {
        // Wrong credentials for dave make the box download fail with the credentials error text.
        val failure = fetch(MediaType.Datafield("box://Forms/Plans/site_plan.png", 1), "dave", "wrong") as LocalResponse.Failure
        assertEquals("Invalid username/password combination. Please try again", failure.message)
    }

    @Test
    fun `media is downloaded by each url scheme`() {
        // Dropbox downloads carry the company's token, which the company-info sync stores
        EMApplication.getCompanyInfoWritableDatabase()
            .insert("ZCCompanyInfo", null, contentValuesOf("ID" to 1, "DROPBOX_ACCESS_TOKEN" to "dbx-local-token"))
        // an attribute row without attributes does not stop the company info from loading
        EMApplication.getCompanyInfoWritableDatabase().insert("ZCCompanyAttribute", null, contentValuesOf("PROFILE_ID" to 1001))
        // The plain HTTPS download is the reference: every scheme below must return the same
        // bytes.
        val png = download(MediaType.Datafield("https://$host/files/media/site_photo.png", 1))
        assertEquals("PNG", String(png, 1, 3))
        for (url in listOf("box://Forms/Plans/site_plan.png", "box://site_plan.png", "dropbox://Forms/site_plan.png",
                "privatecloudfiles://us/east/media/1/1001/site_plan.png")) {
            // The URL is the assertion message, naming the scheme whose bytes differed.
            assertArrayEquals(url, png, download(MediaType.Datafield(url, 1)))
        }
        // An attachment whose element holds AWS keys is fetched from S3
        val s3Element = Gson().fromJson("""{"id": 1, "attachment_link": "https://harbor-bucket.s3.amazonaws.com/forms/site_plan.png",
            "reference_id_1": "{\"AWS_KEY\": \"key\", \"AWS_SECRET\": \"secret\"}"}""", Element::class.java)
        assertArrayEquals(png, download(MediaType.Attachment(s3Element)))
    }
}
