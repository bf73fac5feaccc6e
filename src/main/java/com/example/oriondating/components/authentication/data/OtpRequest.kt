package com.example.oriondating.components.authentication.data

data class OtpRequest(val email: String)
