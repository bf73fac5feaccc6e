package com.example.oriondating.libs

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * A file with the content of uri. A file:// uri is used as it is; other content is copied into the
 * cache folder under its display name.
 */
fun getFileFromUri(context: Context, uri: Uri): File {
    if (uri.scheme == ContentResolver.SCHEME_FILE) return File(uri.path!!)
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment!!.substringAfterLast('/')
    val file = File(context.cacheDir, name)
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}

/**
 * The MIME type of uri: the content resolver's for content, otherwise the one its file extension
 * stands for; null when neither is known.
 */
fun getMimeType(context: Context, uri: Uri): String? =
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) context.contentResolver.getType(uri)
    else MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase())

/**
 * The URL of a media path that the server returned, on the same server as the API.
 */
fun constructMediaUrl(path: String): String = SslRetrofitGenerator.serverUrl.trimEnd('/') + "/" + path.trimStart('/')
