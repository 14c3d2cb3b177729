/*
 * Fetches one limit-and-offset slice of a page's element dependencies from the server, as a list
 * inside an ApiResponse, for ElementDependencyParams.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface ElementDependencyOnlineRepository : Get<ElementDependencyParams, ApiResponse<List<ElementDependency>>>
