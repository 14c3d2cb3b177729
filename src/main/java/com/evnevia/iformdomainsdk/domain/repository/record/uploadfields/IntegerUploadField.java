/*
 * Turns an optional stored Double into the integer text sent for upload, and returns it at once
 * without suspending.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields;

import kotlin.coroutines.Continuation;

public final class IntegerUploadField extends UploadField {

    private final Double valueNum;

    public IntegerUploadField(long fieldId, Double valueNum) {
        super(fieldId);
        this.valueNum = valueNum;
    }

    @Override
    public Object getValue(Continuation<? super String> continuation) {
        if (valueNum != null) {
            // intValue truncates toward zero, so 3.9 becomes "3" and -2.7 becomes "-2". A null
            // value falls to the empty string below.
            return String.valueOf(valueNum.intValue());
        } else {
            return "";
        }
    }
}
