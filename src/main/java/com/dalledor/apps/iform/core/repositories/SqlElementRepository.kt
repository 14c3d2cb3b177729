/*
 * Serves element lookups by delegating to the injected ElementDao. It covers a name-to-id lookup
 * within a page and a page's elements, which the DAO supplies in sort order.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElement

class SqlElementRepository(private val elementDao: ElementDao): ElementRepository
{
    override suspend fun getElementIdFromElementName(elementName: String, pageId: Long): Long
    {
        return elementDao.getElementIdFromName(elementName, pageId)
    }

    override suspend fun getElementsForPage(pageId: Long): List<ZCElement>
    {
        return elementDao.getElementsForPageBySortOrder(pageId)
    }
}
