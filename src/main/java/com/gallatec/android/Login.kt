package com.gallatec.android

class Login(
    val guid: String,
    val origin: String,
    val username: String,
    val password: String,
    val note: String,
    val formActionOrigin: String?,
    val changed: Long,
) {
    val site: String
        get() = PasswordFiles.hostOf(origin).removePrefix("www.")
}
