/*
 * Declares composition locals that pass the authentication view model and the JWT token down the
 * Compose tree.
 */
package com.example.oriondating.components.authentication.compostionLocals

import androidx.compose.runtime.compositionLocalOf
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.messaging.services.JwtToken

/**
 * Reading any of these locals without a provided value runs the default factory, which throws
 * IllegalStateException via error().
 */
val LocalAuthenticationViewModel = compositionLocalOf<AuthViewModel> { error("AuthViewModel not provided") }

val LocalJwtToken = compositionLocalOf<JwtToken> {error("Jwt token not Provided")}

val LocalAuthViewModel = compositionLocalOf<AuthViewModel>{error("AuthViewModel not provided")}
