package com.evnevia.iformdomainsdk.data

import com.evnevia.iformdomainsdk.domain.ErrorLogger
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The failures of the current sync, in the order they were logged; the app clears it before a sync
 * and reads it after the assigned-record download.
 */
object SyncErrorLogger : ErrorLogger {
    private val errors = ConcurrentLinkedQueue<LocalResponse.Failure>()

    override suspend fun logError(failure: LocalResponse.Failure) {
        errors.add(failure)
    }

    suspend fun clear() {
        errors.clear()
    }

    suspend fun getErrors(): List<LocalResponse.Failure> = errors.toList()
}
