package com.example.oriondating.components.messaging.utils.fileUpload

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * The GZIP stream must close before toByteArray so its trailer is included.
 */
private fun ByteArray.compress(): ByteArray = ByteArrayOutputStream().use { byteOut ->
    GZIPOutputStream(byteOut).use { gzipOut ->
        gzipOut.write(this)
    }
    byteOut.toByteArray()
}
