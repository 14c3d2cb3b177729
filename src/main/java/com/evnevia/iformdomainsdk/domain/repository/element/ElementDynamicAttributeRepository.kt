package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.repository.Save

/** Saves (page id, element id, attributes as JSON) rows. */
interface ElementDynamicAttributeRepository : Save<List<Triple<Long, Long, String>>, Unit>
