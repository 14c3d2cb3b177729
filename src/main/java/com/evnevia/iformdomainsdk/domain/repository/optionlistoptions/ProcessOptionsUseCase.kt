/*
 * Stores one option list's options, their localizations and their icons, then tells the callback
 * that processing is done. The list and its options arrive together as one pair. The work is
 * planned on the default dispatcher. It then launches one IO job for the whole set of options, one
 * per localization triple and one per icon request.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessOptionsUseCase(
    private val optionsLocalRepository: OptionLocalRepository,
    private val optionsLocalizationLocalRepository: OptionLocalizationLocalRepository,
    private val processMediaUseCase: UseCase<MediaType, Unit>,
    private val callback: ProcessingCallback,
    val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : UseCase<Pair<OptionList, List<Option>>, Unit> {

    override suspend fun execute(params: Pair<OptionList, List<Option>>) =
        withContext(defaultDispatcher) {
            // Each triple holds the list id, the option id and that option's localizations;
            // options without localizations get no triple and no save job.
            val localizationPairs = mutableListOf<Triple<Long, Long, LocalizationJSONList>>()
            val optionIconList = mutableListOf<MediaType.OptionIcon>()
            params.second.forEach { option ->
                if (!option.localizations.isEmpty()) {
                    localizationPairs.add(
                        Triple(
                            params.first.id,
                            option.id,
                            option.localizations
                        )
                    )
                }
                // When the list has icons, every option gets a request carrying the list's full
                // icon set; three options give three media jobs.
                if (params.first.optionIcons.isNotEmpty())
                    optionIconList.add(
                        MediaType.OptionIcon(option, params.first.optionIcons)
                    )
            }

            // Save options, localizations and icons in parallel, then report completion
            val jobs = mutableListOf<Job>()
            // This job runs even for an empty option list and saves an empty list under the list
            // id.
            jobs.add(launch(ioDispatcher) {
                optionsLocalRepository.save(Pair(params.first.id, params.second))
            })
            localizationPairs.forEach { localizationPair ->
                jobs.add(launch(ioDispatcher) {
                    optionsLocalizationLocalRepository.save(
                        localizationPair
                    )
                })
            }
            optionIconList.forEach { optionIcon ->
                jobs.add(launch(ioDispatcher) { processMediaUseCase.execute(optionIcon) })
            }
            // All jobs are children of this scope, so if one fails the rest are cancelled, the
            // error propagates and the callback below is not called.
            jobs.joinAll()
            callback.processingComplete()
        }
}
