package com.evnevia.iformdomainsdk.domain.repository.userheader

/**
 * Check if page assignment should be downloaded.
 *
 * @param useCase UserHeaderProcessingUseCase instance for decisionMaker access
 * @param pageAssignment Page assignment to check
 * @param pageAssignments Collection to add qualifying page ids to
 * @param pagesToDownload Collection to add page ids to download to
 */
internal suspend fun checkPageAssignmentDownload(
    useCase: UserHeaderProcessingUseCase,
    pageAssignment: PageAssignment,
    pageAssignments: MutableSet<Long>,
    pagesToDownload: MutableSet<Long>
) {
    if (useCase.decisionMaker.shouldDownload(pageAssignment.version, pageAssignment.pageId, "ZCPage")) {
        // The id goes into both sets, once as assigned and once for fetching. Both sets ignore an
        // id already present.
        pageAssignments.add(pageAssignment.pageId)
        pagesToDownload.add(pageAssignment.pageId)
    }
}
