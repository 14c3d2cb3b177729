/*
 * Searches Box for a file through the API endpoints and wraps the call in the base repository's
 * safeCall to produce an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.media.box

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.media.box.BoxOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse

class BoxApiRepository(private val endpoints: ApiEndpoints):BaseApiRepository(), BoxOnlineRepository {

    override suspend fun get(params: BoxParams): ApiResponse<JsonObject> = safeCall {
        // The token must be set, because the !! throws when it is null.
        endpoints.searchBoxForFile(token = params.token!!, query = params.query, limit = params.limit, offset = params.offset)
    }

}
