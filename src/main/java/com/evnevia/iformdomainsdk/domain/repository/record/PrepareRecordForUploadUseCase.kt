/*
 * Builds the upload body for a record by merging its already uploaded media with its non-media
 * datafields. Each media item becomes a "url" field carrying its file extension. Local datafields
 * are looked up by the record's id and converted with toUploadFieldBody.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

class PrepareRecordForUploadUseCase(
    private val datafieldLocalRepository: DatafieldLocalRepository
): UseCase<Pair<UploadRecord, List<UploadedMedia>>, RecordUploadBody> {
    override suspend fun execute(data: Pair<UploadRecord, List<UploadedMedia>>): RecordUploadBody {
        val datafields = datafieldLocalRepository.getNonMediaDatafieldsForRecordUpload(data.first.id)
        val dataFieldBody = mutableListOf<UploadFieldBody>()
        // Media fields go into the list before the non-media datafields.
        data.second.forEach {
            it.apply {
                // The extension keeps its dot: "a/b/photo.jpg" gives ".jpg".
                val extension = url.substring(startIndex = url.lastIndexOf("."))
                dataFieldBody.add(UploadFieldBody(elementId.toString(), url, extension, "url"))
            }
        }
        datafields.forEach {
            dataFieldBody.add(it.toUploadFieldBody())
        }
        return data.first.toRecordUploadBody(dataFieldBody)
    }
}
