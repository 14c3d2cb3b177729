/*
 * Wraps suspend Retrofit calls so that callers get an ApiResponse instead of exceptions. An error
 * body takes precedence over a body, a response with neither becomes a Failure, and any thrown
 * Exception becomes a Failure.
 */
package com.dalledor.apps.apisdk

import retrofit2.Response

abstract class BaseApiRepository {

    private fun<T> handleApiResponse(response: Response<T>): ApiResponse<T> {
        response.errorBody()?.let {
            return ApiResponse.ApiError(it)
        }
        response.body()?.let {
            return ApiResponse.Success(it)
        }
        return ApiResponse.Failure(Exception("No Response Body"))
    }

    suspend fun<T> safeCall(function: suspend () -> Response<T>): ApiResponse<T> {
        return try {
            handleApiResponse(function.invoke())
        } catch (e: Exception){
            ApiResponse.Failure(e)
        }
    }

}
