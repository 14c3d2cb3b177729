/*
 * Passes record lookups by ID straight through to the supplied RecordDao.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataRecord

class SqlRecordRepository(private val dao: RecordDao) : RecordRepository {
    override suspend fun getRecord(id: Long): ZCDataRecord {
        return dao.getRecord(id)
    }
}
