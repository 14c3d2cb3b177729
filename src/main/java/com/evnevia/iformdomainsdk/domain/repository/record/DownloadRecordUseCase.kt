/*
 * Fetches one record as a JSON object through RecordOnlineRepository, with access-token handling
 * and retries inherited from SingleApiCallWithRetry. The overrides supply the inherited logic with
 * the request in apiCall, the retry limit in retryCount and the retry decision in shouldRetry.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCallWithRetry
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadRecordUseCase(
    private val recordOnlineRepository: RecordOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
): SingleApiCallWithRetry<GetRecordParams, JsonObject>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<GetRecordParams, JsonObject> {

    override suspend fun apiCall(params: GetRecordParams): ApiResponse<JsonObject> {
        return recordOnlineRepository.get(params)
    }

    /**
     * Public entry point: it runs no request itself and passes params to the inherited
     * tokenAndApiCallWithRetry.
     */
    override suspend fun execute(params: GetRecordParams): LocalResponse<JsonObject> {
        return tokenAndApiCallWithRetry(params)
    }

    override val retryCount: Int get() {
        // A fixed limit of 4, read through a getter on each access.
        return 4
    }

    //retry unless the response code is a client error (4xx)
    override fun shouldRetry(code: Int): Boolean {
        // Codes below 400 also return true, so 404 gives false while 200 and 503 give true.
        return 400 > code || 500 <= code
    }
}
