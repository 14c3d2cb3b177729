/*
 * Unit checks for MediaUrlParser, building domain objects from small JSON snippets with Gson. They
 * cover the URL each MediaType resolves to and how box, Dropbox and private-cloud URLs split into
 * their parts. They also cover which attachment file names are kept.
 */
package com.evnevia.iformdomainsdk.data.media

import com.evnevia.iformdomainsdk.data.media.privatecloud.PrivateCloudFileUrl
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MediaUrlParserTest {
    private inline fun <reified T> fromJson(json: String): T = Gson().fromJson(json, T::class.java)

    @Test
    fun `media types give their download url`() {
        val element = fromJson<Element>("""{"id":3,"name":"Photo","attachment_link":"https://h/doc.pdf"}""")
        // Label icons join the given base URL, the element's name and .png; option icons do the
        // same with the option's key.
        assertEquals("https://icons/Photo.png", MediaUrlParser.getUrlFromMediaType(MediaType.LabelElement(element, "https://icons")))
        assertEquals("https://h/doc.pdf", MediaUrlParser.getUrlFromMediaType(MediaType.Attachment(element)))
        val option = fromJson<Option>("""{"id":1,"key":"red"}""")
        assertEquals("https://o/red.png", MediaUrlParser.getUrlFromMediaType(MediaType.OptionIcon(option, "https://o")))
        // A page with an empty icon gives an empty URL.
        assertEquals("", MediaUrlParser.getUrlFromMediaType(MediaType.PageIcon(fromJson<Page>("""{"id":1,"icon":""}"""))))
        // A data-field URL is returned as given.
        assertEquals("box://f/a.png", MediaUrlParser.getUrlFromMediaType(MediaType.Datafield("box://f/a.png", 4)))
    }

    @Test
    fun `scheme urls are split into their parts`() {
        assertEquals("a.png" to "Forms/2020/a.png", MediaUrlParser.parseBoxQueryFromUrl("BOX://Forms/2020/a.png"))
        // A URL without the box scheme gives null.
        assertNull(MediaUrlParser.parseBoxQueryFromUrl("https://h/a.png"))
        assertEquals("/team/a.jpg", MediaUrlParser.parseDropboxPathFromUrl("dropbox://team/a.jpg"))
        // Five single segments, then the rest of the path with its slashes.
        assertEquals(
            PrivateCloudFileUrl("us", "east", "media", "9", "12", "dir/a.jpg"),
            MediaUrlParser.parsePrivateCloudFileUrl("privatecloudfiles://us/east/media/9/12/dir/a.jpg")
        )
        // An empty file path after the five segments gives null.
        assertNull(MediaUrlParser.parsePrivateCloudFileUrl("privatecloudfiles://us/east/media/9/12/"))
    }

    @Test
    fun `attachment file names are kept for known extensions only`() {
        // The extension matches in any case and the name keeps its case; an unknown extension such
        // as exe gives an empty name.
        assertEquals("Manual.PDF", MediaUrlParser.parseFileNameFromAttachmentLink("https://h/docs/Manual.PDF"))
        assertEquals("", MediaUrlParser.parseFileNameFromAttachmentLink("https://h/docs/setup.exe"))
    }
}
