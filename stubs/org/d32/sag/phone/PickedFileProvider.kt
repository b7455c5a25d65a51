/*
 * STAND-IN — not part of the app. The system picker's side of `pick FILE MIME` (see Phone.pick):
 * serves the picked files under content:// uris, with their display name, size and type, as the
 * documents provider behind a real picker does.
 */
package org.d32.sag.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PickedFileProvider : ContentProvider() {

    private class Picked(val file: File, val mime: String)

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = picked(uri)?.mime

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val p = picked(uri) ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> p.file.name
                    OpenableColumns.SIZE -> p.file.length()
                    "mime_type" -> p.mime
                    else -> null
                }
            })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val p = picked(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(p.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun picked(uri: Uri): Picked? = uri.pathSegments.firstOrNull()?.let { files[it] }

    companion object {
        const val AUTHORITY = "org.d32.sag.phone.files"

        private val files = ConcurrentHashMap<String, Picked>()

        /**
         * A content:// uri for [file], e.g. content://org.d32.sag.phone.files/3/photo.jpg. Its
         * stream is handed to the content resolver directly: a ParcelFileDescriptor can't be closed
         * under Robolectric on this JDK without opening java.io to it.
         */
        fun uriFor(file: File, mime: String): Uri {
            val id = (files.size + 1).toString()
            files[id] = Picked(file.absoluteFile, mime)
            val uri = Uri.parse("content://$AUTHORITY/$id/${Uri.encode(file.name)}")
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            shadowOf(resolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
            return uri
        }

        /** Registers the provider with Robolectric's content resolver. */
        fun register() {
            Robolectric.setupContentProvider(PickedFileProvider::class.java, AUTHORITY)
        }
    }
}
