/*
 * Hands out downloaded APKs as read-only files from the app's external downloads directory. Every
 * lookup sends the uri's last path segment through file, which rejects names outside NAME and
 * anything that is not an existing regular file. openFile and query both return null for a
 * rejected uri. Inserts, updates and deletes change nothing.
 */
package app.fendavel.phone.run

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves a downloaded release APK through a content uri of the form `content://<package>.apk/<name>`.
 *
 * Only names matching [NAME] are served, and only from the app's external downloads folder, read-only.
 */
class ApkProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File? {
        val name = uri.lastPathSegment ?: return null
        // NAME allows no slashes, so a matching name can only point directly inside the downloads
        // folder.
        if (!NAME.matches(name)) return null
        // Null when there is no context or external storage is not available.
        val places = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        return File(places, name).takeIf { it.isFile }
    }

    /**
     * The requested mode is ignored; the descriptor is always opened read-only.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        file(uri)?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }

    /** Always the APK mime type. */
    override fun getType(uri: Uri): String? = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = file(uri) ?: return null
        // Projection, selection and sort order are ignored; one row gives the display name and
        // byte size.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(file.name, file.length()))
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * One of two prefixes, a dotted numeric version, an optional -b build number, then .apk.
         */
        private val NAME = Regex("""^(Gamefa|testgamefa)-[0-9.]+(-b[0-9]+)?\.apk$""")

        /**
         * The name is inserted without encoding, so it should already match NAME for the provider
         * to serve it.
         */
        fun uri(pkg: String, name: String): Uri = Uri.parse("content://$pkg.apk/$name")
    }
}
