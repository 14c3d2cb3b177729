/*
 * Fetches option lists from the server for OptionListParams, as a list inside an ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface OptionListOnlineRepository : Get<OptionListParams, ApiResponse<List<OptionList>>>
