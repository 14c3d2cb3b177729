/*
 * Formats a range-counter value with as many decimals as the step value found in referenceId, else
 * as an integer.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern

class RangeCounterUploadField(elementId: Long, valueNum: Double?, private val referenceId: String?) :
    FormattedNumberUploadField(elementId, valueNum) {

    override fun getFormatter(): DecimalFormat {
        // Matches e.g. _STEPVALUE=0.25; group 1 is the step number.
        val stepReg = "_STEPVALUE=([0-9]+(\\.[0-9]+)?)"
        if (referenceId != null && referenceId.isNotEmpty()) {
            val matchStep = Pattern.compile(stepReg).matcher(referenceId)
            if (matchStep.find()){
                try {
                    val step = matchStep.group(1)
                    val pos = step.indexOf(".")
                    // A whole step such as 5 falls through to the integer pattern.
                    if (pos >= 0) {
                        // one zero per decimal digit of the step value
                        val dec = StringBuilder()
                        // Step 0.25 yields "0.00", so 3.5 uploads as "3.50".
                        for (i in 0 until step.substring(pos + 1).length){
                            dec.append("0")
                        }
                        // Locale.US symbols keep the dot as decimal separator.
                        return DecimalFormat("0.$dec", DecimalFormatSymbols(Locale.US))
                    }
                } catch (ignored: NumberFormatException) {

                }
            }
        }
        // "#" rounds half-even, so 2.5 gives "2".
        return DecimalFormat("#", DecimalFormatSymbols(Locale.US))
    }
}
