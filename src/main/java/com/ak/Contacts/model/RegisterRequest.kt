package com.ak.contacts.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val email: String,
    val phoneNumber: String? = null
)
