package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.Save

/** Saves the labels of one element: (page id, element id, labels). */
interface ElementLocalizationRepository : Save<Triple<Long, Long, List<Localization>>, Unit>
