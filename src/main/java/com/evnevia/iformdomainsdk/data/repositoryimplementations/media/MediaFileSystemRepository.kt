/*
 * Keeps media for data fields as files in one directory, named media_<datafieldId> for a field's
 * own media and media_<datafieldId>_new for changed assigned media. save moves a temporary file
 * into one of these names, and get hands back the matching file.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media

import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.SaveMediaParams
import java.io.File

class MediaFileSystemRepository(private val mediaDir: File) : MediaLocalRepository {

    /**
     * The assigned branch returns null when its file is missing. The unassigned branch returns the
     * File object even if nothing exists on disk, so callers must check exists themselves.
     */
    override suspend fun get(params: MediaLocalParams): File? {
        return if (params.isAssigned) {
            val assigned: File = mediaDir.resolve("media_${params.datafieldId}_new")
            if (assigned.exists()) {
                assigned
            } else {
                null
            }
        } else {
            File(mediaDir, "media_${params.datafieldId}")
        }
    }

    override suspend fun save(params: SaveMediaParams) {
        // This flag picks the same _new name that get reads back when isAssigned is true.
        val mediaFile: File = if (params.modifiedAssignedMedia) {
            mediaDir.resolve("media_${params.datafieldId}_new")
        } else {
            mediaDir.resolve("media_${params.datafieldId}")
        }
        // Media saved again for the same field replaces the earlier file; the temp file is deleted
        // only after a successful copy.
        params.tempFile.copyTo(mediaFile, overwrite = true)
        params.tempFile.delete()
    }
}
