/*
 * Fetches pages by id in batches, marks each as a lookup page and with the sub flag, then
 * processes the pages and, for each page, fetches and processes its elements. perform gathers
 * every batch into a shared queue before flagging, so page processing and element work see the
 * full set. Failed fetches yield nothing rather than throwing. The coroutines it launches are
 * children of its withContext scope, so perform returns only once all of them finish.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PagesElementsSyncStep(
        private val pageIds: List<Long>,
        private val lookupPageIds: List<Long>,
        private val isSub: Boolean,
        private val getPagesUseCase: ApiUseCase<PageParams, List<Page>>,
        private val processPagesUseCase: UseCase<List<Page>, Unit>,
        private val getElementsUseCase: ApiUseCase<ElementParams, List<Element>>,
        private val processElementsUseCase: UseCase<Pair<Page, List<Element>>, Unit>,
        private val ioDispatcher: CoroutineDispatcher,
        private val defaultDispatcher: CoroutineDispatcher) : SyncStep<Unit> {

    private suspend fun getPages(pageIds: List<Long>): Deferred<List<Page>> = withContext(ioDispatcher) {
        async {
            // A failed batch becomes an empty list, so its pages are simply absent from the sync.
            when (val response = getPagesUseCase.execute(PageParams(pageIds))) {
                is LocalResponse.Success -> response.data
                is LocalResponse.Failure -> emptyList()
            }
        }
    }

    override suspend fun perform() = withContext(ioDispatcher) {
        // For example, 250 ids give batches of 100, 100 and 50.
        val pageParams = pageIds.chunked(100)
        val pages = ConcurrentLinkedQueue<Page>()

        pageParams.map {
            getPages(it)
        }.map {
            pages.addAll(it.await())
        }

        //Pages are being processed separately through processPagesUseCase
        pages.forEach {
            if (lookupPageIds.contains(it.id)) {
                it.isLookup = true
            }

            // isSub is applied to every page, whether or not it is a lookup page.
            it.isSub = isSub
        }

        // Page processing runs in its own child coroutine, with no ordering against the element
        // jobs below.
        launch(ioDispatcher) {
            processPagesUseCase.execute(pages.toList())
        }

        pages.forEach {
            // One child coroutine per page, inheriting the IO dispatcher; a failed element fetch
            // leaves that page's elements unprocessed.
            launch {
                when (val response = getElementsUseCase.execute(ElementParams(it.id))) {
                    is LocalResponse.Success -> {
                        processElementsUseCase.execute(Pair(it, response.data))
                    }
                    is LocalResponse.Failure -> {}
                }
            }
        }
    }
}
