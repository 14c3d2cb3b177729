/*
 * Supplies the number format for a Double upload field, fixed to US symbols so the decimal
 * separator is always a dot.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class NumberUploadField extends FormattedNumberUploadField {

    public NumberUploadField(long fieldId, Double valueNum) {
        super(fieldId, valueNum);
    }

    @Override
    public DecimalFormat getFormatter() {
        // Keeps at least one integer digit and up to 13 decimals with no grouping, so 2.50 gives
        // "2.5" and 3.0 gives "3". A new formatter is built on each call.
        return new DecimalFormat("0.#############", new DecimalFormatSymbols(Locale.US));
    }
}
