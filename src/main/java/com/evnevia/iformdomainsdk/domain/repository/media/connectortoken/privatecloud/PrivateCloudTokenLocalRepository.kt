/*
 * Reads and stores a private cloud token locally. get looks it up by PrivateCloudParams and save
 * hands back a PrivateCloudToken. Both wrap the result in a LocalResponse, so a failure returns as
 * a value.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Save

interface PrivateCloudTokenLocalRepository : Get<PrivateCloudParams, LocalResponse<PrivateCloudToken>>,
    Save<PrivateCloudToken, LocalResponse<PrivateCloudToken>>
