/*
 * Supplies an access token, reusing one cached as JSON under "access_token" in the default
 * SharedPreferences until isExpired reports it expired. Otherwise it requests a new token with the
 * password grant and caches it only on success. saveToken stamps timeReceived before serializing,
 * so the stored JSON carries the time it was received.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.dalledor.apps.apisdk.AccessToken
import com.dalledor.apps.apisdk.ApiCallsKt

class IformAccessTokenRepository(
        private val apiCallsKt: ApiCallsKt,
        private val context: Context
) : BaseApiRepository(),
        AccessTokenRepository {

    companion object {
        private const val API_KEY = "YOUR_API_KEY"
        private const val API_SECRET = "YOUR_API_SECRET"
        private const val GRANT_TYPE = "password"
    }
    /**
     * A valid cached token is returned without looking at the username and password passed in.
     */
    override suspend fun getAccessToken(username: String?, password: String?): ApiResponse<AccessToken> {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val jsonAccessToken = defaultSharedPreferences.getString("access_token", null)
        // Reuse the cached token while it has not expired
        if (jsonAccessToken != null) {
            val accessToken = Gson().fromJson(jsonAccessToken, AccessToken::class.java)
            if (!accessToken.isExpired(System.currentTimeMillis())) {
                return ApiResponse.Success(accessToken)
            }
        }
        val apiResponse = handleApiResponse<AccessToken>(
            apiCallsKt.getAccessToken(
                GRANT_TYPE,
                API_KEY,
                API_SECRET,
                (username as CharSequence).trim().toString(),
                password
            )
        )
        // ApiError and Failure are returned unchanged and leave any older cached entry in place.
        if (apiResponse is ApiResponse.Success<*>) {
            saveToken(apiResponse.data as AccessToken, defaultSharedPreferences)
        }
        return apiResponse
    }

    private fun saveToken(accessToken: AccessToken, sharedPreferences: SharedPreferences) {
        accessToken.timeReceived = System.currentTimeMillis()
        // apply() writes asynchronously, so the call returns before the preference is written to
        // disk.
        sharedPreferences.edit().putString("access_token", Gson().toJson(accessToken)).apply()
    }
}
