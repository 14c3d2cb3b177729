package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.Save

/** Reads the attributes of a page; saves (page id, attributes as JSON) rows. */
interface PageDynamicAttributeRepository : Get<Long, List<DynamicAttribute>>, Save<List<Pair<Long, String>>, Unit>
