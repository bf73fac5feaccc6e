/*
 * Exception subclass with a message and an optional cause; it carries no other state.
 */
package com.example.oriondating.components.profile.repositories

class UnauthorizedException(message: String, cause: Throwable? = null) : Exception(message, cause)
