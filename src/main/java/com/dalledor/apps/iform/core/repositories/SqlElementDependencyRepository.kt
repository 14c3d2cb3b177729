/*
 * Passes dependency creation straight to the injected ElementDependencyDao and returns its Boolean
 * result unchanged.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElementDependency

class SqlElementDependencyRepository(private val dao: ElementDependencyDao): ElementDependencyRepository
{
    override suspend fun createDependencies(dependencies: List<ZCElementDependency>): Boolean
    {
        return dao.insertDependencies(dependencies)
    }
}
