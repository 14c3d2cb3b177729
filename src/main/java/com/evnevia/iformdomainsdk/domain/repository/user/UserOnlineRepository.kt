/*
 * Fetches users from the server for the given UserParams, as an ApiResponse of User lists.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get

interface UserOnlineRepository : Get<UserParams, ApiResponse<List<User>>>
