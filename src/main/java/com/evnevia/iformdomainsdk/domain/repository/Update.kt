package com.evnevia.iformdomainsdk.domain.repository

/**
 * Generic suspend update that takes P and returns R, parallel to Save and Delete.
 */
interface Update<P, R> {
    suspend fun update(params: P): R
}
