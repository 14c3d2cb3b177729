/*
 * Fetches the server's LookupHeader for LookupHeaderParams; the local helper repository builds
 * those params from a page id.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface LookupHeaderOnlineRepository : Get<LookupHeaderParams, ApiResponse<LookupHeader>>
