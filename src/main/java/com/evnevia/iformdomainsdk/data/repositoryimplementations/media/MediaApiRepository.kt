/*
 * Sends a page's record media payload to the server through postRecordMedia and returns the JSON
 * reply wrapped by safeCall in an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaOnlineRepository

class MediaApiRepository(private val endpoints: ApiEndpoints) :
    BaseApiRepository(), MediaOnlineRepository {

    /**
     * The token must be non-null in params, because the !! inside the lambda throws otherwise.
     */
    override suspend fun update(params: MediaUploadParams): ApiResponse<JsonObject> {
        return safeCall {
            endpoints.postRecordMedia(
                token = params.token!!,
                pageId = params.pageId,
                payload = params.data
            )
        }
    }
}
