/*
 * Saves one downloaded JSON record locally. It inserts the record row, then starts one coroutine
 * per field in the caller's scope. Each coroutine converts its field's value and stores it as a
 * datafield, or logs an error if conversion fails. After every job finishes, it returns the
 * child-record link (if any) and, only when some field failed, the new record id.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.domain.ErrorLogger
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.element.ElementType
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class ProcessRecordUseCase(
    private val recordLocalRepository: RecordLocalRepository,
    private val elementLocalRepository: ElementLocalRepository,
    private val datafieldLocalRepository: DatafieldLocalRepository,
    private val mediaLocalRepository: MediaLocalRepository,
    private val downloadFieldFactory: DownloadField.Factory,
    private val errorLogger: ErrorLogger
) : UseCase<ProcessRecordParams, Pair<ProcessedChildRecord?, Long?>> {

    override suspend fun execute(params: ProcessRecordParams): Pair<ProcessedChildRecord?, Long?> {
        var failureExists = false
        val record = Record.toRecord(params.jsonRecord, params.pageId)
        // The record row has to exist first, because every datafield inserted below points at
        // newRecordId.
        val newRecordId = recordLocalRepository.insertNewRecord(record)

        val jobs = params.jsonRecord.entrySet().map { (fieldName, jsonElement) ->
            params.scope.launch {
                // Keys listed in Record.RECORD_KEYS never become datafields.
                if (Record.RECORD_KEYS.contains(fieldName)) {
                    return@launch
                }

                val idDataTypePair = elementLocalRepository.getIdDataTypeFromNamePageId(fieldName, params.pageId)
                // A field name with no matching element on this page is skipped without any error.
                idDataTypePair ?: return@launch

                val downloadField = downloadFieldFactory.createDownloadField(idDataTypePair.first, idDataTypePair.second)

                // Skip empty string values unless the data type is 6
                if (idDataTypePair.second != ElementType.TOGGLE && (jsonElement is JsonPrimitive && jsonElement.asJsonPrimitive.isString && jsonElement.asString.isEmpty())) {
                    return@launch
                }

                when (val response = downloadField.getValue(jsonElement)) {
                    is LocalResponse.Success -> {
                        datafieldLocalRepository.insertNewDataField(
                            Datafield(
                                params.pageId,
                                idDataTypePair.first,
                                newRecordId,
                                response.data
                            ), mediaLocalRepository
                        )
                    }

                    is LocalResponse.Failure -> {
                        // A single failing field is enough to make execute return newRecordId as
                        // the second value. The page id is set on the response before it is
                        // logged.
                        failureExists = true
                        response.pageId = params.pageId
                        errorLogger.logError(response)
                    }
                }
            }
        }

        // Waits for every field job, so failureExists is final before the result is built.
        jobs.joinAll()

        // Both values must be positive. For example, parent_page_id 0 gives a null childRecord.
        val isChildRecord =
            (params.jsonRecord.get("parent_page_id").asLong > 0) && (record.parentServerId > 0)

        val childRecord: ProcessedChildRecord? = if (isChildRecord) {
            ProcessedChildRecord(
                newRecordId,
                record.parentServerId,
                params.jsonRecord.get("parent_page_id").asLong
            )
        } else null

        // A null second value means every field that was processed succeeded. For example, three
        // fields with one Failure give (childRecord, newRecordId).
        return if (!failureExists) {
            Pair(childRecord, null)
        } else {
            Pair(childRecord, newRecordId)
        }
    }
}
