/*
 * Supplies a media token for a request, reusing the locally stored one while it is unexpired and
 * otherwise fetching a new one online. The fetch goes through tokenAndApiCall, inherited from
 * SingleApiCall along with the access-token use case and params, with apiCall issuing the online
 * repository request. A fetched token is stamped with the request's location and requester and
 * saved locally, and the save's result is what the caller receives.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class GetMediaConnectorTokenUseCase(
    private val mediaConnectorTokenOnlineRepository: MediaConnectorTokenOnlineRepository,
    private val mediaConnectorTokenLocalRepository: MediaConnectorTokenLocalRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<MediaConnectorParams, MediaConnectorResponse>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<MediaConnectorParams, MediaToken> {
    override suspend fun execute(params: MediaConnectorParams): LocalResponse<MediaToken> {
        // Any non-success local result, such as no stored token, leads to a fresh fetch just as an
        // expired token does.
        when (val response = mediaConnectorTokenLocalRepository.get(params)) {
            is LocalResponse.Success -> {
                val data = response.data
                if (!data.isExpired()) {
                    return LocalResponse.Success(data)
                } else {
                    return getNewMediaToken(params)
                }
            }
            else -> {
                return getNewMediaToken(params)
            }
        }
    }

    /**
     * Public, so a caller can force a refresh without consulting the stored token.
     */
    suspend fun getNewMediaToken(params: MediaConnectorParams): LocalResponse<MediaToken> {

        return when (val response = tokenAndApiCall(params)) {
            is LocalResponse.Success -> {
                val mediaToken = response.data.mediaToken
                mediaToken.location = params.location
                mediaToken.requester = params.requester
                // Only a successful fetch is saved; a failure response is passed back unchanged.
                mediaConnectorTokenLocalRepository.save(mediaToken)
            }
            is LocalResponse.Failure -> response

        }
    }

    override suspend fun apiCall(params: MediaConnectorParams): ApiResponse<MediaConnectorResponse> {
        return mediaConnectorTokenOnlineRepository.get(params)
    }
}
