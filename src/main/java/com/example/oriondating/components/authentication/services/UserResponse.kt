package com.example.oriondating.components.authentication.services

data class UserResponse(val _id: String, val email: String, val username: String)
