/*
 * Downloads a Dropbox file as a byte stream, wrapped in a LocalResponse. download first pulls a
 * Dropbox path out of the stored URL, then reads the access token from the company-info
 * repository, and only then sends the request on the given dispatcher. Each outcome comes back as
 * a value: a Success carrying the body source, or a Failure with a message and, where known, the
 * URL and HTTP code.
 */
package com.evnevia.iformdomainsdk.data.media.dropbox

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

class DropboxMedia(
    private val companyInfoLocalRepository: CompanyInfoLocalRepository,
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {

    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        // A null path skips all network and repository work and falls through to the parse failure
        // at the end.
        val path = MediaUrlParser.parseDropboxPathFromUrl(url)
        if (path != null) {
            return withContext(dispatcher) {
                // The token lookup runs on the caller's dispatcher, so repository I/O stays off
                // the calling thread.
                return@withContext when (val tokenResponse = companyInfoLocalRepository.get(Unit)) {
                    is LocalResponse.Success -> {
                        val token = tokenResponse.data.dropboxAccessToken

                        val request = Request.Builder().apply {
                            // The system property "iform.dropbox.host" points it at another host.
                            url("https://${System.getProperty("iform.dropbox.host", "content.dropboxapi.com")}/2/files/download")
                            // Dropbox takes the file path as JSON in the API-Arg header
                            val json = JsonObject().also { it.addProperty("path", path) }
                                .toString()
                            // The token is sent as is: a blank or stale token is not checked here
                            // and only shows up as a non-success HTTP code.
                            header("Authorization", "Bearer $token")
                            header("Dropbox-API-Arg", json)
                        }.build()

                        // Suspends until the call completes, through the package's await helper.
                        val response = httpClient.newCall(request).await()
                        return@withContext if (response.body() != null) {
                            if (response.isSuccessful) {
                                // The source is handed over unread, so the caller consumes the
                                // downloaded bytes from the stream.
                                LocalResponse.Success(response.body()!!.source())
                            } else {
                                // On a non-2xx status, the whole error body is read into a string
                                // to serve as the failure message.
                                LocalResponse.Failure(
                                    response.body()!!.string(),
                                    url = response.request().url().toString(),
                                    httpCode = response.code()
                                )
                            }
                        } else {
                            LocalResponse.Failure(
                                "No Response Body",
                                url = response.request().url().toString(),
                                httpCode = response.code()
                            )
                        }
                    }
                    is LocalResponse.Failure -> {
                        // The repository's own failure details are dropped and replaced by this
                        // fixed message.
                        LocalResponse.Failure("Error retrieving local Dropbox token")
                    }
                }
            }
        }
        // Reached only when the path could not be parsed, because the non-null branch always
        // returns from withContext.
        return LocalResponse.Failure(
            "Error parsing Dropbox path",
            url = url
        )
    }
}
