package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

/**
 * Collects the failures of a sync; called from many coroutines at once.
 */
interface ErrorLogger {
    suspend fun logError(failure: LocalResponse.Failure)
}
