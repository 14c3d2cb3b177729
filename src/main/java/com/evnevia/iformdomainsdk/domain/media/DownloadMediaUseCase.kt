/*
 * Resolves a URL for the media type and builds a downloader through the media factory with the
 * stored credentials and company database. It then calls download until it succeeds, the type
 * declines a retry, or the type's try count is used up. Exceptions become a Failure that carries
 * the URL.
 */
package com.evnevia.iformdomainsdk.domain.media

import android.content.Context

import com.evnevia.iformdomainsdk.data.media.MediaFactoryImpl
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase

import net.sqlcipher.database.SQLiteDatabase

import okio.BufferedSource

/**
 * Downloads the media for a [MediaType], retrying failed downloads up to its number of tries
 * while the type allows a retry.
 */
class DownloadMediaUseCase(
    private val context: Context,
    private val username: String,
    private val password: String,
    private val server: String,
    private val companyDatabase: SQLiteDatabase,
    private val mediaFactory: MediaFactory = MediaFactoryImpl
) : UseCase<MediaType, LocalResponse<BufferedSource>> {

    override suspend fun execute(params: MediaType): LocalResponse<BufferedSource> {
        // The URL is resolved outside the try block, so an exception here reaches the caller
        // instead of becoming a Failure.
        val baseUrl = MediaUrlParser.getUrlFromMediaType(params)
        return try {
            val media = mediaFactory.getMedia(
                MediaDownloadParams(
                    context,
                    username,
                    password,
                    server, baseUrl, params,
                    companyDatabase
                )
            )
            // A try count below one returns a failure without downloading, but only after the
            // media object has already been built.
            if (params.tries < 1)
                return LocalResponse.Failure("", LocalResponse.Failure.UNKNOWN, "", -1, -1L)
            var tries = 1
            var result: LocalResponse<BufferedSource> = media.download()
            // Any result that is not a Success is treated as a Failure. Example: a Datafield with
            // 3 tries that fails every time downloads while tries is 1, 2 and 3, then stops at the
            // count check. An Attachment stops after one download because it declines retries.
            while (result !is LocalResponse.Success) {
                val failure = result as LocalResponse.Failure
                if (!params.shouldRetry(failure))
                    break
                if (tries == params.tries) {
                    // Out of tries: report the last failure
                    result = LocalResponse.Failure(
                        failure.message,
                        failure.errorCode,
                        failure.url,
                        failure.httpCode,
                        failure.pageId
                    )
                    break
                }
                tries++
                result = media.download()
            }
            result
        } catch (ex: Exception) {
            // Exceptions from building the media or from downloading become a Failure that carries
            // the resolved URL.
            LocalResponse.Failure(ex.message ?: "Unknown Error Getting Media", url = baseUrl)
        }
    }
}
