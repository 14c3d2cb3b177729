/*
 * Treats a media reference as an S3 attachment when it names both credential fields, and parses
 * those fields out of the reference's JSON. The download itself is delegated to the injected Get
 * and runs on the caller's dispatcher.
 */
package com.evnevia.iformdomainsdk.data.media.amazons3

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineDispatcher
import okio.BufferedSource

// Media wrapper around the Amazon S3 download.
class AmazonS3Media(private val wrapper: Get<Unit, LocalResponse<BufferedSource>>) :
    Media {

    companion object {
        const val AWS_KEY = "AWS_KEY"
        const val AWS_SECRET = "AWS_SECRET"
        /**
         * This is only a substring test. A reference that mentions both names passes even when it
         * is not valid JSON, so parseAwsCredentials can still return null for it.
         */
        fun isS3Attachment(referenceId: String?): Boolean =
            referenceId != null && referenceId.contains(AWS_KEY) && referenceId.contains(
                AWS_SECRET
            )

        /**
         * Returns the key id paired with the secret, or null when either field is missing or the
         * JSON is malformed.
         */
        fun parseAwsCredentials(referenceId1: String): Pair<String, String>? = try {
            Gson().fromJson(referenceId1, JsonObject::class.java).let { json ->
                if (!json.has(AWS_KEY) || !json.has(AWS_SECRET)) {
                    null
                } else {
                    val keyId = json[AWS_KEY].asString
                    val secret = json[AWS_SECRET].asString
                    keyId to secret
                }
            }
        } catch (e: JsonParseException) {
            null
        }
    }

    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> =
        withContext(dispatcher) {
            wrapper.get(Unit)
        }

}
