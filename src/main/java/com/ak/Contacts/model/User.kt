package com.ak.contacts.model

data class User(
    val userId: String,
    val username: String,
    val email: String? = null,
    val phoneNumber: String? = null
)
