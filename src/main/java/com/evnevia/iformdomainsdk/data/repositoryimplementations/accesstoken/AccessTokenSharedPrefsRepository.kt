/*
 * Keeps one access token as Gson JSON under a single SharedPreferences key. A read returns it only
 * when its stored username matches the requested one ignoring case, and delete removes that key.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class AccessTokenSharedPrefsRepository(context: Context) : AccessTokenLocalRepository {

    companion object {
        const val FILE_NAME = "preference_file_current_user"
        const val IFORM_ACCESS_TOKEN = "iform_access_token"
    }

    /**
     * Private preferences file, opened once when the repository is built and reused by every call.
     */
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun delete(username: String?): Unit {
        // todo: delete access for given username
        sharedPrefs.edit().remove(IFORM_ACCESS_TOKEN).apply()
    }

    override suspend fun get(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        // A missing key gives the empty default, which skips parsing and falls through to Failure.
        val iFormAccessToken = sharedPrefs.getString(IFORM_ACCESS_TOKEN, "")
        if (!iFormAccessToken.isNullOrEmpty()) {
            val accessToken = Gson().fromJson<StoredAccessToken>(iFormAccessToken, StoredAccessToken::class.java)
            // Usernames are compared case-insensitively: a request for "Alice" returns a token
            // stored for "alice", while any other username gets Failure.
            if (params.username!!.lowercase() == accessToken.userInfo.username!!.lowercase()) return LocalResponse.Success(accessToken)
        }
        return LocalResponse.Failure("No Stored Access Token")
    }

    /**
     * Overwrites any token saved before, so only the last saved user is kept. apply() reports no
     * outcome, so Success(true) is returned every time.
     */
    override suspend fun save(token: StoredAccessToken): LocalResponse<Boolean> {
        sharedPrefs.edit().putString(IFORM_ACCESS_TOKEN, Gson().toJson(token)).apply()
        return LocalResponse.Success(true)
    }
}
