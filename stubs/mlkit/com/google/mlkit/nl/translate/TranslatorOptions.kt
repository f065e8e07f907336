/* Stand-in for ML Kit translate's options: the source and target model codes. */
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}
