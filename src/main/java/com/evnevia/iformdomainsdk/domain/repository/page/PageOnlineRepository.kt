/*
 * Fetches pages from the server for the given PageParams, as an ApiResponse of Page lists.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface PageOnlineRepository : Get<PageParams, ApiResponse<List<Page>>>
