package com.dalledor.apps.apisdk

/** One network status for both Retrofit clients. */
typealias NetworkStatus = com.evnevia.iformdomainsdk.data.retrofit.NetworkStatus
