package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCPage

/**
 * Passes every call straight to the PageDao, so results and not-found defaults come from the dao.
 */
class SqlPageRepository(private val dao: PageDao) : PageRepository {

    /**
     * gets a Page object given the id
     * @param id the id of the page to retrieve
     */
    override suspend fun getPage(id: Long): ZCPage {
        return dao.getPage(id)
    }

    /**
     * gets a Page object given the name
     * @param name the name of the page to retrieve
     */
    override suspend fun getPageFromName(name: String): ZCPage {
        return dao.getPageFromName(name)
    }

    /**
     * cleans up the Page object when an api call fails
     * @param id the id of the page to cleanup
     */
    override suspend fun updateForFailedApiResponse(id: Long) {
        dao.updateForFailedApiResponse(id)
    }

}
