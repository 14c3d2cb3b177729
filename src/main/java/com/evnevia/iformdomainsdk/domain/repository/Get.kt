/*
 * Generic suspend read; the online repositories here return ApiResponse and the local ones return
 * LocalResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository

interface Get<P, R> {
    suspend fun get(params: P): R
}
