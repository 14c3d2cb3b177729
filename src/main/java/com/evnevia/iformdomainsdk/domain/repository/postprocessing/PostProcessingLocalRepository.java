/*
 * Declares suspending local storage for post-processing records: it adds or removes one record and
 * answers with a Boolean whether a given record id has one.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PostProcessingLocalRepository {
    Object insertPostProcessingRecord(PostProcessingRecord record, Continuation<? super Unit> $completion);
    Object removePostProcessingRecord(PostProcessingRecord record, Continuation<? super Unit> $completion);
    Object recordHasPostProcessingRecord(long recordId, Continuation<? super Boolean> $completion);
}
