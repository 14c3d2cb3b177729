/*
 * Fetches one slice of an option list's options, chosen by the id, limit and offset in
 * OptionParams, as a list inside an ApiResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface OptionOnlineRepository : Get<OptionParams, ApiResponse<List<Option>>>
