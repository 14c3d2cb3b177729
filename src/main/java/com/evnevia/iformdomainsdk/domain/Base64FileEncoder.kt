/*
 * Contract for turning a file into a Base64 string on the dispatcher the caller supplies.
 */
package com.evnevia.iformdomainsdk.domain

import kotlinx.coroutines.CoroutineDispatcher
import java.io.File

interface Base64FileEncoder {
    suspend fun encodeFileToBase64(file: File, dispatcher: CoroutineDispatcher): String
}
