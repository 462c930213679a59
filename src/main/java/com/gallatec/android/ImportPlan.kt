package com.gallatec.android

/** An import and how it compares with the saved logins. */
class ImportPlan(
    val file: PasswordFile,
    val new: List<ImportedLogin>,
    val alreadySaved: Int,
    /** Imported logins that differ from a saved one. */
    val different: List<ImportedLogin>,
)
