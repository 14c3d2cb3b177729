/*
 * Runs one authorized request with retries. After one token fetch, it calls apiCall up to
 * retryCount times, all with the same token. It stops at the first result that is neither a
 * Failure nor an ApiError. Between attempts it keeps the last error message, URL and HTTP code,
 * and the subclass's shouldRetry decides whether an API error code gets another attempt.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class SingleApiCallWithRetry<K: BaseParams, T>(accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
                                                        accessTokenParams: AccessTokenParams): BaseApiCall(accessTokenUseCase, accessTokenParams) {

    suspend fun tokenAndApiCallWithRetry(params: K): LocalResponse<out T> {
        val response = tokenCall(accessTokenParams)
        return when(response) {
            is LocalResponse.Success -> {
                userInfo = response.data.userInfo
                params.token = "Bearer ${response.data.accessToken}"

                val maxTries = retryCount
                // A non-positive retryCount returns a failure without making any call.
                if (maxTries <= 0){
                    return LocalResponse.Failure("", LocalResponse.Failure.UNKNOWN, "", -1)
                }

                var lastError = ""
                var lastErrorCode = LocalResponse.Failure.UNKNOWN
                var httpCode = -1
                var url = ""
                // callTries counts the call already made. With retryCount 3, the checks 1 < 3 and
                // 2 < 3 allow the second and third calls, and 3 < 3 ends the loop.
                var callTries = 1
                var currentResponse = apiCall(params)
                do {
                    if (currentResponse is ApiResponse.Failure) {
                        val localResponse = currentResponse as ApiResponse.Failure
                        // If the exception has no message, the error and URL recorded from the
                        // earlier attempt stay in place. Only a message equal to "timeout",
                        // ignoring case, sets TIMEOUT.
                        localResponse.exception.message?.let { error ->
                            lastError = error
                            url = localResponse.url
                            if (error.equals("timeout", ignoreCase = true)) {
                                lastErrorCode = LocalResponse.Failure.TIMEOUT
                            }
                        }
                    } else if (currentResponse is ApiResponse.ApiError) {
                        val apiError = currentResponse as ApiResponse.ApiError
                        val localResponse = apiError.toLocalResponse() as LocalResponse.Failure
                        lastError = localResponse.message
                        httpCode = localResponse.httpCode
                        url = localResponse.url
                        // A code that shouldRetry rejects returns this API error at once, with no
                        // further attempts.
                        if (!shouldRetry(apiError.errorResponse.code())) {
                            return localResponse
                        }
                    } else {
                        // Any other response type counts as final and is converted directly.
                        return currentResponse.toLocalResponse()
                    }

                } while (callTries++ < maxTries && apiCall(params).also { newRetryResponse ->
                    currentResponse = newRetryResponse
                } != null)

                // This is reached only after every allowed attempt has failed. It reports the last
                // recorded details, and httpCode stays -1 if only Failures occurred.
                LocalResponse.Failure(
                    lastError,
                    lastErrorCode,
                    url,
                    httpCode
                )
            }
            is LocalResponse.Failure -> response
        }
    }

    abstract suspend fun apiCall(params: K): ApiResponse<out T>
    abstract val retryCount: Int
    abstract fun shouldRetry(errorCode: Int): Boolean
}
