package com.example.oriondating.libs

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the session token and the remember-me flag in the app's private preferences. init must run
 * first (MainApplication does it before any activity starts).
 */
object SecureTokenStorage {
    private const val TOKEN = "jwt_token"
    private const val REMEMBER = "remember_me"
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("secure_token_storage", Context.MODE_PRIVATE)
    }

    fun storeToken(token: String) = preferences.edit().putString(TOKEN, token).apply()

    fun storeRememberState(remember: Boolean) = preferences.edit().putBoolean(REMEMBER, remember).apply()

    fun clearToken() = preferences.edit().remove(TOKEN).apply()

    fun getToken(): String? = preferences.getString(TOKEN, null)

    @get:JvmName("token")
    val token: String? get() = getToken()
}
