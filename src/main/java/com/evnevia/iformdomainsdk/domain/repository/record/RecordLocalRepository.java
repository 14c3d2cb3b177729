/*
 * Declares the local record store used around upload. Records are inserted, found by page id and
 * server id, listed when ready for upload, given an upload status and linked to their parents
 * through local and server ids. Deleting by Long id comes from the Delete parent interface.
 */
package com.evnevia.iformdomainsdk.domain.repository.record;

import android.content.ContentValues;

import com.evnevia.iformdomainsdk.domain.repository.Delete;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RecordLocalRepository extends Delete<Long, Unit> {
    Object getRecordIdFromPageIdServerId(long pageId, long serverId, Continuation<? super Long> $completion);
    Object dataRecordHasReadyChildRecords(long recordId, Continuation<? super Boolean> $completion);
    Object insertNewRecord(Record newRecord, Continuation<? super Long> $completion);
    /**
     * Takes Android ContentValues, a map from column names to values, so the caller chooses which
     * fields change.
     */
    Object updateRecord(long recordId, ContentValues contentValues, Continuation<? super Unit> $completion);
    Object getRecordsReadyForUpload(Continuation<? super List<UploadRecord>> $completion);
    Object setUploadStatus(long recordId, int status, Continuation<? super Unit> $completion);
    /**
     * Takes a local parent id and a server parent id, whereas the next method targets one child
     * record and also takes the parent's page id.
     */
    Object updateChildrenServerParentId(long childParentId, long serverParentId, Continuation<? super Unit> $completion);
    Object updateParentIdForChildRecord(long childRecordId, long parentServerId, long parentPageId, Continuation<? super Unit> $completion);
    Object getAllChildRecordIds(long parentRecordId, Continuation<? super List<Long>> $completion);
    Object shouldUpdateAssignedRecord(long assignedRecordId, long assignedToPageId, Continuation<? super Boolean> $completion);
}
