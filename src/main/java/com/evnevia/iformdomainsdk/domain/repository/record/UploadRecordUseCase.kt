/*
 * Uploads one local record and records the result locally. Media goes up first, then the request
 * body is built, and the record is created on the server or updated there depending on whether it
 * already has a server id. On success the server id is stored and children are re-linked.
 * Post-processing entries are queued, uploaded media files are swapped in place, the record is
 * saved as completed, and a single-submission page may be disabled. The passed UploadRecord is
 * changed in place, and null is returned when the media count differs or the request does not
 * succeed.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import android.content.ContentValues
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.NewRecordUploadParams
import com.evnevia.iformdomainsdk.domain.UpdateRecordUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingRecord
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

/**
 * deleteOnUpload only decides whether a successful upload also queues a removal entry for the
 * record.
 */
class UploadRecordUseCase(
    private val createRecordUseCase: ApiUseCase<in NewRecordUploadParams, JsonObject?>,
    private val updateRecordUseCase: ApiUseCase<in UpdateRecordUploadParams, JsonObject?>,
    private val prepareRecordUseCase: UseCase<in Pair<UploadRecord, List<UploadedMedia>>, RecordUploadBody>,
    private val mediaUseCase: UseCase<in Triple<Long, Long, Boolean>, Pair<Int, List<UploadedMedia>>>,
    private val recordLocalRepository: RecordLocalRepository,
    private val postProcessingLocalRepository: PostProcessingLocalRepository,
    private val mediaLocalRepository: MediaLocalRepository,
    private val pageLocalRepository: PageLocalRepository,
    private val deleteOnUpload: Boolean
) : UseCase<UploadRecord, JsonObject?> {

    override suspend fun execute(record: UploadRecord): JsonObject? {
        // Set on the in-memory object before any work, and not reset on the null returns below.
        record.uploadStatus = Record.UPLOAD_STATUS_UPLOADING

         var uploadSuccessfulMediaDatafieldIds: List<Long> = listOf()
        // The third element is true when the record already has a server id. The result's first
        // value is compared with the size of its list of uploaded media.
        val mediaUploadResult = mediaUseCase.execute(Triple(record.pageId, record.id, record.serverRecordId > 0L))

        // Datafield ids are kept only for records already on the server, so the file swap further
        // down runs only for updates.
        if (record.serverRecordId > 0L) {
            uploadSuccessfulMediaDatafieldIds = mediaUploadResult.second.map { it.datafieldId }
        }

        println(uploadSuccessfulMediaDatafieldIds)
        // For example, a first value of 3 with 2 uploaded media returns null, and the record
        // itself is never sent.
        if (mediaUploadResult.first != mediaUploadResult.second.size) {
            return null
        }

        // Prepare record upload body
        val recordUploadBody = prepareRecordUseCase.execute(Pair(record, mediaUploadResult.second))
        // A serverRecordId of 0 or less takes the create path.
        val uploadResponse = if (record.serverRecordId > 0L) {
            // Update record if already existed on server
            updateRecordUseCase.execute(UpdateRecordUploadParams(record.pageId, record.serverRecordId, recordUploadBody))
        } else {
            // Create record if not existing on server
            createRecordUseCase.execute(NewRecordUploadParams(record.pageId, recordUploadBody))
        }

        return when (uploadResponse) {
            is LocalResponse.Success -> {
                // Success is assumed to carry data; a null body throws here.
                val successJsonObject: JsonObject = uploadResponse.data!!

                // The response must hold a numeric "id"; without it this call throws.
                val recordServerId = successJsonObject.get("id").asLong
                record.serverRecordId = recordServerId
                record.uploadStatus = Record.UPLOAD_STATUS_COMPLETED

                // Update record child parent IDs if necessary
                recordLocalRepository.updateChildrenServerParentId(record.id, recordServerId)

                // Clean up record if required
                if (deleteOnUpload) {
                    postProcessingLocalRepository.insertPostProcessingRecord(
                            PostProcessingRecord(record.id, PostProcessingRecord.ACTION_REMOVE))
                }

                // Insert post processing record if this is a parent record
                if (record.parentId == 0L) {
                    postProcessingLocalRepository.insertPostProcessingRecord(
                        PostProcessingRecord(
                            record.id,
                            PostProcessingRecord.ACTION_REQUIRES_SERVER_POST_PROCESSING
                        )
                    )
                }

                // Checked after the status is set to completed, so ready child records downgrade
                // the in-memory status to partial.
                if (recordLocalRepository.dataRecordHasReadyChildRecords(record.id)) {
                    record.uploadStatus = Record.UPLOAD_STATUS_PARTIAL
                }

                // For each uploaded media field, the "_new" copy replaces the original file. A
                // field with no "_new" copy is skipped. If one exists, the full-file lookup
                // must not return null, or the `!!` throws.
                uploadSuccessfulMediaDatafieldIds.forEach {
                    val mediaLocalThumbnailFile = mediaLocalRepository.get(
                        MediaLocalParams(
                            datafieldId = it,
                            isAssigned = true
                        )
                    ) ?: return@forEach

                    val mediaLocalFile = mediaLocalRepository.get(
                        MediaLocalParams(
                            datafieldId = it,
                            isAssigned = false
                        )
                    )

                    mediaLocalFile?.delete()
                    mediaLocalThumbnailFile.renameTo(mediaLocalFile!!)
                }

                // Persists the server id and the completed constant. This happens even when the
                // in-memory status was set to partial just above.
                val cv = ContentValues(2).apply {
                    put("SERVER_ID", recordServerId)
                    put("UPLOADSTATUS", Record.UPLOAD_STATUS_COMPLETED)
                }
                recordLocalRepository.updateRecord(record.id, cv)


                // The page attribute is matched by substring, so any value containing that text
                // disables the page.
                val attribute = pageLocalRepository.getAttribute(record.pageId, "REFERENCE_ID_1")
                if (attribute.contains("PAGETYPE_SINGLESUBMISSION")) {
                    val pageContentValues = ContentValues(1).apply { put("IS_DISABLED", true) }
                    pageLocalRepository.updatePage(record.pageId, pageContentValues)
                }

                return successJsonObject
            }
            is LocalResponse.Failure -> {
                // A failed request is only printed, and the record is left without a server id.
                println(uploadResponse.message)
                null
            }
            else -> {
                // Any response other than Success or Failure also yields null.
                null
            }
        }
    }
}
