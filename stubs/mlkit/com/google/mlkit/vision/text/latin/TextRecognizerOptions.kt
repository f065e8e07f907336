/* Stand-in for ML Kit's Latin-script recognizer options: there is one script, so one choice. */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
