package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

// JSON of GET v70/profiles/self/users/{user_id}/user_header, defined nowhere in the code. Project
// convention (the stand-in server follows it): every key is the snake_case form of the Kotlin
// property name; record_assignments keeps the UPPER_CASE keys of RecordAssignment/AssignedRecord.
// Every list may be missing (null).

/** What the server assigns to a user: pages, groups, option lists, users and records, with versions. */
data class UserHeader(
    @Expose @SerializedName("user_id") val userId: Long,
    @Expose @SerializedName("user_version") val userVersion: Int,
    @Expose @SerializedName("profile") val profile: Profile,
    @Expose @SerializedName("option_lists") val optionLists: List<OptionList>?,
    @Expose @SerializedName("user_page_details") val userPageDetails: List<UserPageDetail>?,
    @Expose @SerializedName("user_group_details") val userGroupDetails: List<UserGroupDetail>?,
    @Expose @SerializedName("page_group_details") val pageGroupDetails: List<PageGroupDetail>?,
    @Expose @SerializedName("page_assignments") val pageAssignments: List<PageAssignment>?,
    @Expose @SerializedName("page_assignments_via_groups") val pageAssignmentsViaGroups: List<PageAssignment>?,
    @Expose @SerializedName("lookup_pages") val lookupPages: List<LookupPage>?,
    @Expose @SerializedName("sub_pages") val subPages: List<SubPage>?,
    @Expose @SerializedName("users_assigned_to_pages") val usersAssignedToPages: List<UserPageAssignment>?,
    @Expose @SerializedName("record_assignments") val recordAssignments: List<RecordAssignment>?
)

/** The company profile and the version of its company info. */
data class Profile(
    @Expose @SerializedName("id") val id: Long,
    @Expose @SerializedName("version") val version: Int
)

/** An option list assigned through the user's pages (not the downloaded optionlist.OptionList). */
data class OptionList(
    @Expose @SerializedName("id") val id: Long,
    @Expose @SerializedName("version") val version: Int
)

data class PageAssignment(
    @Expose @SerializedName("page_id") val pageId: Long,
    @Expose @SerializedName("version") val version: Int
)

data class LookupPage(
    @Expose @SerializedName("page_id") val pageId: Long,
    @Expose @SerializedName("version") val version: Int
)

data class SubPage(
    @Expose @SerializedName("page_id") val pageId: Long,
    @Expose @SerializedName("version") val version: Int
)

/** A row of ZCUserPage: the user's rights on a page (flags 0/1). */
data class UserPageDetail(
    @Expose @SerializedName("id") val id: Long,
    @Expose @SerializedName("user_id") val userId: Long,
    @Expose @SerializedName("page_id") val pageId: Long,
    @Expose @SerializedName("is_collect") val isCollect: Int,
    @Expose @SerializedName("is_view") val isView: Int,
    @Expose @SerializedName("is_create_ticket") val isCreateTicket: Int,
    @Expose @SerializedName("is_service_ticket") val isServiceTicket: Int
)

/** A row of ZCUserGroup: a user's membership of a group. */
data class UserGroupDetail(
    @Expose @SerializedName("id") val id: Long,
    @Expose @SerializedName("group_id") val groupId: Long,
    @Expose @SerializedName("user_id") val userId: Long,
    @Expose @SerializedName("group_name") val groupName: String
)

/** A row of ZCPageGroup: a page's membership of a group. */
data class PageGroupDetail(
    @Expose @SerializedName("id") val id: Long,
    @Expose @SerializedName("group_id") val groupId: Long,
    @Expose @SerializedName("page_id") val pageId: Long
)

/** A user (isGroup 0) or group (isGroup 1) assigned to one of the user's pages. */
data class UserPageAssignment(
    @Expose @SerializedName("user_id") val userId: Long,
    @Expose @SerializedName("is_group") val isGroup: Int
)
