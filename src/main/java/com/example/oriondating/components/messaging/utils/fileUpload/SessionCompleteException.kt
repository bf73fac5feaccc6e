/*
 * Exception raised when the server refuses to complete an upload session.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

class SessionCompleteException(message: String) : Exception(message)
