/*
 * Fixes one header at construction; each suspend call repeats determineUserGroups for it.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal class UserGroupsFetcher(private val useCase : UserHeaderProcessingUseCase, private val header : UserHeader) {
    suspend operator fun invoke() = useCase.determineUserGroups(header)
}
