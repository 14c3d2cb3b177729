/*
 * Reads the option list id from the arguments of an iformbuilder.option.count( call inside a
 * dynamic value string.
 */
package com.dalledor.apps.iform.core.server

class OptionCountOptionListIdHelper {
    fun getOptionListIdFromCountFunction(dynamicValue: String): Long {
        var optionListIdStartIdx = dynamicValue.indexOf("iformbuilder.option.count(") +
            "iformbuilder.option.count(".length
        var optionListIdEndIdx = dynamicValue.indexOf(")", optionListIdStartIdx)
        var optionListIdAndFilter = dynamicValue.substring(optionListIdStartIdx, optionListIdEndIdx)
        var regex = Regex(",")
        var splitSubstrings = regex.split(optionListIdAndFilter)
        // For example, "iformbuilder.option.count(42,x)" gives "42,x", which splits into
        // ["42","x"] and returns 42. "iformbuilder.option.count(42)" gives a single part and
        // returns -1.
        return if (splitSubstrings.size == 2) {
            // The first part is the option list id
            splitSubstrings[0].toLong()
        } else {
            // Not an id and filter pair
            -1L
        }
    }
}
