/*
 * Fetches every page of a list endpoint. pagingCall goes through tokenAndApiCall to get a token
 * and run the subclass's apiCall, appends each page body to the caller's list, then repeats with
 * the offset set to the list size. The caller's list and params are shared across pages and
 * changed in place.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.PagingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class PagingApiCall<K: PagingParams, T>(accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>, accessTokenParams: AccessTokenParams): BaseApiCall(
    accessTokenUseCase, accessTokenParams) {

    suspend fun pagingCall(list: MutableList<T>, params: K): LocalResponse<out List<T>> {
        val response = tokenAndApiCall(params)
        when(response) {
            is ApiResponse.Success -> {
                // The Total-Count header is required: a missing header throws at !!, and a
                // non-numeric value throws from toInt. With a total of 250 and pages of 100, the
                // offsets go to 100 and then 200, and the loop stops at 250.
                val totalCount = response.data.headers()["Total-Count"]!!.toInt()
                list.addAll(response.data.body() as List<T>)
                // Keep requesting pages until the total reported by the server has been collected
                if (totalCount > list.size) {
                    params.offset = list.size
                    // Each page requests a new token. An error on a later page returns that error
                    // instead of the pages already collected.
                    return pagingCall(list, params)
                }
            }
            is ApiResponse.ApiError -> return response.toLocalResponse()
            is ApiResponse.Failure -> return response.toLocalResponse()
        }
        return LocalResponse.Success(list)
    }

    internal suspend fun tokenAndApiCall(params: K): ApiResponse<out List<T>> {
        val response = tokenCall(accessTokenParams)
        return when(response) {
            is LocalResponse.Success -> {
                userInfo = response.data.userInfo
                // The token is written into params before apiCall, so implementations read it from
                // there.
                params.token = "Bearer ${response.data.accessToken}"
                apiCall(params)
            }
            is LocalResponse.Failure -> ApiResponse.Failure(Exception(response.message))
        }
    }

    abstract suspend fun apiCall(params: K): ApiResponse<out List<T>>
}
