/*
 * Saves a batch of option lists to local storage on an injected dispatcher.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ProcessOptionListsUseCase(val optionListLocalRepository: OptionListLocalRepository,
                                         private val ioDispatcher: CoroutineDispatcher) : UseCase<List<OptionList>, Unit> {
    /**
     * withContext does not return until its child launch has finished, so callers resume only
     * after save completes or fails.
     */
    override suspend fun execute(list: List<OptionList>): Unit = withContext(ioDispatcher) {
        //TODO handling error
        launch {  optionListLocalRepository.save(list) }
    }
}
