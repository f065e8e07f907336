/*
 * Checks that the app's APK provider serves a downloaded update only under its exact finished
 * name, by querying its uri for three files written to the downloads folder and one that is
 * absent.
 */
package app.fendavel.phone.more

import android.os.Environment
import app.fendavel.phone.host.Phone
import app.fendavel.phone.run.ApkProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkProviderTest {
    @Test
    fun downloadedUpdateIsServedByItsNameOnly() {
        // Building a Phone creates the manifest's content providers, which the contentResolver
        // query below needs.
        val app = Phone().app
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // Each file holds its own name, so the size the provider reports is the name's length:
        // "Gamefa-0.7.0.apk" has 16 characters, giving 16 bytes.
        for (n in listOf("Gamefa-0.7.0.apk", "Gamefa-0.7.0.apk.part", "notes-0.7.0.apk")) File(dir, n).writeText(n)
        // What the package installer sees through the uri the app hands it: the file's name and size.
        fun seen(name: String) = app.contentResolver.query(ApkProvider.uri(app.packageName, name), null, null, null, null)
            ?.use { it.moveToFirst(); it.getString(0) + " " + it.getLong(1) }
        // The partial download, the file with another prefix and the missing version all give a
        // null cursor, so seen returns null.
        assertEquals(listOf("Gamefa-0.7.0.apk 16", null, null, null),
            listOf("Gamefa-0.7.0.apk", "Gamefa-0.7.0.apk.part", "notes-0.7.0.apk", "Gamefa-0.7.1.apk").map(::seen))
    }
}
