/*
 * Plain Exception subclass that holds a message and an optional cause, which defaults to null.
 */
package com.example.oriondating.components.profile.repositories

class BadRequestException(message: String, cause: Throwable? = null) : Exception(message, cause)
