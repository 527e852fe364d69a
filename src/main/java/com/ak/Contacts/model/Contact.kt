/*
 * One contact entry as stored in a backup; email is optional.
 */
package com.ak.contacts.model

data class Contact(
    val name: String,
    val phoneNumber: String,
    val email: String? = null
)
