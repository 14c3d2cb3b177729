/*
 * Returns a private cloud token for the given params, reusing the locally stored one while it is
 * not expired and otherwise fetching a new one online and saving it. execute reads the local
 * repository first, and any miss or expiry leads to getNewPrivateCloudToken. That method gets the
 * response through the inherited tokenAndApiCall, while apiCall supplies the online repository
 * request for the SingleApiCall base. Each fetched token is stamped with requester, country,
 * region and receipt time before it is saved.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

/**
 * Use case class that returns the stored private cloud token, fetching
 * and saving a new one when none is stored or it has expired
 *
 */
class GetPrivateCloudTokenUseCase(
    private val privateCloudOnlineRepository: PrivateCloudTokenOnlineRepository,
    private val privateCloudTokenLocalRepository: PrivateCloudTokenLocalRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<PrivateCloudParams, PrivateCloudTokenResponse>(
    accessTokenUseCase,
    accessTokenParams
), ApiUseCase<PrivateCloudParams, PrivateCloudToken> {

    /**
     * Forwards the params unchanged to the online repository.
     */
    override suspend fun apiCall(params: PrivateCloudParams): ApiResponse<PrivateCloudTokenResponse> =
        privateCloudOnlineRepository.get(params)

    /**
     * Any local result other than Success triggers a fresh fetch, the same as an expired token.
     */
    override suspend fun execute(params: PrivateCloudParams): LocalResponse<PrivateCloudToken> =
        when (val tokenResponse: LocalResponse<PrivateCloudToken> =
            privateCloudTokenLocalRepository.get(params)) {
            is LocalResponse.Success -> {
                // Token expired.
                if (tokenResponse.data.isExpired()) {
                    getNewPrivateCloudToken(params)
                } else {
                    LocalResponse.Success(tokenResponse.data)
                }
            }
            else -> {
                // Refresh Token
                getNewPrivateCloudToken(params)
            }
        }

    /**
     * On Success the result is whatever the local repository's save returns, so the saved outcome
     * reaches the caller; a fetch Failure is passed back unchanged.
     */
    private suspend fun getNewPrivateCloudToken(params: PrivateCloudParams): LocalResponse<PrivateCloudToken> =
        when (val response: LocalResponse<PrivateCloudTokenResponse> = tokenAndApiCall(params)) {
            is LocalResponse.Success -> {
                val privateCloudToken = response.data.privateCloudToken
                // These fields are overwritten from params and the clock before saving;
                // timeReceived is the baseline that isExpired measures from.
                privateCloudToken.requester = params.requester
                privateCloudToken.timeReceived = System.currentTimeMillis()
                privateCloudToken.country = params.country
                privateCloudToken.region = params.region
                privateCloudTokenLocalRepository.save(privateCloudToken)
            }
            is LocalResponse.Failure -> {
                response
            }
        }

}
