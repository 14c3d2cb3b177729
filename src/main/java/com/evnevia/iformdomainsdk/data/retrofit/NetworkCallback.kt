/*
 * Holds the most recent Network reported by the system's connectivity callbacks in one shared
 * mutable field. Every override, including onLosing and onLost, stores the network it is passed.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

object NetworkCallback : ConnectivityManager.NetworkCallback() {
    /**
     * Null until the first callback fires.
     */
    var network: Network? = null
    override fun onAvailable(network: Network) {
        this.network = network
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        this.network = network
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        this.network = network
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        this.network = network
    }

    override fun onLost(network: Network) {
        this.network = network
    }

}
