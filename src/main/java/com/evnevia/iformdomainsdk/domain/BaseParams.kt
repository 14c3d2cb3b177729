package com.evnevia.iformdomainsdk.domain

/**
 * Parameters of every API call: the bearer token is set on them just before the call.
 */
open class BaseParams(open var token: String? = null)
