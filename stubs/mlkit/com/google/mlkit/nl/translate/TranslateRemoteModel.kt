/* Stand-in for ML Kit translate's model handle, one per language code. */
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.sdkinternal.ModelType
import com.google.mlkit.common.sdkinternal.model.BaseModel

class TranslateRemoteModel private constructor(val language: String) :
    RemoteModel(language, BaseModel.TRANSLATE, ModelType.TRANSLATE) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
