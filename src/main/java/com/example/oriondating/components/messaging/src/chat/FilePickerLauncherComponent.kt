/*
 * Builds a multi-document picker whose results are filtered before they reach the caller. Each
 * picked Uri is kept only if the content resolver reports an image MIME type and a known size
 * within FileConstants.MAX_IMAGE_SIZE. At most FileConstants.MAX_ATTACHMENTS of the remaining Uris
 * are passed on. getFileSize reads the size through a read-only file descriptor and returns null
 * on any exception, so that file is rejected.
 */
package com.example.oriondating.components.messaging.src.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import timber.log.Timber

// Helpers
fun Context.getFileSize(uri: Uri): Long? =
    try {
        contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
    } catch (e: Exception) {
        Timber.tag("getFileSize").e(e, "Failed to get file size for %s", uri)
        null
    }

@Composable
fun rememberFilePickerLauncher(
    context: Context,
    onValidUris: (List<Uri>) -> Unit,
): ActivityResultLauncher<Array<String>> {
    // Remembered per context and callback, so the result lambda stays stable across
    // recompositions.
    val onUris = remember(context, onValidUris) {
        { uris: List<Uri> ->
            onValidUris(
                uris.mapNotNull { uri ->
                    val size = context.getFileSize(uri)
                    val mime = context.contentResolver.getType(uri)
                    // A null MIME type or unknown size rejects the file; a 25 MB image exceeds
                    // 20,971,520 bytes and is dropped.
                    val isValid = mime?.startsWith("image/") == true &&
                            size != null &&
                            size <= FileConstants.MAX_IMAGE_SIZE

                    // A toast is shown for every rejected file, and the cap of five applies only
                    // after all files are checked.
                    if (!isValid)
                        Toast.makeText(context, "Image Should be Less than 20MB", Toast.LENGTH_SHORT).show()

                    if (isValid) uri else null
                }.take(FileConstants.MAX_ATTACHMENTS)
            )
        }
    }

    // The input for this contract is an array of MIME types, supplied when launch is called.
    return rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
        onUris
    )

}
