package com.dalledor.apps.iform.core.data

/**
 * Outcome of a login shown to the user: a message and, on failure, the server's code.
 */
class ZCLoginResponse {
    var responseMessage: String? = null
    var responseCode: Int = 0
}
