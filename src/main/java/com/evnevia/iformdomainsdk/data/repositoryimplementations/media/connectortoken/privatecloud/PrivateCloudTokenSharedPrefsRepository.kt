/*
 * Caches one private cloud token as JSON in the same preferences file used for media connector
 * tokens, under one fixed key. Because the key never changes, each save replaces the token stored
 * before it. get returns the cached token only if its requester, country and region all equal
 * those in params, and otherwise reports Failure.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud

import android.content.Context

import com.google.gson.Gson
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenLocalRepository

class PrivateCloudTokenSharedPrefsRepository(private val context: Context): PrivateCloudTokenLocalRepository {

    companion object {
        const val FILE_NAME = "preference_file_current_user"
        const val PRIVATE_CLOUD_TOKEN = "private_cloud_token"
    }

    private val sharedPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun get(params: PrivateCloudParams): LocalResponse<PrivateCloudToken> {
        // The empty default makes a missing entry fall through to Failure.
        val tokenString = sharedPrefs.getString(PRIVATE_CLOUD_TOKEN, "")

        if (!tokenString.isNullOrEmpty()) {
            val stored = Gson().fromJson(tokenString, PrivateCloudToken::class.java)
            // A mismatch in any one field is a miss; for example, a token saved for another region
            // gives Failure even for the same requester.
            if (params.requester == stored.requester && params.country == stored.country && params.region == stored.region) {
                return LocalResponse.Success(stored)
            }
        }

        return LocalResponse.Failure("No Stored Private Cloud Token")
    }

    override suspend fun save(token: PrivateCloudToken): LocalResponse<PrivateCloudToken> {
        // apply updates the in-memory preferences right away and writes to disk in the background.
        sharedPrefs.edit().putString(PRIVATE_CLOUD_TOKEN, Gson().toJson(token)).apply()
        return LocalResponse.Success(token)
    }
}
