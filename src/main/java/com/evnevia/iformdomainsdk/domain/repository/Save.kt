/*
 * Generic suspend save; each repository fixes P to what it stores and R to its result.
 */
package com.evnevia.iformdomainsdk.domain.repository

interface Save<P, R> {
    suspend fun save(params: P): R
}
