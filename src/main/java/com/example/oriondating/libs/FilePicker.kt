package com.example.oriondating.libs

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import java.io.File
import timber.log.Timber

@Composable
fun FilePicker(
    type: FileType = FileType.IMAGE, // Default to image
    onFileSelected: (File) -> Unit
) {
    val context = LocalContext.current

    // Launcher for selecting a file
    val fileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            uri?.let {
                // A null Uri, as when the user cancels, skips this block, so onFileSelected is
                // never called.
                val file = getFileFromUri(context, it) // Convert Uri to File
                Timber.tag("FilePicker").d("Got the file: ${file.name} ${file.extension}")
                onFileSelected(file)
            }
        }
    )

    // Launch file picker when composable is rendered
    LaunchedEffect(Unit) {
        fileLauncher.launch(type.mimeType) // Pass the appropriate MIME type
    }
}
