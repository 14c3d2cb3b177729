/*
 * Looks up a single record from a lookup page and returns selected column values as a JSON object.
 * A JSON array of column names selects the page's elements, and a lookup query built from all the
 * page's elements fills a temp table from which one record id is read. The result holds that
 * record's "server_record_id" plus one display value per selected element. Any failed step returns
 * whatever JSON has been built so far, which is empty when the page, filtered record or record is
 * not found.
 */
package com.dalledor.apps.iform.core.lookup

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.dalledor.apps.iform.core.LookupHelper
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.datasource.LookupQuery
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoFilter(
    val element: ZCElement,
    val lookupHelper: LookupHelper,
    private val repositoryHolder: RepositoriesHolder,
) {

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun filter(): JsonObject {
        val resultJson = JsonObject()

        // The search column setting is parsed as a JSON array of element names; each entry is read
        // with asString, so entries are expected to be strings.
        val jsonArray = Gson().fromJson(element.smartTblSearchCol, JsonArray::class.java)

        val pageName = element.smartTblSearch
        val page = repositoryHolder.pageRepository.getPageFromName(pageName)
        // A primary key of -1 or lower is treated as "no page", giving an empty result.
        if (page.primaryKey <= -1)
            return resultJson

        val elements = repositoryHolder.elementRepository.getElementsForPage(page.primaryKey)

        val allElementsIdDcnMap = mutableMapOf<Long, String>()
        val matchingElements = mutableListOf<ZCElement>()
        val displayDcnStrings = mutableListOf<String>()
        elements.forEach {
            allElementsIdDcnMap[it.primaryKey] = it.name

            // Every array entry is compared with the element's name, so a name listed twice adds
            // that element twice.
            jsonArray.forEach { json ->
                if (json.asString == it.name) {
                    matchingElements.add(it)
                    displayDcnStrings.add(it.name)
                    // This label refers to the inner forEach, so it only ends the current entry's
                    // lambda.
                    return@forEach
                }


            }
        }

        // The lookup query is built on the main thread.
        var lookupQuery: LookupQuery? = null
        withContext(Dispatchers.Main) {
            lookupQuery = lookupHelper.buildLookupQuery(
                element.primaryKey,
                allElementsIdDcnMap,
                displayDcnStrings,
                page.primaryKey,
                element.dynamicAttributesMap
            )
        }

        // Dropping first lets createTempTable run even when a table with this name is left from an
        // earlier call.
        repositoryHolder.lookupDataRepository.dropTempTable(lookupQuery!!.tempTableName)
        repositoryHolder.lookupDataRepository.createTempTable(lookupQuery!!.buildTempLookupTableStatement())
        val recordId =
            repositoryHolder.lookupDataRepository.getSingleFilteredRecordId(lookupQuery!!.tempTableName)

        if (recordId <= -1)
            return resultJson

        val record = repositoryHolder.recordRepository.getRecord(recordId) ?: return resultJson

        val serverRecordId = record.serverId
        resultJson.addProperty("server_record_id", serverRecordId)

        val dafaFields = repositoryHolder.dataFieldRepository.getDataFieldsForRecord(recordId)
        matchingElements.forEach {
            val dafaField = dafaFields.firstOrNull { df -> df.elementId == it.primaryKey }

            if (dafaField != null) {
                resultJson.addProperty(
                    it.name, it.getDisplayData(
                        dafaField.value,
                        it.shouldHideTyping(),
                        it.getDynamicAttributesMap()
                    )
                )
            } else {
                // JsonNull keeps the key present when the record has no data field for that
                // element.
                resultJson.add(it.name, JsonNull.INSTANCE)
            }
        }

        return resultJson
    }
}
