/*
 * Groups a username and password into one value for access-token code.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

data class AccessTokenParams(
    val username : String,
    val password : String
)
