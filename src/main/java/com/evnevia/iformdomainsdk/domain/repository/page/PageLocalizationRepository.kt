/*
 * Saves one page id together with its list of localizations, returning Unit.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.Save

interface PageLocalizationRepository : Save<Pair<Long, List<Localization>>, Unit>
