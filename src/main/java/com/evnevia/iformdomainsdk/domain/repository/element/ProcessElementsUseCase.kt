/*
 * Stores a page's elements and their related data, running the writes concurrently and reporting
 * when all of them finish. execute first works on the default dispatcher and makes one pass over
 * the elements, sorting them into label-icon, attachment, localization and dynamic-attribute work
 * lists. It then launches IO jobs to save the elements, process media, save localizations and
 * attributes, and refresh dependencies from the API. Every job is joined before the processing
 * callback is called.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependencyLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessElementsUseCase(
    private val elementLocalRepository: ElementLocalRepository,
    private val elementLocalizationRepository: ElementLocalizationRepository,
    private val elementDynamicAttributeRepository: ElementDynamicAttributeRepository,
    private val elementDependencyUseCase: ApiUseCase<ElementDependencyParams, List<ElementDependency>>,
    private val elementDependencyLocalRepository: ElementDependencyLocalRepository,
    private val processMediaUseCase: UseCase<MediaType, Unit>,
    private val processingCallback: ProcessingCallback,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : UseCase<Pair<Page, List<Element>>, Unit> {

    /**
     * parameters.first is the page and parameters.second is its element list; the page id keys
     * every save below.
     */
    override suspend fun execute(parameters: Pair<Page, List<Element>>) {
        withContext(defaultDispatcher) {
            val labelElements = mutableListOf<Element>()
            val attachmentElements = mutableListOf<Element>()
            // Each triple holds page id, element id and that element's localizations; each triple
            // gets its own save job.
            val localizations = mutableListOf<Triple<Long, Long, List<Localization>>>()
            // Each triple holds page id, element id and the attributes as a JSON string; the whole
            // list is saved by one job, not one job per element.
            val dynamicAttributes = mutableListOf<Triple<Long, Long, String>>()

            parameters.second.forEach { element ->
                // data type 35: label element
                if (element.dataType == ElementType.IMAGE_LABEL) {
                    // Label icons are only queued when the page has a prefix, so the non-null
                    // assertion on labelIconsPrefix in the label-icon jobs cannot throw.
                    if (!parameters.first.labelIconsPrefix.isNullOrEmpty()) {
                        labelElements.add(element)
                    }
                }

                if (element.localizations.isNotEmpty()) {
                    localizations.add(
                        Triple(parameters.first.id, element.id, element.localizations)
                    )
                }

                if (element.dynamicAttributes.isNotEmpty()) {
                    dynamicAttributes.add(
                        Triple(parameters.first.id, element.id, element.attributesAsJsonString)
                    )
                }

                if (!element.attachmentLink.isNullOrEmpty()) {
                    attachmentElements.add(element)
                }

                // third-party file upload elements are stored with data type 49
                if (element.referenceId1 == "3RD_PARTY_FILE_UPLOAD") {
                    // Reassigned before the save job is launched, so the stored element has
                    // type 49. The label check above reads the old data type.
                    element.dataType = ElementType.FILE_UPLOAD
                }
            }

            // All jobs are children of the withContext scope. If any of them throws, the others
            // are cancelled and the exception leaves execute, so processingComplete is not
            // reached.
            val jobs = mutableListOf<Job>()

            // launch main job to save elements
            jobs.add(launch(ioDispatcher) {
                elementLocalRepository.save(Pair(parameters.first.id, parameters.second))
            })

            // launch sub jobs to process attachment media
            attachmentElements.forEach { element ->
                jobs.add(launch(ioDispatcher) {
                    processMediaUseCase.execute(MediaType.Attachment(element))
                })
            }

            localizations.forEach { localization ->
                jobs.add(launch(ioDispatcher) {
                    elementLocalizationRepository.save(localization)
                })
            }

            // This job is launched even when no element has dynamic attributes, so save may
            // receive an empty list.
            jobs.add(launch(ioDispatcher) {
                elementDynamicAttributeRepository.save(dynamicAttributes)
            })

            // launch job to fetch and store element dependencies
            jobs.add(launch(ioDispatcher) {
                val response = elementDependencyUseCase.execute(ElementDependencyParams(parameters.first.id))
                // Only a successful response replaces the page's dependencies; on any other
                // response the stored ones stay untouched. The delete runs before the save in the
                // same job, so new rows are not removed.
                if (response is LocalResponse.Success) {
                    elementDependencyLocalRepository.deleteExistingDependenciesForPage(parameters.first.id)
                    elementDependencyLocalRepository.save(response.data)
                }
            })

            // launch sub jobs to process element label icons
            labelElements.forEach { labelElement ->
                jobs.add(launch(ioDispatcher) {
                    // For example, a page with a prefix and three image-label elements launches
                    // three of these jobs.
                    processMediaUseCase.execute(
                        MediaType.LabelElement(labelElement, parameters.first.labelIconsPrefix!!)
                    )
                })
            }

            // Waits for the element save, every media, localization, attribute and dependency job
            // before signalling completion.
            jobs.joinAll()

            // report processing completion to callback
            processingCallback.processingComplete()
        }
    }
}
