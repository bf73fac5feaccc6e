package com.example.oriondating.components.authentication.data

data class LoginRequest(val email: String, val password: String)
