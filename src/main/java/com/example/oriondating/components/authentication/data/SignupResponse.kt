package com.example.oriondating.components.authentication.data

data class SignupResponse(val token: String)
