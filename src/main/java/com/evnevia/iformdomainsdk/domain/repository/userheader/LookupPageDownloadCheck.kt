package com.evnevia.iformdomainsdk.domain.repository.userheader

/**
 * Check if lookup page needs download.
 *
 * @param useCase UserHeaderProcessingUseCase instance for decisionMaker access
 * @param lookupPage Lookup page to check
 * @param pagesToDownload Collection to add page ids to download to
 */
internal suspend fun checkLookupPageDownload(
    useCase: UserHeaderProcessingUseCase,
    lookupPage: LookupPage,
    pagesToDownload: MutableSet<Long>
) {
    if (useCase.decisionMaker.shouldDownload(lookupPage.version, lookupPage.pageId, "ZCPage")) {
        // Unlike a page assignment, a lookup page only joins the download set and is never
        // recorded as assigned.
        pagesToDownload.add(lookupPage.pageId)
    }
}
