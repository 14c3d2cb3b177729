package com.dalledor.apps.iform.core

import android.content.Context
import android.net.ConnectivityManager

/**
 * Answers from the live ConnectivityManager whether the device has a connected network.
 */
object NetworkStatusChecker {
    fun isConnected(): Boolean {
        val connectivityManager = EMApplication.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
