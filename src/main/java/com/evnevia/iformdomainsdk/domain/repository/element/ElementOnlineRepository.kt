/*
 * Fetches one slice of a page's elements, sized by the limit and offset of ElementParams, as a
 * list inside an ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface ElementOnlineRepository : Get<ElementParams, ApiResponse<List<Element>>>
