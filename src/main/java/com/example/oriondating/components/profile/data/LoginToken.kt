/*
 * Wraps one token string in a class that kotlinx.serialization can encode and decode.
 */
package com.example.oriondating.components.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginToken(val token: String)
