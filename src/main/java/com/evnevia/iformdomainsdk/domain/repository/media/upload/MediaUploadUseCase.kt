/*
 * Performs one media upload through SingleApiCallWithRetry, using the access-token use case and
 * params passed to the constructor. execute hands its params to the inherited
 * tokenAndApiCallWithRetry, and apiCall is the single request that helper is given, which forwards
 * to mediaOnlineRepository.update. retryCount and shouldRetry set the retry policy for that
 * helper.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCallWithRetry
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class MediaUploadUseCase(
    private val mediaOnlineRepository: MediaOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCallWithRetry<MediaUploadParams, JsonObject>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<MediaUploadParams, JsonObject> {

    /**
     * Returns the raw ApiResponse, and the inherited helper turns it into the LocalResponse that
     * execute returns.
     */
    override suspend fun apiCall(params: MediaUploadParams): ApiResponse<JsonObject> {
        return mediaOnlineRepository.update(params)
    }

    override suspend fun execute(params: MediaUploadParams): LocalResponse<JsonObject> {
        return tokenAndApiCallWithRetry(params)
    }

    /**
     * Fixed at three, whatever the params.
     */
    override val retryCount: Int
        get() = 3

    // Every failed attempt is retried, up to retryCount
    override fun shouldRetry(attempt: Int): Boolean {
        return true
    }
}
