/*
 * Result of an API call: a body on Success, the error body on ApiError, or the caught exception on
 * Failure.
 */
package com.dalledor.apps.iform.core.repositories

import okhttp3.ResponseBody

sealed class ApiResponse<out T : Any>{
    /**
     * The data is typed Any, so callers cast it.
     */
    data class Success<out T: Any>(val data: Any) : ApiResponse<T>()
    data class ApiError<out ErrorBody: Any>(val error: ResponseBody) : ApiResponse<ErrorBody>()
    data class Failure(val exception: Exception) : ApiResponse<Nothing>()
}
