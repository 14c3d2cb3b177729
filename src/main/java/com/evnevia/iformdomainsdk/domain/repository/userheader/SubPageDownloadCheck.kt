package com.evnevia.iformdomainsdk.domain.repository.userheader

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Check if subpage needs download.
 *
 * @param useCase UserHeaderProcessingUseCase instance for decisionMaker access
 * @param subPage Subpage to check
 * @param subPages Collection to add qualifying subpage ids to
 */
internal suspend fun checkSubPageDownload(
    useCase: UserHeaderProcessingUseCase,
    subPage: SubPage,
    subPages: ConcurrentLinkedQueue<Long>
) {
    if (useCase.decisionMaker.shouldDownload(subPage.version, subPage.pageId, "ZCPage")) {
        // Unlike the page sets, this queue keeps repeated subpage ids. It accepts adds from
        // concurrent coroutines.
        subPages.add(subPage.pageId)
    }
}
