/*
 * Saves a downloaded batch of option lists locally, with nothing returned.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.evnevia.iformdomainsdk.domain.repository.Save

interface OptionListLocalRepository : Save<List<OptionList>, Unit>
