/*
 * Seeds a lookup page of site records and runs AutoFilterViewModel.autoFilter over three
 * smart-table elements, each with its own search filter. The filters are evaluated through
 * LookupHelper and the records are read through RepositoriesObject. The result arrives
 * asynchronously in autoFilterData as pairs of element id and JSON. A table is filled only when
 * its filter matches exactly one lookup record.
 */
package com.dalledor.apps.iform.core.lookup

import com.dalledor.apps.iform.core.LookupHelper
import com.dalledor.apps.iform.core.Screens
import com.dalledor.apps.iform.core.Seed
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoFilterTest {

    /**
     * Each element searches the "sites" page, asks for the site_name and address columns as a JSON
     * array string, and carries its filter as the "smart_tbl_search_filter" dynamic attribute.
     */
    private fun smartTable(id: Long, filter: String) = ZCElement(id).apply {
        smartTblSearch = "sites"
        smartTblSearchCol = "[\"site_name\", \"address\"]"
        dynamicAttributesMap = mapOf("smart_tbl_search_filter" to filter)
    }

    @Test
    fun onlyASingleMatchingLookupRecordFillsTheColumns() {
        Seed.page(300, "sites")
        // The elements get ids 3001, 3002 and 3003 for site_code, site_name and address.
        listOf("site_code", "site_name", "address").forEachIndexed { i, name -> Seed.element(3001L + i, 300, name) }
        // Only code and name are stored for each record, so address has no field; two records
        // share the code B2.
        listOf(Triple(501L, "A1", "North pier"), Triple(502L, "B2", "South gate"), Triple(503L, "B2", "Dry dock"))
            .forEach { (serverId, code, name) ->
                val record = Seed.record(300, serverId)
                Seed.field(record, 300, 3001, code)
                Seed.field(record, 300, 3002, name)
            }
        val viewModel = AutoFilterViewModel()

        // Filter 1 builds 'A'+'1' and matches record 501 alone, filter 2 matches nothing, and
        // filter 3 matches both 502 and 503.
        viewModel.autoFilter(
            listOf(smartTable(1, "site_code='A'+'1'"), smartTable(2, "site_code=Z9"), smartTable(3, "site_code=B2")),
            LookupHelper(ZCFormula.getInstance()), RepositoriesObject
        )

        // autoFilter finishes off the calling thread, so the test polls until the LiveData is set.
        Screens.waitUntil { viewModel.autoFilterData.value != null }
        // Only element 1 gets data: the server record id, the found site_name, and address as null
        // because its field is missing. Finding no match or two matches both give {}.
        assertEquals(
            listOf(1L to """{"server_record_id":501,"site_name":"North pier","address":null}""", 2L to "{}", 3L to "{}"),
            viewModel.autoFilterData.value!!.map { it.first to it.second.toString() }
        )
    }
}
