/*
 * The picture a game would send down the capture card: a plain game scene with one subtitle line
 * in the band where games put theirs, written as the JPEG the stand-in card plays (stubs/uvc).
 */
package app.fendavel.phone.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import java.io.File

object GamePicture {
    /** Draws a 1280×720 scene with [subtitle] at the bottom and writes it to [file]. */
    fun write(file: File, subtitle: String): File {
        val w = 1280; val h = 720
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(0f, 0f, 0f, h * 0.6f, Color.rgb(40, 70, 130), Color.rgb(230, 140, 90), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h * 0.6f, p)
        p.shader = null
        p.color = Color.rgb(50, 60, 55); c.drawRect(0f, h * 0.6f, w.toFloat(), h.toFloat(), p)
        p.color = Color.rgb(120, 30, 40); c.drawRect(200f, 330f, 420f, 440f, p)
        p.color = Color.rgb(20, 20, 20); c.drawCircle(250f, 445f, 28f, p); c.drawCircle(370f, 445f, 28f, p)
        p.color = Color.rgb(25, 25, 30); c.drawRect(w * 0.14f, h * 0.82f, w * 0.86f, h * 0.94f, p)
        p.color = Color.WHITE; p.textSize = 44f; p.textAlign = Paint.Align.CENTER
        c.drawText(subtitle, w / 2f, h * 0.90f, p)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        tmp.renameTo(file)
        return file
    }
}
