package com.evnevia.iformdomainsdk.domain.repository.companyinfo

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute

// JSON of GET v70/profiles/self/company_info, defined nowhere in the code. Project convention (the
// stand-in server follows it): every key is the snake_case form of the Kotlin property name. The
// values the app does not read are named after the ZCCompanyInfo columns they correspond to.
/** The company's settings and branding; colours are "#rrggbb" strings, flags 0/1. */
data class CompanyInfo(
    @Expose @SerializedName("profile_id") val profileId: Long,
    @Expose @SerializedName("name") val name: String,
    @Expose @SerializedName("version") val version: Int,
    @Expose @SerializedName("title") val title: String,
    @Expose @SerializedName("home_message_url") val homeMessageUrl: String,
    @Expose @SerializedName("home_message_file_path") val homeMessageFilePath: String?,
    @Expose @SerializedName("faqurl") val faqurl: String?,
    @Expose @SerializedName("faq_file_path") val faqFilePath: String?,
    @Expose @SerializedName("background_link") val backgroundLink: String?,
    @Expose @SerializedName("background_landscape_link") val backgroundLandscapeLink: String,
    @Expose @SerializedName("app_idle_timeout") val appIdleTimeout: Int,
    @Expose @SerializedName("app_background2_link") val appBackground2Link: String,
    @Expose @SerializedName("done_button_link") val doneButtonLink: String,
    @Expose @SerializedName("sync_button_link") val syncButtonLink: String,
    @Expose @SerializedName("base_color") val baseColor: String,
    @Expose @SerializedName("top_text_color") val topTextColor: String,
    @Expose @SerializedName("text_color") val textColor: String,
    @Expose @SerializedName("text_hl_color") val textHlColor: String,
    @Expose @SerializedName("server_id") val serverId: String,
    @Expose @SerializedName("rsa_pub_key") val rsaPubKey: String?,
    @Expose @SerializedName("dropbox_access_token") val dropboxAccessToken: String?,
    @Expose @SerializedName("dropbox_token_secret") val dropboxTokenSecret: String?,
    @Expose @SerializedName("dropbox_user_id") val dropboxUserId: Long,
    @Expose @SerializedName("old_server_id_list") val oldServerIdList: String,
    @Expose @SerializedName("login_fail_count") val loginFailCount: Int,
    @Expose @SerializedName("created_date") val createdDate: Long,
    @Expose @SerializedName("records_download_size") val recordsDownloadSize: Int,
    @Expose @SerializedName("max_login_attempts") val maxLoginAttempts: Int,
    @Expose @SerializedName("button_text_color") val buttonTextColor: String,
    @Expose @SerializedName("show_submit_button") val showSubmitButton: Int,
    @Expose @SerializedName("enable_button_text_color") val enableButtonTextColor: Int,
    @Expose @SerializedName("home_message") val homeMessage: String,
    @Expose @SerializedName("heartbeat_interval") val heartbeatInterval: Int,
    @Expose @SerializedName("modified_date") val modifiedDate: Long,
    @Expose @SerializedName("sync_threshold") val syncThreshold: Int,
    @Expose @SerializedName("dynamic_attributes") val dynamicAttributes: List<DynamicAttribute>
) {
    /** The dynamic attributes as stored in ZCCompanyAttribute.ATTRIBUTES, like Element's. */
    val attributesAsJsonString: String
        get() = Gson().toJson(dynamicAttributes)
}
