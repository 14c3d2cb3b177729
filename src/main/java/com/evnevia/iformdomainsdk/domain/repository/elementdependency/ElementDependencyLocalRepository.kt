/*
 * Saves lists of element dependencies and can clear all stored dependencies of one page by its id.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.evnevia.iformdomainsdk.domain.repository.Save

interface ElementDependencyLocalRepository : Save<List<ElementDependency>, Unit> {
    suspend fun deleteExistingDependenciesForPage(pageId: Long)
}
