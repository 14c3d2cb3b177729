/*
 * Saves a batch of pages locally, then runs follow-up work for their icons, localizations and
 * dynamic attributes. execute first replaces each page's stored dependencies and saves the pages,
 * waiting for that to finish. It then walks the pages once to clear a preference and sort them
 * into three work lists. Two IO coroutines then handle those lists side by side, and execute
 * returns only after both complete.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessPagesUseCase(
    private val pageLocalRepository: PageLocalRepository,
    private val pageAttributeUserPrefsRepository: PageAttributeUserPrefsRepository,
    private val pageLocalizationRepository: PageLocalizationRepository,
    private val pageDynamicAttributeRepository: PageDynamicAttributeRepository,
    private val processMediaUseCase: UseCase<in MediaType, Unit>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
): UseCase<List<Page>, Unit> {
    override suspend fun execute(params: List<Page>) {
        withContext(defaultDispatcher) {
            // Dependencies are deleted before saving, and awaiting here ensures the later steps
            // start only after pages are stored.
            val deleteJob = async(ioDispatcher) {
                pageLocalRepository.deletePageDependencies(params)
                pageLocalRepository.save(params)
            }
            deleteJob.await()

            val mediaPages: ArrayList<Page> = ArrayList()
            val localizationList: ArrayList<Pair<Long, List<Localization>>> = ArrayList()
            val dynamicAttributeList: ArrayList<Pair<Long, String>> = ArrayList()

            for (page in params) {
                // Every page loses its "map_priority" preference, whether or not it has other
                // data.
                pageAttributeUserPrefsRepository.delete(Pair(page.getId(), "map_priority"))

                // Pages whose icon link is null or empty get no media processing.
                if (!page.getIconLink().isNullOrEmpty()) {
                    mediaPages.add(page)
                }

                if (page.getLocalizations().isNotEmpty()) {
                    localizationList.add(page.getId() to page.getLocalizations())
                }

                if (page.getDynamicAttributes().isNotEmpty()) {
                    dynamicAttributeList.add(page.getId() to page.getAttributesAsJsonString())
                }
            }

            // If either child coroutine throws, the scope cancels the other and withContext
            // rethrows the failure.
            launch(ioDispatcher) {
                for (mediaPage in mediaPages) {
                    processMediaUseCase.execute(MediaType.PageIcon(mediaPage))
                }
            }
            launch(ioDispatcher) {
                for (pair in localizationList) {
                    pageLocalizationRepository.save(pair)
                }
                // Dynamic attributes are saved in one call after all localizations, even when the
                // list is empty.
                pageDynamicAttributeRepository.save(dynamicAttributeList)
            }
        }
    }
}
