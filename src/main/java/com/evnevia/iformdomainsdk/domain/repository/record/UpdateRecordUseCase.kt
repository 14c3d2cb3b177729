/*
 * UpdateRecordUseCase sends an updated record to the server through RecordOnlineRepository.update.
 * It passes the token use case and its params to SingleApiCall.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.UpdateRecordUploadParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class UpdateRecordUseCase(private val recordOnlineRepository: RecordOnlineRepository,
                          accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>, accessTokenParams: AccessTokenParams) : ApiUseCase<UpdateRecordUploadParams, JsonObject>, SingleApiCall<UpdateRecordUploadParams, JsonObject>(accessTokenUseCase, accessTokenParams) {

    /**
     * apiCall is the network step alone. It returns the repository's ApiResponse unchanged and
     * does no token handling itself.
     */
    override suspend fun apiCall(params: UpdateRecordUploadParams): ApiResponse<JsonObject> {
        return recordOnlineRepository.update(params)
    }

    /**
     * execute does not call apiCall directly. It goes through the inherited tokenAndApiCall, which
     * returns a LocalResponse instead of the raw ApiResponse.
     */
    override suspend fun execute(params: UpdateRecordUploadParams): LocalResponse<JsonObject> {
        return tokenAndApiCall(params)
    }
}
