/*
 * Holds the in-memory upload sessions, keyed by session id, in a state flow that observers
 * collect. Each update builds a new map and reassigns it, so collectors see a new value whenever a
 * session or one of its files changes. A session has to be added before its status or file
 * progress can be updated; updates for an unknown id leave every entry as it was.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

import com.example.oriondating.components.messaging.data.MessageStatus
import com.example.oriondating.components.messaging.utils.FileUpload
import com.example.oriondating.components.messaging.utils.MessageUploadSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UploadSessionManager {
    // store active upload sessions
    private val _sessions = MutableStateFlow<Map<String, MessageUploadSession>>(emptyMap())
    val sessions = _sessions.asStateFlow()

    // add upload session
    fun addSession(
        session: MessageUploadSession
    ) {
        // A session whose id is already stored replaces the earlier one.
        _sessions.value += (session.sessionId to session)
    }

    // update session status
    fun updateSessionStatus(
        sessionId: String,
        status: MessageStatus
    ) {
        // If no entry matches, the new map equals the old one and the state flow, which compares
        // values, emits nothing.
        _sessions.value = _sessions.value.mapValues { (id, session) ->
            if (id == sessionId) session.copy(status = status) else session
        }
    }

    // update file upload progress
    fun updateFileUploadProgress(
        sessionId: String,
        fileId: String,
        chunksUploaded: Int,
        progress: Int
    ) {
        _sessions.value = _sessions.value.mapValues { (id, session) ->
            if (id == sessionId) {
                // Every file with a matching fileId is replaced; the counts and progress are
                // stored as given, with no range check.
                val updatedUploads = session.fileUploads.map { file ->
                    if (file.fileId == fileId) {
                        file.copy(chunksUploaded = chunksUploaded, uploadProgress = progress)
                    } else {
                        file
                    }
                }
                session.copy(fileUploads = updatedUploads)
            } else {
                session
            }
        }
    }
}
