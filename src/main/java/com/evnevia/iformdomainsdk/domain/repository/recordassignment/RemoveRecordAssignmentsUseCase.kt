/*
 * Deletes record assignments through the online repository and logs selected failures. execute
 * runs the inherited tokenAndApiCallWithRetry flow and passes it params. apiCall is the hook that
 * flow uses: it stamps the user id onto params and then calls the repository delete. The
 * retryCount and shouldRetry overrides supply the retry policy that the base class reads.
 */
package com.evnevia.iformdomainsdk.domain.repository.recordassignment

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.ErrorLogger
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCallWithRetry
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class RemoveRecordAssignmentsUseCase(
    private val recordAssignmentOnlineRepository: RecordAssignmentOnlineRepository,
    private val errorLogger: ErrorLogger,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
)
    : SingleApiCallWithRetry<RecordAssignmentParams, List<JsonObject>>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<RecordAssignmentParams, List<JsonObject>> {

    /**
     * The inherited retry flow reads this fixed value of 4.
     */
    override val retryCount: Int
        get() = 4

    /**
     * A 503 gives true and a 404 gives false, so only server-side codes count as retryable.
     */
    override fun shouldRetry(code: Int): Boolean {
        return code >= 500
    }

    override suspend fun apiCall(params: RecordAssignmentParams): ApiResponse<List<JsonObject>> {
        // This overwrites any userId the caller set, and it changes the params object the caller
        // passed in.
        params.userId = userInfo.id
        return recordAssignmentOnlineRepository.delete(params)
    }

    override suspend fun execute(params: RecordAssignmentParams) :
            LocalResponse<List<JsonObject>> {
        val results = super.tokenAndApiCallWithRetry(params)
        // A success, or a failure such as a plain 404, goes back unlogged. The same result object
        // is returned in every case.
        if (results is LocalResponse.Failure) {
            // Only errors with code -4000 or server-side (5xx) failures are logged
            if (results.errorCode == LocalResponse.Failure.TIMEOUT || results.httpCode >= 500) {
                errorLogger.logError(results)
            }
        }
        return results
    }
}
