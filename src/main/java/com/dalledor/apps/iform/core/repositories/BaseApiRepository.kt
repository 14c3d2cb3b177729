/*
 * Converts a raw call result, either an Exception or a Retrofit Response, into an ApiResponse for
 * subclass repositories.
 */
package com.dalledor.apps.iform.core.repositories

import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber

abstract class BaseApiRepository {
    fun <T: Any> handleApiResponse(
            response: Any
    ): ApiResponse<T> {
        return when(response) {
            is Exception -> {
                Timber.d(response)
                ApiResponse.Failure(response)
            }
            is Response<*> -> {
                // The error body is checked first, so a Response carrying one never becomes
                // Success.
                if(response.errorBody() != null) {
                    // string() consumes the body, so the error gets a copy of the text read here.
                    val errorText = response.errorBody()!!.string()
                    Timber.d("error: %s", errorText)
                    // Rebuilt with the original content type because the text above has already
                    // consumed the first body.
                    return ApiResponse.ApiError(ResponseBody.create(response.errorBody()!!.contentType(), errorText))
                }
                // success case
                val data = response.body()
                // A Response with no error body and a null body becomes Failure.
                data?.let {
                    ApiResponse.Success(data)
                } ?: ApiResponse.Failure(Exception("No Response Body"))
            }
            else -> {
                // Any other input type throws instead of returning a result.
                throw Exception("Not Handled")
            }
        }
    }
}
