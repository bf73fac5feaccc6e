/*
 * Carries a message's text, attachment URIs and recipient, with a timestamp that defaults to the
 * moment of creation.
 */
package com.example.oriondating.components.messaging.utils

import android.net.Uri
import java.util.Date

data class MessageUploadRequest(
    val text: String,
    val files: List<Uri>,
    val timestamp: Date = Date(),
    val recipientId: String
)
