/*
 * Turns a JSON array of dependency entries into ZCElementDependency records. Each entry's element
 * path is cut down to its part after the last pipe and split into a page name and an element name.
 * Every option count whose page name matches then yields one dependency, with the element id
 * looked up in that count's page.
 */
package com.dalledor.apps.iform.core.server

import com.google.gson.JsonArray
import com.dalledor.apps.iform.core.data.ZCElementDependency
import com.dalledor.apps.iform.core.repositories.ElementRepository

class OptionListDependencyParser(private val elementRepo: ElementRepository) {
    suspend fun parse(
        jsonArray: JsonArray,
        optionCounts: Set<OptionCountData>
    ): List<ZCElementDependency> {
        val elementDependencies = mutableListOf<ZCElementDependency>()
        jsonArray.forEach { jsonElement ->
            val jsonObject = jsonElement.asJsonObject
            val elementPath: String = jsonObject["element_path"].asString
            var truncatedElementPath: String
            //fixes elementPath values with pipes
            var lastIndexOfPipe = elementPath.lastIndexOf("|")
            // For "a|b|Page.Field", lastIndexOf points at the second pipe, so only "Page.Field" is
            // kept; a path with no pipe is used whole.
            truncatedElementPath = if (lastIndexOfPipe > -1) {
                elementPath.substring(lastIndexOfPipe + 1)
            } else {
                elementPath
            }

            // formAndElement[1] is read only when some option count matches the page, so a path
            // with no dot fails only in that case. A page matched by several counts adds one
            // dependency per count.
            val formAndElement = truncatedElementPath.split(".")
            val pageName = formAndElement[0]
            optionCounts.forEach {
                if (it.pageName == pageName) {
                    val elementId =
                        elementRepo.getElementIdFromElementName(formAndElement[1], it.pageId)
                    val elementDependency = ZCElementDependency(elementId, it.notifyElementId)
                    elementDependencies.add(elementDependency)
                }
            }
        }
        return elementDependencies
    }
}
