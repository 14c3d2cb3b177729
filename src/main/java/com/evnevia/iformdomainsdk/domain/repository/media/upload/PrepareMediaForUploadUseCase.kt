/*
 * Prepares a record's media attachments for upload. It reads the record's media datafields, loads
 * each field's stored file in a parallel task, and for tagged images compresses the file and
 * appends its stored image metadata. It then Base64-encodes the file and pairs it with the
 * extension chosen from the media type. The outer work runs on the IO dispatcher, the per-field
 * tasks on the default dispatcher, and the results are collected in a shared queue that is
 * returned once every task ends.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.evnevia.iformdomainsdk.domain.Base64FileEncoder
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue

class PrepareMediaForUploadUseCase(
    private val mediaLocalRepository: MediaLocalRepository,
    private val datafieldLocalRepository: DatafieldLocalRepository,
    private val mediaHelper: MediaHelper,
    private val base64FileEncoder: Base64FileEncoder,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : UseCase<PrepareMediaParams, List<PreparedMedia>> {

    override suspend fun execute(params: PrepareMediaParams): List<PreparedMedia> = withContext(ioDispatcher) {
        val datafields =
            datafieldLocalRepository.getDatafieldIdsForMediaTypes(params.recordId)
        // Tasks add results from different threads, so a thread-safe queue is used; its order
        // follows when each task finished, not the datafield order.
        val result = ConcurrentLinkedQueue<PreparedMedia>()

        // Each field gets its own async task; awaitAll waits for all of them and rethrows the
        // first failure, such as an unknown media type, which also cancels the siblings.
        datafields.map { (datafieldId, elementId, mediaType) ->
            async(defaultDispatcher) {
                val mediaFile = mediaLocalRepository.get(
                    MediaLocalParams(
                        datafieldId = datafieldId,
                        isAssigned = params.isAssigned
                    )
                )
                // Media data type codes mapped to the uploaded file extension
                val extension = when (mediaType) {
                    Datafield.TYPE_BLOB -> "caf"
                    Datafield.TYPE_IMG -> "png"
                    Datafield.TYPE_TAGGED_IMG -> "jpg"
                    else -> throw IllegalArgumentException("Unknown media data type")
                }

                // Fields with no stored file are skipped, so the result can be shorter than the
                // datafield list; the extension check above runs first, so an unknown type still
                // throws here.
                if (mediaFile == null) return@async

                // Compression runs before the metadata is appended, so the metadata ends up in the
                // compressed file that is encoded below.
                if (mediaType == Datafield.TYPE_TAGGED_IMG) {
                    mediaHelper.compressImageFile(mediaFile, defaultDispatcher)
                    val metadata = datafieldLocalRepository.getImageMetaData(datafieldId)
                    mediaHelper.appendMetadataToImageFile(metadata, mediaFile, defaultDispatcher)
                }

                val encodedBase64 =
                    base64FileEncoder.encodeFileToBase64(mediaFile, defaultDispatcher)

                result.add(
                    PreparedMedia(
                        datafieldId = datafieldId,
                        elementId = elementId,
                        extension = extension,
                        base64Media = encodedBase64
                    )
                )
            }
        }.awaitAll()

        result.toList()
    }
}
