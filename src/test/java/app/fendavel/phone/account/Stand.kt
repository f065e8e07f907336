/*
 * What the account tests need beside the phone: the stand-in server seen from outside the app (a
 * call as another member's phone makes it, a copy of its data folder with a file changed), and
 * whether the screen shows a line.
 */
package app.fendavel.phone.account

import app.fendavel.phone.host.Phone
import org.json.JSONObject
import stubs.server.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** Serves a copy of the stand-in's data folder changed by [edit] while [body] runs, then the stock folder again. */
fun withData(edit: (File) -> Unit, body: () -> Unit) {
    val stock = File("stubs/server/data")
    fun serve(d: File) { StubServer.stop(); StubServer.start(d, File(System.getProperty("stub.keystore"))) }
    serve(Files.createTempDirectory("stub-data").toFile().also { stock.copyRecursively(it, true); edit(it) })
    try { body() } finally { serve(stock) }
}

/** One request as another phone would send it: the status and the JSON answer, if any. */
fun call(url: String, body: JSONObject? = null, token: String = ""): Pair<Int, JSONObject?> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.setRequestProperty("X-Gfapp-Token", token)
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
    return c.responseCode to try { JSONObject(text) } catch (_: Exception) { null }
}

fun Phone.shows(line: String) = screenText().lines().any { it.trim() == line }
