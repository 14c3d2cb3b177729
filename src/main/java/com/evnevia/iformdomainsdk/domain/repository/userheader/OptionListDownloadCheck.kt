package com.evnevia.iformdomainsdk.domain.repository.userheader

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Check if option list needs download.
 *
 * @param useCase UserHeaderProcessingUseCase instance for decisionMaker access
 * @param optionList Option list to check
 * @param optionLists Collection to add qualifying option list ids to
 */
internal suspend fun checkOptionListDownload(
    useCase: UserHeaderProcessingUseCase,
    optionList: OptionList,
    optionLists: ConcurrentLinkedQueue<Long>
) {
    // Option lists are keyed with "ZCOptionList", while every page check here passes "ZCPage".
    if (useCase.decisionMaker.shouldDownload(optionList.version, optionList.id, "ZCOptionList")) {
        // The queue keeps duplicates, so an id that passes this check twice is queued twice. It
        // accepts adds from concurrent coroutines.
        optionLists.add(optionList.id)
    }
}
