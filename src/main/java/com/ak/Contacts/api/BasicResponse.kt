package com.ak.contacts.api

// 基本响应
data class BasicResponse(
    val status: String,
    val message: String
)
