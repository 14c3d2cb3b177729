/*
 * Maps a field's numeric data type code to the handler that deals with that field's value when a
 * record is downloaded. Each call builds a new handler. Most handlers take no arguments, while the
 * option repository, media download use case, media helper and current user name go only to the
 * handlers that take them. Any code not matched falls back to the text handler.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.AssignToDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.DateDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.DateTimeDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.LookupDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.MediaDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.MultiSelectDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.NumberDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.SelectPicklistDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.SubformDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.TextDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.TimeDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.TimerDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.ToggleDownloadField
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.element.ElementType
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import okio.BufferedSource

class DownloadFieldFactory(
    private val optionLocalRepository: OptionLocalRepository,
    private val downloadMediaUseCase: UseCase<MediaType, LocalResponse<BufferedSource>>,
    private val mediaHelper: MediaHelper,
    private val currentUser: String
) : DownloadField.Factory {

    // Picks the download handler by the field's numeric type code.
    override fun createDownloadField(fieldId: Long, fieldDataTypeId: Int): DownloadField {
        return when (fieldDataTypeId) {
            // Number, range and counter values share one numeric handler that takes no per-field
            // arguments.
            ElementType.NUMBER, ElementType.RANGE, ElementType.COUNTER -> NumberDownloadField()
            // The date, time, timestamp and toggle handlers take no arguments, so their handling
            // does not depend on the field id.
            ElementType.DATE -> DateDownloadField()
            ElementType.TIME -> TimeDownloadField()
            ElementType.TIMESTAMP -> DateTimeDownloadField()
            ElementType.TOGGLE -> ToggleDownloadField()
            // Codes 7 and 8 share one handler. Like 9, it looks up options scoped to fieldId.
            ElementType.SELECT, ElementType.PICK_LIST -> {
                SelectPicklistDownloadField(
                    optionLocalRepository,
                    fieldId
                )
            }

            // Multi-select has its own handler, separate from single select, but it gets the same
            // option repository and field id.
            ElementType.MULTI_SELECT -> MultiSelectDownloadField(optionLocalRepository, fieldId)
            // The media handler gets fieldDataTypeId because four codes share this one handler.
            ElementType.IMAGE, ElementType.SIGNATURE, ElementType.SOUND, ElementType.DRAWING -> MediaDownloadField(
                downloadMediaUseCase,
                mediaHelper,
                fieldDataTypeId
            )

            // Page-type fields get the subform handler, with no arguments.
            ElementType.PAGE -> SubformDownloadField()
            // Timer is the only code outside the option-based types whose handler receives the
            // field id.
            ElementType.TIMER -> TimerDownloadField(fieldId)
            // Assign-to is the only code whose handler receives currentUser.
            ElementType.ASSIGN_TO -> AssignToDownloadField(currentUser)
            // Lookup has its own handler. Every code not listed above, including an unknown one,
            // falls through to else and is handled as text.
            ElementType.LOOKUP -> LookupDownloadField()
            else -> TextDownloadField()
        }
    }
}
