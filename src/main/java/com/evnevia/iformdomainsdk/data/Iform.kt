/*
 * Holds the application context for the SDK and does its setup. Setup loads time zone data,
 * registers a callback for internet-capable networks, and passes the network status checker to the
 * HTTP client. Until init runs, the context stays null.
 */
package com.evnevia.iformdomainsdk.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.CONNECTIVITY_SERVICE
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.jakewharton.threetenabp.AndroidThreeTen
import com.evnevia.iformdomainsdk.data.retrofit.NetworkCallback
import com.evnevia.iformdomainsdk.data.retrofit.NetworkStatusChecker
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient

@SuppressLint("StaticFieldLeak")
object Iform {
    internal var context: Context? = null

    fun getContext(): Context? = context

    fun init(context: Context) {
        Iform.context = context
        AndroidThreeTen.init(context)
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest =
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        // Each init call registers the callback with the system, and nothing here unregisters it.
        connectivityManager.registerNetworkCallback(networkRequest, NetworkCallback)
        RetrofitClient.setNetworkStatus(NetworkStatusChecker)
    }

    /**
     * Message for callers that find the context still null because init has not run.
     */
    const val SDK_NOT_INITIALIZED =
        "SDK not initialized. You must call Iform.init(context) before using the SDK"
}
