/*
 * Asks the server for a media connector token for one location. The request body is a JSON object
 * that carries only the location. The call runs inside safeCall from BaseApiRepository, and that
 * is what produces the ApiResponse returned to the caller.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorTokenOnlineRepository

class MediaConnectorTokenApiRepository(private val endpoints: ApiEndpoints): BaseApiRepository(), MediaConnectorTokenOnlineRepository {

    override suspend fun get(params: MediaConnectorParams): ApiResponse<MediaConnectorResponse> {
        return safeCall {
            val body = JsonObject().apply {
                addProperty("location", params.location)
            }
            // params.token must be set here; if it is null, !! throws before the request is made.
            endpoints.getMediaConnectorToken(params.token!!, body)
        }
    }
}
