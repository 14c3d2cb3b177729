/*
 * Pairs a use case with a header; invoking delegates to determineUserPages suspendingly.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal class UserPagesFetcher(private val useCase : UserHeaderProcessingUseCase, private val header : UserHeader) {
    suspend operator fun invoke() = useCase.determineUserPages(header)
}
