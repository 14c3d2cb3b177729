/*
 * Turns MediaType values into urls and splits scheme-prefixed urls into the parts each media
 * source needs. Every parser matches its scheme case-insensitively and returns null when the
 * scheme differs or nothing follows "://".
 */
package com.evnevia.iformdomainsdk.data.media

import com.evnevia.iformdomainsdk.data.media.privatecloud.PrivateCloudFileUrl
import com.evnevia.iformdomainsdk.domain.media.MediaType

import java.util.Locale
import java.util.regex.Pattern

object MediaUrlParser {

    /**
     * A missing or empty link gives "". Built names append ".png", so baseUrl "b" with name "n"
     * gives "b/n.png".
     */
    fun getUrlFromMediaType(mediaType: MediaType): String {
        return when (mediaType) {
            is MediaType.PageIcon -> mediaType.page.iconLink?.takeIf { it.isNotEmpty() } ?: ""
            is MediaType.LabelElement -> "${mediaType.baseUrl}/${mediaType.element.name}.png"
            is MediaType.Attachment -> mediaType.element.attachmentLink?.takeIf { it.isNotEmpty() } ?: ""
            is MediaType.OptionIcon -> "${mediaType.baseUrl}/${mediaType.option.key}.png"
            is MediaType.Datafield -> mediaType.url
        }
    }

    fun parseBoxQueryFromUrl(url: String): Pair<String, String>? {
        val chunks = url.split("://").toMutableList()
        if (chunks.isNotEmpty() && chunks[0].equals("box", true) && chunks.size > 1) {
            val chunks1 = chunks[1].split("/")
            return Pair(chunks1[chunks1.size - 1], chunks[1])
        }
        return null
    }

    fun parseDropboxPathFromUrl(url: String): String? {
        val chunks = url.split("://")
        if (chunks.isNotEmpty() && chunks[0].equals("dropbox", true) && chunks.size > 1) {
            return "/${chunks[1]}"
        }
        return null
    }

    fun parseFileNameFromAttachmentLink(url: String): String {

        // The extension is the text after the last dot, or the whole url when there is no dot.
        // Only the listed extensions yield a name; anything else yields "".
        val extension = url.substring(url.lastIndexOf(".") + 1).lowercase(Locale.getDefault())

        when (extension) {
            "jpg", "mp4", "mov", "pdf", "png", "html", "jpeg" -> {
                val pattern = Pattern.compile("([^/]+)$")
                val matcher = pattern.matcher(url)

                return if (matcher.find()) {
                    matcher.group(1)!!
                } else {
                    ""
                }
            }

            else -> {
                return ""
            }
        }
    }

    fun parsePrivateCloudFileUrl(url: String): PrivateCloudFileUrl? {
        val chunks = url.split("://")
        if (chunks.isNotEmpty() && chunks[0].equals("privatecloudfiles", true) && chunks.size > 1) {
            val fileUrlChunks = chunks[1].split("/", limit = 6)
            return if (fileUrlChunks.size == 6 && fileUrlChunks[5].isNotEmpty()) {
                PrivateCloudFileUrl(
                        country = fileUrlChunks[0],
                        region = fileUrlChunks[1],
                        container = fileUrlChunks[2],
                        serverId = fileUrlChunks[3],
                        profileId = fileUrlChunks[4],
                        mediaFile = fileUrlChunks[5]
                )
            } else {
                null
            }
        }
        return null
    }
}
