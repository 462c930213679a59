package com.gallatec.android

/** A saved login without its password. */
class LoginSummary(val guid: String, val origin: String, val username: String) {

    /**
     * Same rule as Login.site, so both list the same site names.
     */
    val site: String
        get() = PasswordFiles.hostOf(origin).removePrefix("www.")
}
