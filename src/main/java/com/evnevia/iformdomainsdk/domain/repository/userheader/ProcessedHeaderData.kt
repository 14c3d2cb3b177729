/*
 * Gathers the results derived from a user header into one immutable value, covering user, profile,
 * page, option-list, record and user-download data, plus counts.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.evnevia.iformdomainsdk.domain.repository.user.User

data class ProcessedHeaderData(val userId: Long,
                               val userVersion: Int,
                               val profile: Profile,
                               val pageLists: PageLists,
                               val shouldDownloadCompanyInfo: Boolean,
                               val optionListsToDownload: List<Long>,
                               val recordDownloadList: List<LongArray>,
                               val assignedRecordsApi: List<RecordAssignment>,
                               val usersToDownload: List<Long>,
                               val userGroupUsers: List<User>,
                               val counts: Counts)
