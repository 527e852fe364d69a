package com.ak.contacts.util

import android.content.Context
import android.content.SharedPreferences
import com.ak.contacts.model.User
import com.google.gson.Gson

/**
 * 保存登录会话（令牌、用户信息和登录标志），应用重启后仍然有效
 */
object UserPreferences {
    private const val PREFS_NAME = "user_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user"
    private const val KEY_LOGGED_IN = "is_logged_in"

    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    val user: User?
        get() = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, User::class.java) }

    var isLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_LOGGED_IN, false)
        set(value) {
            prefs.edit().putBoolean(KEY_LOGGED_IN, value).apply()
        }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
