/*
 * Declares local storage for the company info, saving a CompanyInfo and reading it back with a
 * Unit argument, so a read takes no lookup key.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo;

import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import kotlin.Unit;

public interface CompanyInfoLocalRepository extends Save<CompanyInfo, LocalResponse<? extends CompanyInfo>>,
        Get<Unit, LocalResponse<? extends CompanyInfo>> {
}
