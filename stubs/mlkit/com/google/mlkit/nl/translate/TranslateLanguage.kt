/*
 * Stand-in for ML Kit translate's language list (com.google.mlkit:translate is not served): the
 * codes of the languages it has models for.
 */
package com.google.mlkit.nl.translate

object TranslateLanguage {
    const val ENGLISH = "en"

    private val codes = ("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi hr ht hu id is it " +
        "ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh").split(' ').toSet()

    /** The model code for [tag], or null when no model exists for it. */
    @JvmStatic fun fromLanguageTag(tag: String): String? = tag.takeIf { it in codes }
}
