package com.dalledor.apps.apisdk

/** The app's calls go through the domain SDK's client (same base path, same network check). */
typealias RetrofitClient = com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient
