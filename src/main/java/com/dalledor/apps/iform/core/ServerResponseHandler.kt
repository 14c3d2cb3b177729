package com.dalledor.apps.iform.core

class ServerResponseHandler {
    fun handleResponse(serverResponse: String?): String {
        // Null gives an empty string, and input without the ':' … '[' pattern is returned
        // unchanged.
        var result = serverResponse ?: return ""

        // Keeps only the trimmed text between the first ':' and the first '['.
        val separatorIndex = serverResponse.indexOf(":")
        val bracketIndex = serverResponse.indexOf("[")
        if (separatorIndex > -1 &&
            bracketIndex > -1 && separatorIndex + 1 < bracketIndex
        ) {
            // For example, "Error: Not found [404]" gives "Not found".
            result = serverResponse.substring(separatorIndex + 1, bracketIndex).trim()
        }
        return result
    }
}
