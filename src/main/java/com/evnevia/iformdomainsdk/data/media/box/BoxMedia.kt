/*
 * Downloads a Box file from a media URL. The URL is parsed into search parameters, a search yields
 * the file's id, a connector token is fetched for the requester, and the file content is then
 * requested from the Box API with that token. Any step that fails ends the download with a
 * Failure, so each later step runs only after the earlier ones succeed.
 */
package com.evnevia.iformdomainsdk.data.media.box

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

class BoxMedia(
    private val connectorTokenUseCase: ApiUseCase<MediaConnectorParams, MediaToken>,
    private val boxUseCase:UseCase<BoxParams, LocalResponse<JsonObject>>,
    private val requester:String,
    private val httpClient: OkHttpClient,
    private val url:String
): Media{

    companion object {
        // The Box API host; the system property "iform.box.host" points it at another host.
        val host: String get() = System.getProperty("iform.box.host", "api.box.com")
    }

    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        // When the URL cannot be parsed, nothing runs on the dispatcher and the result is a
        // Failure carrying the original URL.
        return MediaUrlParser.parseBoxQueryFromUrl(url)?.let { params ->
            withContext(dispatcher) {

                // A failure from either use case is copied field by field into a new Failure and
                // returned from withContext, which skips the remaining steps. A successful search
                // must hold an id field in its JSON.
                val id = when (val response =
                    boxUseCase.execute(BoxParams(params.first, params.second))) {
                    is LocalResponse.Success -> response.data["id"].asString
                    is LocalResponse.Failure -> return@withContext LocalResponse.Failure(
                        response.message,
                        response.errorCode,
                        response.url,
                        response.httpCode
                    )
                }
                val token = when (val response = connectorTokenUseCase.execute(MediaConnectorParams(requester, 3))) {
                    is LocalResponse.Success -> response.data.token
                    is LocalResponse.Failure -> return@withContext LocalResponse.Failure(
                        response.message,
                        response.errorCode,
                        response.url,
                        response.httpCode
                    )
                }

                val request = Request.Builder()
                    .url("https://$host/2.0/files/$id/content")
                    .header("Authorization", "Bearer $token")
                    .build()

                // A successful response hands back the open body source for the caller to read. An
                // unsuccessful one reads the whole body as the error message and records the
                // request URL and HTTP code.
                httpClient.newCall(request).await().let { response ->
                    response.body()?.let {
                        if (response.isSuccessful) {
                            LocalResponse.Success(it.source())
                        } else
                            LocalResponse.Failure(it.string(), url = response.request().url().toString(), httpCode = response.code())
                    }?: LocalResponse.Failure("No Response Body", url = response.request().url().toString(), httpCode = response.code())
                }
            }
        }?: LocalResponse.Failure("Error parsing Box path", url = url)
    }
}
