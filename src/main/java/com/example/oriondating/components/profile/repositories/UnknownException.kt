/*
 * Exception subclass with a message and an optional cause; unlike NetworkException, it is not an
 * IOException.
 */
package com.example.oriondating.components.profile.repositories

class UnknownException(message: String, cause: Throwable? = null) : Exception(message, cause)
