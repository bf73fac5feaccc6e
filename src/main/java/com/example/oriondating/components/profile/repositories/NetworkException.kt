/*
 * Extends IOException, unlike the other exceptions here, so any IOException handler also catches
 * it.
 */
package com.example.oriondating.components.profile.repositories

import java.io.IOException

class NetworkException(message: String, cause: Throwable? = null) : IOException(message, cause)
