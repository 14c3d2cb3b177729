package com.evnevia.iformdomainsdk.data.retrofit

import android.content.Context.CONNECTIVITY_SERVICE
import android.net.ConnectivityManager
import com.evnevia.iformdomainsdk.data.Iform

/**
 * Asks the system's ConnectivityManager at each request (NetworkCallback also keeps a lost network).
 */
object NetworkStatusChecker : NetworkStatus {
    override fun isConnected(): Boolean {
        val connectivityManager =
            Iform.getContext()?.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
