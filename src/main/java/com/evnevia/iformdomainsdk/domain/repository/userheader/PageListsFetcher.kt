/*
 * Holds a header so invoking it, from a coroutine, returns determinePages(header).
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal class PageListsFetcher(private val useCase : UserHeaderProcessingUseCase, private val header : UserHeader) {
    suspend operator fun invoke() = useCase.determinePages(header)
}
