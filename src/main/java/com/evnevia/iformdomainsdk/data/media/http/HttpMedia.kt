/*
 * Downloads any plain URL with a bare OkHttp request and no extra headers. The body stream or an
 * error comes back as a LocalResponse.
 */
package com.evnevia.iformdomainsdk.data.media.http

import android.webkit.URLUtil
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

class HttpMedia(
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {

    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        return withContext(dispatcher) {
            // URLUtil rejects a malformed URL up front, so no request is built and the failure
            // carries the original string.
            if (!URLUtil.isValidUrl(url)) {
                return@withContext LocalResponse.Failure("Invalid Url", url = url)
            }

            val request = Request.Builder().apply {
                url(url)
            }.build()

            // Suspends through the shared await helper until OkHttp delivers the response.
            val response = httpClient.newCall(request).await()
            return@withContext if (response.body() != null) {
                if (response.isSuccessful) {
                    // The body source is returned unread, so the caller is left to drain the
                    // stream.
                    LocalResponse.Success(response.body()!!.source())
                } else {
                    // For a non-success status, the error body text becomes the failure message
                    // along with the final request URL.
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
    }
}
