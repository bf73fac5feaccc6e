/*
 * Maps each pickable file kind to its wildcard MIME pattern.
 */
package com.example.oriondating.libs

enum class FileType(val mimeType: String) {
    IMAGE("image/*"),
    VIDEO("video/*"),
    AUDIO("audio/*")
}
