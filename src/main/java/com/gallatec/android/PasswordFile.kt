package com.gallatec.android

/** A password export, read into what it contained and what had to be dropped. */
class PasswordFile(val logins: List<ImportedLogin>, val noAddress: Int, val noPassword: Int)
