package com.dalledor.apps.iform.core.zebraprinting

import com.zebra.sdk.printer.FieldDescriptionData
import com.dalledor.apps.iform.core.data.ZCElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZebraDataMapper(
    private val elementsOnPage: List<ZCElement>,
    private val data: Map<Long, Any>,
    private val zebraMapping: Array<FieldDescriptionData>?
) {

    // Maps each template field number to the value of the page element with the same name
    suspend fun map() = withContext(Dispatchers.Default) {
        // Keyed by field number; a later template field with the same number overwrites the
        // earlier one.
        val result = mutableMapOf<Int, String>()
        // A null mapping yields an empty map.
        zebraMapping?.forEach { template ->
            elementsOnPage.find { it.name == template.fieldName }?.let {
                // Fields with no element of the same name are skipped. A missing data entry is
                // stored as an empty text.
                result.put(template.fieldNumber, data[it.primaryKey]?.toString() ?: "")
            }
        }
        result
    }
}
