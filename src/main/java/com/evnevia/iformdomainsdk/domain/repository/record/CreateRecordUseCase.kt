/*
 * Uploads a new record to the server through the online record repository. The SingleApiCall base
 * class is given the access-token use case and its params, and the token handling around the
 * request lives there. Callers go through execute, which returns a LocalResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.NewRecordUploadParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class CreateRecordUseCase(
        private val recordOnlineRepository: RecordOnlineRepository,
        accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
        accessTokenParams: AccessTokenParams
): SingleApiCall<NewRecordUploadParams, JsonObject>(accessTokenUseCase, accessTokenParams), ApiUseCase<NewRecordUploadParams, JsonObject> {

    /**
     * Only the raw request: forwards params unchanged to recordOnlineRepository.create and returns
     * its ApiResponse without touching the token.
     */
    override suspend fun apiCall(params: NewRecordUploadParams): ApiResponse<JsonObject> {
        return recordOnlineRepository.create(params)
    }

    /**
     * Delegates to the inherited tokenAndApiCall, whose LocalResponse result is returned as is.
     */
    override suspend fun execute(params: NewRecordUploadParams): LocalResponse<JsonObject> {
        return tokenAndApiCall(params)
    }
}
