/*
 * Passes a stored text value through for upload unchanged, and returns it immediately without
 * suspending.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields;

import kotlin.coroutines.Continuation;

public final class TextUploadField extends UploadField {

    private final String valueTxt;

    public TextUploadField(long fieldId, String valueTxt) {
        super(fieldId);
        this.valueTxt = valueTxt;
    }

    @Override
    public Object getValue(Continuation<? super String> continuation) {
        // A null value is sent as an empty string, never as null.
        return valueTxt == null ? "" : valueTxt;
    }
}
