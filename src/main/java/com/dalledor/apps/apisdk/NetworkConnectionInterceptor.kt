/*
 * Acts as an OkHttp interceptor that checks NetworkStatus before each request. When the device is
 * connected, a rebuilt copy of the request goes on through the chain. Otherwise no network call is
 * made, and a synthetic HTTP 500 response with the text body "Network Error" is returned, so
 * callers see an unsuccessful response rather than an I/O exception.
 */
package com.dalledor.apps.apisdk

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class NetworkConnectionInterceptor(private val status: NetworkStatus): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        return if (status.isConnected) {
            val builder = chain.request().newBuilder()
            chain.proceed(builder.build())
        } else {
            val responseBody = ResponseBody.create(
                MediaType.parse("text/plain"),
                "Network Error")
                Response.Builder()
                    .code(500)
                    .message("Network Error")
                    .protocol(Protocol.HTTP_1_1)
                    .request(chain.request())
                    .body(responseBody)
                    .build()


        }
    }
}
