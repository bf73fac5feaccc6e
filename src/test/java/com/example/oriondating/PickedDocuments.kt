/*
 * Serves files from src/test/resources as content uris, so app code that reads a picked document
 * through a ContentResolver gets a name, a size and a stream. The uri's last path segment names
 * the file: query builds a one-row cursor for it, and openFile opens the same file read-only.
 * Writes change nothing and return null or 0.
 */
package com.example.oriondating

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** Documents as Android's picker hands them back: content uris with a name, a size and a type. */
class PickedDocuments : ContentProvider() {
    override fun onCreate() = true

    /**
     * The path is relative to the working directory, and !! throws for a uri with no path segment.
     */
    private fun file(uri: Uri) = File("src/test/resources", uri.lastPathSegment!!)

    /**
     * Every uri reports image/png, whatever file it names.
     */
    override fun getType(uri: Uri) = "image/png"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        // With no projection the cursor has just the two OpenableColumns, and every requested
        // column other than SIZE gets the file name. For example, asking for [_size,
        // _display_name] on pixel.png gives [its length, "pixel.png"].
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name }.toTypedArray())
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.example.oriondating.picked"
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
}
