package com.gallatec.android

/** One credential read from an import. */
class ImportedLogin(
    val origin: String,
    val username: String,
    val password: String,
    val note: String,
    val formActionOrigin: String?,
    val changed: Long,
)
