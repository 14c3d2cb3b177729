package com.evnevia.iformdomainsdk.domain.repository.userheader

/**
 * Determine all option lists.
 *
 * @param useCase UserHeaderProcessingUseCase instance for processing
 * @param userHeader User header to process
 * @return Option list ids to download
 */
internal suspend fun determineAllOptionLists(
    useCase: UserHeaderProcessingUseCase,
    userHeader: UserHeader
): List<Long> {
    // Adds no filtering of its own and returns determineOptionLists' result as given.
    return useCase.determineOptionLists(userHeader)
}
