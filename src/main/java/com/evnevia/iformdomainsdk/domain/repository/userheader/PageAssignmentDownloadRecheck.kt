package com.evnevia.iformdomainsdk.domain.repository.userheader

/**
 * Check again if page assignment should be downloaded.
 *
 * @param useCase UserHeaderProcessingUseCase instance for decisionMaker access
 * @param pageAssignment Page assignment to re-check
 * @param pageAssignments Collection to add qualifying page ids to
 * @param pagesToDownload Collection to add page ids to download to
 */
internal suspend fun recheckPageAssignmentDownload(
    useCase: UserHeaderProcessingUseCase,
    pageAssignment: PageAssignment,
    pageAssignments: MutableSet<Long>,
    pagesToDownload: MutableSet<Long>
) {
    // Same test and effect as checkPageAssignmentDownload. An id already added by that check
    // leaves both sets unchanged.
    if (useCase.decisionMaker.shouldDownload(pageAssignment.version, pageAssignment.pageId, "ZCPage")) {
        pageAssignments.add(pageAssignment.pageId)
        pagesToDownload.add(pageAssignment.pageId)
    }
}
