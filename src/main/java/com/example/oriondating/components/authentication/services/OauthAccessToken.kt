/*
 * Body shared by facebookLogin and googleLogin: the provider's token and a provider name.
 */
package com.example.oriondating.components.authentication.services

import kotlinx.serialization.Serializable

@Serializable
data class OauthAccessToken(val accessToken: String, val authProvider: String)
