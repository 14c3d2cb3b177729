/*
 * Generic suspend delete that takes parameters of type P and returns R.
 */
package com.evnevia.iformdomainsdk.domain.repository

interface Delete<P, R> {
    suspend fun delete(params: P): R
}
