/*
 * Holds one user parsed by Gson from the JSON keys named in the annotations. It also carries
 * profileId and version, which are filled in locally.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * profileId and version have no annotations, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation skips them. They are vars so that SaveUsersUseCase can
 * overwrite them. isActive and isGroup are stored as Int flags, not Boolean.
 */
data class User(@SerializedName("id")
                @Expose
                val id: Long,

                @SerializedName("username")
                @Expose
                val username: String,

                @SerializedName("is_active")
                @Expose
                val isActive: Int,

                @SerializedName("heartbeat")
                @Expose
                val heartbeat: String,

                @SerializedName("is_group")
                @Expose
                val isGroup: Int,

                @SerializedName("first_name")
                @Expose
                val firstName: String,

                @SerializedName("last_name")
                @Expose
                val lastName: String,

                @SerializedName("email")
                @Expose
                val email: String,

                var profileId: Long,

                var version: Int = -1) {
}
