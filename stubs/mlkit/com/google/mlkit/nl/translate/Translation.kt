/*
 * Stand-in for ML Kit's on-device translator (com.google.mlkit:translate is not served, and its
 * models come from Google's servers): no model can be had, so a download and a translation both
 * fail with that reason.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

object Translation {
    @JvmStatic fun getClient(options: TranslatorOptions): Translator = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    private fun missing(): Exception =
        IllegalStateException("no on-device model for ${options.targetLanguage} in this build")

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(missing())
    fun translate(text: String): Task<String> = Tasks.forException(missing())
    override fun close() {}
}
