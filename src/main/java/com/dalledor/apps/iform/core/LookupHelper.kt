package com.dalledor.apps.iform.core

import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCFormulaException
import com.dalledor.apps.iform.core.datasource.LookupQuery

import timber.log.Timber

/**
 * Builds the lookup of a smart-table element. Its dynamic attribute "smart_tbl_search_filter" holds
 * "column=formula&column=formula": each formula is evaluated with the form's ZCFormula, which is why
 * this runs on the main thread, and only the lookup records whose column equals the result are
 * kept. As for third-party elements, a formula error or a result that is no text or number keeps
 * the raw text, so "site_code=A1" filters on the literal A1. A column that is not on the lookup
 * page matches nothing.
 */
class LookupHelper(private val zcFormula: ZCFormula) {

    private fun evaluate(formula: String): String {
        return try {
            val result = when (val value = zcFormula.eval(formula)) {
                is String -> value
                is Number -> value.toString()
                else -> null
            }
            if (result.isNullOrEmpty()) formula else result
        } catch (exception: ZCFormulaException) {
            Timber.e(exception)
            formula
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun buildLookupQuery(
        elementId: Long,
        elementIdToName: MutableMap<Long, String>,
        displayNames: MutableList<String>,
        pageId: Long,
        dynamicAttributes: Map<String, String>?
    ): LookupQuery {
        val filter = dynamicAttributes?.get("smart_tbl_search_filter")?.split("&").orEmpty()
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .map { (column, formula) ->
                val columnId = elementIdToName.entries.firstOrNull { it.value == column.trim() }?.key ?: -1L
                columnId to evaluate(formula.trim())
            }
        return LookupQuery("temp_lookup_$elementId", pageId, filter)
    }
}
