/*
 * Downloads one UserHeader for the given UserHeaderParams, wrapped in an ApiResponse rather than
 * returned bare.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface UserHeaderOnlineRepository : Get<UserHeaderParams, ApiResponse<UserHeader>>
