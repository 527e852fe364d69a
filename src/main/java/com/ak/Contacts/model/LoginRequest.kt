package com.ak.contacts.model

data class LoginRequest(
    val username: String,
    val password: String
)
