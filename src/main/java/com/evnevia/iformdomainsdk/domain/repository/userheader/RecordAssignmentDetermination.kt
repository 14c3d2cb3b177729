package com.evnevia.iformdomainsdk.domain.repository.userheader

/**
 * Determine assigned records for assigned pages.
 *
 * @param useCase UserHeaderProcessingUseCase instance for processing
 * @param userHeader User header to process
 * @return List of assigned records
 */
internal suspend fun determineAssignedRecords(
    useCase: UserHeaderProcessingUseCase,
    userHeader: UserHeader
): List<LongArray> {
    // Adds no filtering or ordering of its own and returns determineRecordAssignments' result as
    // given.
    return useCase.determineRecordAssignments(userHeader)
}
