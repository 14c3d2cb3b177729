/*
 * Copies an attachment's bytes into a file in the user's attachment directory. The file name is
 * parsed from the attachment link, and the method returns the file's absolute path. When no name
 * can be parsed, the link itself is returned and nothing is written.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.domain.media.writeInputStreamToFile
import com.evnevia.iformdomainsdk.domain.repository.element.AttachmentRepository
import okio.BufferedSource
import java.io.File

class AttachmentFileSystemRepository(private val userAttachmentDir: File) : AttachmentRepository {
    override suspend fun save(imagePair: Pair<String, BufferedSource>): String {
        val fileName = MediaUrlParser.parseFileNameFromAttachmentLink(imagePair.first)
        if (fileName.isNotEmpty()) {
            val temp = File(userAttachmentDir, fileName)
            temp.writeInputStreamToFile(imagePair.second.inputStream())
            // The source is closed only after its bytes have been written.
            imagePair.second.close()
            return temp.absolutePath
        }
        return imagePair.first
    }
}
