package com.evnevia.iformdomainsdk.domain.syncstep

/** One step of a sync: runs its use cases and returns what the app needs from them. */
interface SyncStep<T> {
    suspend fun perform(): T
}
