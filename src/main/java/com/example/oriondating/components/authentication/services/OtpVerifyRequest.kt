package com.example.oriondating.components.authentication.services

data class OtpVerifyRequest(val email: String, val otp: String)
