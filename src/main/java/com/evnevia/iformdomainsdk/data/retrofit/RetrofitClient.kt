/*
 * Caches one Retrofit instance and its OkHttpClient, rebuilding both when the requested base URL
 * changes. setNetworkStatus must be given a non-null status before the first getRetrofitClient
 * call, because the status is wrapped in the client's NetworkConnectionInterceptor.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Rebuilds the client whenever the requested base url changes.
 */
object RetrofitClient {
    private var sNetworkStatus: NetworkStatus? = null
    private var sRetrofitClient: Retrofit? = null
    private var okHttpClient: OkHttpClient? = null
    const val BASE_API = "/exzact/api/"
    const val API_LEVEL = "v70"
    /**
     * Cancels queued and running calls on the current client only, and does nothing before a
     * client exists.
     */
    fun cancelCalls() {
        okHttpClient?.dispatcher()?.cancelAll()
    }
    fun getRetrofitClient(baseUrl: String): Retrofit {
        val baseApi = baseUrl + BASE_API
        if(sRetrofitClient == null || sRetrofitClient?.baseUrl().toString() != baseApi) {
            okHttpClient = OkHttpClient.Builder()
                .addInterceptor(NetworkConnectionInterceptor(sNetworkStatus!!))
                .build()
            // Scalars is registered before Gson, so String bodies are handled as plain text and
            // other types fall through to Gson.
            sRetrofitClient = Retrofit.Builder()
                .baseUrl(baseApi)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient!!)
                .build()
        }
        return sRetrofitClient!!
    }

    fun setNetworkStatus(networkStatus: NetworkStatus?) {
        sNetworkStatus = networkStatus
    }
}
