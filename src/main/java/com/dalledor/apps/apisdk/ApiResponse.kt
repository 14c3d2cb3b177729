/*
 * Represents the outcome of a call: a success with data, an HTTP error body, or a thrown failure.
 */
package com.dalledor.apps.apisdk

import okhttp3.ResponseBody

sealed class ApiResponse<out T>{

    class Success<out T>(private val data: T) : ApiResponse<T>()
    class ApiError(private val error: ResponseBody): ApiResponse<Nothing>()
    class Failure(exception: java.lang.Exception) : ApiResponse<Nothing>()

}
