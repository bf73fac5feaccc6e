/*
 * Exception subclass that passes its message and optional cause straight to Exception's
 * constructor.
 */
package com.example.oriondating.components.profile.repositories

class NotFoundException(message: String, cause: Throwable? = null) : Exception(message, cause)
