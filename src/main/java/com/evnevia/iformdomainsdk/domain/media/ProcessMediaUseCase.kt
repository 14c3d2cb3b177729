/*
 * Downloads one media item and stores its bytes with the page, element or option it belongs to.
 * The download runs on the IO dispatcher, and all later work runs on the default dispatcher. The
 * MediaType subtype picks the handling. Page and option icons are scaled by MediaHelper before
 * saving, and label icons are saved unscaled. An attachment goes through AttachmentRepository, and
 * the local link it returns is recorded on the element.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.element.AttachmentRepository
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.BufferedSource

class ProcessMediaUseCase(
    private val downloadMediaUseCase: UseCase<MediaType, LocalResponse<BufferedSource>>,
    private val pageLocalRepository: PageLocalRepository,
    private val elementLocalRepository: ElementLocalRepository,
    private val optionLocalRepository: OptionLocalRepository,
    private val attachmentRepository: AttachmentRepository,
    private val mediaHelper: MediaHelper,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher,
) : UseCase<MediaType, Unit> {

    /**
     * Any response other than Success is dropped without saving anything or throwing.
     */
    override suspend fun execute(params: MediaType) {
        val mediaLocalResponse =
            withContext(ioDispatcher) { downloadMediaUseCase.execute(params) }
        // Scaling, byte reads and repository writes all run here, off the IO dispatcher.
        withContext(defaultDispatcher) {
            if (mediaLocalResponse is LocalResponse.Success) {
                try {
                    // If scaleTo returns null, no page icon is saved, and the source is still
                    // closed below.
                    if (params is MediaType.PageIcon) {
                        mediaHelper
                            .scaleTo(mediaLocalResponse.data, params.max)
                            ?.let { bitmap -> pageLocalRepository.saveIconBlob(params.page.id, bitmap.toByteArray()) }
                    } else if (params is MediaType.LabelElement) {
                        // Reads the whole remaining source into memory in one array.
                        elementLocalRepository.saveLabelIcon(params.element.id, mediaLocalResponse.data.readByteArray())
                    } else if (params is MediaType.Attachment) {
                        // Throws NullPointerException if attachmentLink is null. The exception
                        // leaves execute after the source is closed.
                        val localLink =
                            attachmentRepository.save(Pair(params.element.attachmentLink!!, mediaLocalResponse.data))
                        // This must run after save, because the link stored here is the value save
                        // returns.
                        elementLocalRepository.saveAttachmentLocalLink(params.element.id, localLink)
                    } else if (params is MediaType.OptionIcon) {
                        mediaHelper
                            .scaleTo(mediaLocalResponse.data, params.max)
                            ?.let { bitmap -> optionLocalRepository.saveOptionIcon(params.option.id, bitmap.toByteArray()) }
                    }
                } finally {
                    // The source is closed after whichever branch read it, also when the type
                    // matches no branch or a branch throws. Branches must not close it themselves.
                    mediaLocalResponse.data.close()
                }
            }
        }
    }
}
