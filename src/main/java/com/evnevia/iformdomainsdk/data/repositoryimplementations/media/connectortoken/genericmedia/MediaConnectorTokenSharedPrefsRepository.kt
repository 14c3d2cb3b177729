/*
 * Caches media connector tokens as JSON in the private preferences file, with one entry for each
 * location. save builds the key from the token's location and get builds it from params.location,
 * so both must use the same location string. A cached entry is returned only when its requester
 * matches the caller's.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia

import android.content.Context

import com.google.gson.Gson
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorTokenLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken

class MediaConnectorTokenSharedPrefsRepository(private val context: Context): MediaConnectorTokenLocalRepository {

    companion object {
        const val FILE_NAME = "preference_file_current_user"
        const val MEDIA_CONNECTOR_TOKEN_AT_LOCATION = "media_connector_token"
    }

    private val sharedPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun get(params: MediaConnectorParams): LocalResponse<MediaToken> {
        // With location "A" the key is media_connector_token_A. The empty default makes a missing
        // key end in Failure.
        val tokenString = sharedPrefs.getString("${MEDIA_CONNECTOR_TOKEN_AT_LOCATION}_${params.location}", "")

        if (!tokenString.isNullOrEmpty()) {
            val stored = Gson().fromJson(tokenString, MediaToken::class.java)
            // A token saved for another requester counts as a miss and stays stored.
            if (params.requester == stored.requester) {
                return LocalResponse.Success(stored)
            }
        }

        return LocalResponse.Failure("No Stored Media Connector Token for Location ${params.location}")
    }

    override suspend fun save(token: MediaToken): LocalResponse<MediaToken> {
        // A later save for the same location overwrites the earlier entry. apply writes to disk in
        // the background, so Success comes back before the write is on disk.
        sharedPrefs.edit().
            putString("${MEDIA_CONNECTOR_TOKEN_AT_LOCATION}_${token.location}", Gson().toJson(token)).
            apply()
        return LocalResponse.Success(token)
    }
}
