/*
 * Passes every temp-table call straight to the injected TempTableDao, adding no caching, checks or
 * thread switching of its own.
 */
package com.dalledor.apps.iform.core.repositories.LookupDataRepository

class SqlTempTableRepository(private val dao: TempTableDao) : TempTableRepository {
    override suspend fun createTempTable(sql: String) = dao.createTempTable(sql)
    override suspend fun dropTempTable(tableName: String) = dao.dropTempTable(tableName)
    override suspend fun getSingleFilteredRecordId(sql: String) = dao.getSingleFilteredRecordId(sql)
}
