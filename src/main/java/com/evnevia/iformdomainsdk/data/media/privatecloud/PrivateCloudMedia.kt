/*
 * Downloads a private cloud media file as a byte stream. The stored URL is parsed into country,
 * region, container, server, profile and file parts. The country and region, with the requester,
 * fetch a storage URL and token through the token use case, then an authenticated GET runs on
 * OkHttp. Parse errors, token failures and HTTP errors come back as LocalResponse.Failure rather
 * than thrown.
 */
package com.evnevia.iformdomainsdk.data.media.privatecloud

import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.BufferedSource

class PrivateCloudMedia(
    private val privateCloudTokenUseCase: ApiUseCase<PrivateCloudParams, PrivateCloudToken>,
    private val requester: String,
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        // Null means the URL did not match the private cloud pattern, and control skips to the
        // parse-error failure at the end.
        val mediaProfileParams = MediaUrlParser.parsePrivateCloudFileUrl(url)
        if (mediaProfileParams != null) {
            // Both the token lookup and the HTTP call run on the caller-supplied dispatcher.
            return withContext(dispatcher) {
                val mediaProfileResponse = privateCloudTokenUseCase.execute(
                    PrivateCloudParams(
                        requester,
                        mediaProfileParams.country,
                        mediaProfileParams.region
                    )
                )
                when(mediaProfileResponse){
                    is LocalResponse.Success -> {
                        // The path is storageUrl/container/serverId/profileId/mediaFile, for
                        // example base/c/7/3/photo.jpg, and the token goes in the X-Auth-Token
                        // header.
                        val request = Request.Builder()
                            .url("${mediaProfileResponse.data.storageUrl}/${mediaProfileParams.container}/" +
                                    "${mediaProfileParams.serverId}/${mediaProfileParams.profileId}/${mediaProfileParams.mediaFile}")
                            .header("X-Auth-Token", mediaProfileResponse.data.token)
                            .build()
                        val call = httpClient.newCall(request)
                        val response = call.await()
                        return@withContext if (response.body() != null) {
                            if (response.isSuccessful) {
                                // The body source is returned unread, so the stream stays open and
                                // the caller must consume and close it.
                                LocalResponse.Success(response.body()!!.source())
                            } else {
                                // On a non-2xx status the error body text becomes the message,
                                // tagged with the URL of the request that produced the response
                                // and with its status code.
                                LocalResponse.Failure(
                                    response.body()!!.string(),
                                    url = response.request().url().toString(),
                                    httpCode = response.code()
                                )
                            }
                        } else {
                            LocalResponse.Failure(
                                "No Response Body",
                                url = response.request().url().toString()
                            )
                        }
                    }
                    is LocalResponse.Failure -> {
                        // Rebuilt field by field because the token failure is typed for
                        // PrivateCloudToken, while this method returns
                        // LocalResponse<BufferedSource>.
                        LocalResponse.Failure(
                            mediaProfileResponse.message,
                            mediaProfileResponse.errorCode,
                            mediaProfileResponse.url,
                            mediaProfileResponse.httpCode
                        )
                    }
                }
            }
        }
        // Reached only when parsing fails, and it reports the unparsed URL.
        return LocalResponse.Failure("Error parsing Private Cloud Files path", url = url)
    }
}
