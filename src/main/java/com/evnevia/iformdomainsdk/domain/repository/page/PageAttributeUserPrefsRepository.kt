package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.repository.Delete

/** Forgets the user's saved value of one page attribute: (page id, attribute name). */
interface PageAttributeUserPrefsRepository : Delete<Pair<Long, String>, Unit>
