/*
 * Exception carrying a login failure message together with a numeric code.
 */
package com.dalledor.apps.iform.core.server

class UserLoginException(override val message: String, val code: Int) : Exception() {
}
