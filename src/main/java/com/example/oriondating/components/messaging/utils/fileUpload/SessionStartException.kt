/*
 * Exception raised when the server refuses to open an upload session.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

class SessionStartException(message: String) : Exception(message)
