/*
 * Prepares media for one request, then uploads every prepared item concurrently on ioDispatcher,
 * one async call per item, and waits for all of them. Only uploads that return
 * LocalResponse.Success with a "url" field become UploadedMedia, so failures are dropped without
 * an error. The result pairs the number of prepared items with the uploads that succeeded, in the
 * order they finished.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class MediaPrepareAndUploadUseCase(
    private val mediaUploadUseCase: ApiUseCase<MediaUploadParams, JsonObject>,
    private val mediaPrepareUseCase: UseCase<PrepareMediaParams, List<PreparedMedia>>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : UseCase<Triple<Long, Long, Boolean>, Pair<Int, List<UploadedMedia>>> {

    /**
     * params.first goes into every MediaUploadParams, while params.second and params.third only go
     * to PrepareMediaParams.
     */
    override suspend fun execute(params: Triple<Long, Long, Boolean>): Pair<Int, List<UploadedMedia>> {
        // Preparation runs in the caller's context and finishes before any upload starts.
        val listOfMedia = mediaPrepareUseCase.execute(PrepareMediaParams(params.second, params.third))
        // A concurrent queue is used because several async blocks add to it at the same time.
        val uploadedMediaList = ConcurrentLinkedQueue<UploadedMedia>()
        return withContext(ioDispatcher) {
            listOfMedia
                .map { preparedMedia ->
                    async {
                        val requestBody = JsonObject()
                        requestBody.addProperty("extension", preparedMedia.extension)
                        requestBody.addProperty("file_data", preparedMedia.base64Media)
                        // Each item gets its own request body, so concurrent uploads share no
                        // mutable JSON.
                        val imageUploadResponse = mediaUploadUseCase.execute(
                            MediaUploadParams(params.first, requestBody)
                        )
                        // Non-success responses and success bodies without "url" are skipped, so
                        // with 3 prepared items and 1 failed upload the result is (3, two items).
                        if (imageUploadResponse is LocalResponse.Success) {
                            val json = imageUploadResponse.data
                            if (json.has("url")) {
                                uploadedMediaList.add(
                                    UploadedMedia(
                                        datafieldId = preparedMedia.datafieldId,
                                        elementId = preparedMedia.elementId,
                                        url = json["url"].asString
                                    )
                                )
                            }
                        }

                    }

                }
                .awaitAll()

            // The first value counts prepared items, not uploaded ones, so comparing it with the
            // list size shows how many uploads were lost.
            Pair(listOfMedia.size, uploadedMediaList.toList())
        }
    }
}
