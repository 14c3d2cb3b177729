package com.evnevia.iformdomainsdk.domain.repository

/**
 * Told each time one page or option list has been processed.
 */
fun interface ProcessingCallback {
    fun processingComplete()
}
