/*
 * Server reply to register or login; the token and user may be absent.
 */
package com.ak.contacts.model

data class AuthResponse(
    val status: String,
    val message: String,
    val token: String? = null,
    val user: User? = null
)
