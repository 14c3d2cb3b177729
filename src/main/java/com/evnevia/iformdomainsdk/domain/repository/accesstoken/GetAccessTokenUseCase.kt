/*
 * Returns a usable access token, preferring the locally stored copy and calling the online
 * repository only when the local read fails or the stored token has expired. getNewToken stamps
 * the fetched token with the current time, saves it locally and returns it, so the next execute
 * can reuse it. Online API errors and failures become local failures, so callers see a single
 * LocalResponse type.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

class GetAccessTokenUseCase(
    private val accessTokenOnlineRepository: AccessTokenOnlineRepository,
    private val accessTokenLocalRepository: AccessTokenLocalRepository
) : ApiUseCase<AccessTokenParams, StoredAccessToken> {

    // Fetches a fresh token online, stamps it with the receive time and stores it locally.
    private suspend fun getNewToken(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        return when (val newToken = accessTokenOnlineRepository.get(params)) {
            is ApiResponse.Success -> {
                val accessToken = newToken.data.body()!!
                // The stamp is set before toStoredAccessToken, so the saved copy carries the
                // receive time that isExpired later compares against.
                accessToken.timeReceived = System.currentTimeMillis()
                accessTokenLocalRepository.save(accessToken.toStoredAccessToken())
                LocalResponse.Success(accessToken.toStoredAccessToken())
            }

            is ApiResponse.ApiError -> newToken.toLocalResponse() as LocalResponse.Failure
            is ApiResponse.Failure -> newToken.toLocalResponse() as LocalResponse.Failure
        }
    }

    // Returns the stored token unless it is missing or expired, in which case a new one is fetched.
    override suspend fun execute(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        return when (val local = accessTokenLocalRepository.get(params)) {
            is LocalResponse.Success -> {
                if (local.data.isExpired()) {
                    getNewToken(params)
                } else {
                    LocalResponse.Success(local.data)
                }
            }

            else -> {
                // A non-success local result also leads to a fetch, so the use case tries the
                // network rather than returning the local error.
                getNewToken(params)
            }
        }
    }
}
