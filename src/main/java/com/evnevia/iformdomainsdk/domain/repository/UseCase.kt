/*
 * One suspend operation; P is only consumed and R only produced, so the variance lets subtypes
 * stand in.
 */
package com.evnevia.iformdomainsdk.domain.repository

interface UseCase<in P, out R> {
    suspend fun execute(params: P): R
}
