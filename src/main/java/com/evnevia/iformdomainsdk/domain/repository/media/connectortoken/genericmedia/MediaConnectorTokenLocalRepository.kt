/*
 * Reads and stores a media connector token locally. get looks it up by MediaConnectorParams and
 * save hands back a MediaToken. Both wrap the result in a LocalResponse, so a failure returns as a
 * value.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Save

interface MediaConnectorTokenLocalRepository : Get<MediaConnectorParams, LocalResponse<MediaToken>>,
    Save<MediaToken, LocalResponse<MediaToken>>
