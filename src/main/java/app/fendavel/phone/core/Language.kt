package app.fendavel.phone.core

/** Something you can translate into. [english] is its English name. */
data class Language(val code: String, val name: String, val rtl: Boolean, val english: String = "")
