/*
 * Fetches option lists by id in chunks, then saves them and fetches and saves each list's options.
 * perform gathers every chunk's lists into one queue, sets structureStatus on each, hands the
 * whole batch to processOptionListsUseCase, and launches one options request per list on
 * ioDispatcher. Those launches are children of perform's withContext, so perform returns only
 * after all of them finish.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OptionListSyncStep constructor(
    private val optionListIds: List<Long>,
    private val getOptionListsUseCase: ApiUseCase<OptionListParams, List<OptionList>>,
    private val processOptionListsUseCase: UseCase<List<OptionList>?, Unit>,
    private val getOptionsUseCase: ApiUseCase<OptionParams, List<Option>?>,
    private val processOptionsUseCase: UseCase<Pair<OptionList, List<Option>?>, Unit>,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher,
) : SyncStep<Unit> {

    override suspend fun perform() = withContext(defaultDispatcher) {
        // Option lists are requested in chunks of 100 ids
        val chunkedOptionListIds: List<List<Long>> = optionListIds.chunked(100)

        val queue: ConcurrentLinkedQueue<OptionList> = ConcurrentLinkedQueue()
        // withContext inside getOptionLists waits for its async child, so each returned Deferred
        // is already complete.
        val deferredOptionLists: List<Deferred<List<OptionList>>>
                = chunkedOptionListIds.map { getOptionLists(it) }

        deferredOptionLists.forEach { deferredOptionList ->
            queue.addAll(deferredOptionList.await())
        }

        queue.forEach {
            it.structureStatus = 1
        }

        // This runs alongside the per-list launches below, so lists and their options are saved in
        // no fixed order.
        launch(ioDispatcher) {
            processOptionListsUseCase.execute(queue.toList())
        }

        queue.forEach { optionList ->
            launch(ioDispatcher) {
                val getOptionsResponse = getOptionsUseCase.execute(OptionParams(optionList.id))
                // A failed options request leaves that list's options unprocessed, without any
                // error.
                when(getOptionsResponse) {
                    is LocalResponse.Success -> processOptionsUseCase.execute(optionList to getOptionsResponse.data)
                    is LocalResponse.Failure -> { }
                }
            }
        }
    }

    private suspend fun getOptionLists(
        subList: List<Long>
    ): Deferred<List<OptionList>> = withContext(ioDispatcher) {
        async {
            val response: LocalResponse<List<OptionList>> = getOptionListsUseCase
                .execute(OptionListParams(subList))
            // A failed chunk yields an empty list, so its option lists drop out of the sync.
            when(response) {
                is LocalResponse.Failure -> emptyList()
                is LocalResponse.Success -> response.data
            }
        }
    }
}
