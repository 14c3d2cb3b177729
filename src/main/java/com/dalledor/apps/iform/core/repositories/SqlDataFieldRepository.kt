/*
 * Passes data-field lookups for a record straight to the injected DataFieldDao, with no caching or
 * transformation.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataField

class SqlDataFieldRepository(private val dao: DataFieldDao) : DataFieldRepository {

    override suspend fun getDataFieldsForRecord(recordId: Long): List<ZCDataField> {
        // Return the result of the dao
        return dao.getDataFieldsForRecord(recordId)
    }
}
