package com.evnevia.iformdomainsdk.data.retrofit

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

//. Add this Interceptor to the OkHttpClient by adding it into the client using addInterceptor(interceptor).
class NetworkConnectionInterceptor(private val status: NetworkStatus) : Interceptor {
    /**
     * When offline the chain never proceeds. Callers get a local 500 response instead of an
     * IOException, so a 500 may come from here and not the server.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Continue the request only when connected, otherwise answer with a local error response
        if(status.isConnected()) {
            val builder: Request.Builder = chain.request().newBuilder()
            return chain.proceed(builder.build())
        } else {
            val body = ResponseBody.create(MediaType.parse("text/plain"), "Network Error")
            return Response.Builder()
                .code(500)
                .message("Network Error")
                .protocol(Protocol.HTTP_1_1)
                .request(chain.request())
                .body(body)
                .build()
        }
    }
}
