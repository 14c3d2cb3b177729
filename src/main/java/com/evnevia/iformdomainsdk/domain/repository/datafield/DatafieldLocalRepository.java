/*
 * Declares local storage for datafields, mostly keyed by record id, which splits a record's fields
 * into media entries and non-media UploadField values for upload.
 */
package com.evnevia.iformdomainsdk.domain.repository.datafield;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository;
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.UploadField;

import java.util.List;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface DatafieldLocalRepository {
    /**
     * Like every method in these interfaces that takes a Continuation, this is a Kotlin suspend
     * function: the Continuation receives the result, and the returned Object is either the value
     * or the suspension marker.
     */
    Object insertNewDataField(Datafield datafield, MediaLocalRepository imageRepository, Continuation<? super Long> $completion);
    Object getDatafieldIdsForMediaTypes(long recordId, Continuation<? super List<Triple<Long, Long, Integer>>> $completion);
    Object deleteDatafields(long recordId, Continuation<? super Unit> $completion);
    Object getNonMediaDatafieldsForRecordUpload(long recordId, Continuation<? super List<? extends UploadField>> $completion);
    Object getImageMetaData(long datafieldId, Continuation<? super JsonObject> $completion);
}
