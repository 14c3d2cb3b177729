/*
 * Binds one header to the use case; calling the instance suspends on determinePageGroups.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal class PageGroupsFetcher(private val useCase : UserHeaderProcessingUseCase, private val header : UserHeader) {
    suspend operator fun invoke() = useCase.determinePageGroups(header)
}
