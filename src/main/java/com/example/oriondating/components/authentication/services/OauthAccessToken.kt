package com.example.oriondating.components.authentication.services

data class OauthAccessToken(val accessToken: String, val authProvider: String)
