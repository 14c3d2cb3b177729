/*
 * Wraps Retrofit calls into ApiResponse values for subclassing repositories. safeCall runs the
 * request and catches exceptions as Failure, and handleApiCall sorts each response into error,
 * success or missing body. The url field is shared state, cleared by safeCall and then set from
 * the response.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations

import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse.ApiError
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse.Failure
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse.Success

import retrofit2.Response

abstract class BaseApiRepository {

    /**
     * Holds the URL of the most recent response, and stays empty when the request threw before a
     * response arrived.
     */
    var url = ""

    private fun <T> handleApiCall(response: Response<T>): ApiResponse<T> {
        url = response.raw().request().url().toString()
        // The error body is checked first, since Retrofit fills it only for non-2xx responses. So
        // a successful response with no body, such as a 204, ends as Failure.
        return if (response.errorBody() != null){
            ApiError(response)
        } else if (response.body() != null){
            Success(response)
        } else {
            Failure(Exception("No Response Body"), url = url)
        }
    }

    suspend fun <T : Any> safeCall(
        function: suspend () -> Response<T>
    ): ApiResponse<T> {
        // Cleared first, so a request that fails before its response is not tagged with the
        // previous call's URL.
        url = ""
        return try {
            // This catch covers exceptions thrown by the request itself and by response handling.
            handleApiCall(function.invoke())
        } catch (e: Exception) {
            Failure(
                e, url = url
            )
        }
    }
}
