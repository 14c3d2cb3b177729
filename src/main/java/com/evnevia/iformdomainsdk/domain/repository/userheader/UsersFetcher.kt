/*
 * Captures a header once; every coroutine invocation returns determineUsers for that header.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal class UsersFetcher(private val useCase : UserHeaderProcessingUseCase, private val header : UserHeader) {
    suspend operator fun invoke() = useCase.determineUsers(header)
}
